package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;

/**
 * Downloads the queue's entries from baseUrl into directory, head first, until isDone.
 */
public class Downloader extends Thread {
    private final LinkedList queue;
    private final String baseUrl;
    private final File directory;

    public Downloader(LinkedList queue, String baseUrl, File directory) {
        super("Downloader");
        this.queue = queue;
        this.baseUrl = baseUrl;
        this.directory = directory;
    }

    public void run() {
        while(!isDone()) {
            FileEntry entry;
            // The head stays queued while it downloads, so that rebuildQueue keeps it first.
            synchronized(queue) {
                entry = (FileEntry) queue.peek();
            }
            // A rebuilt queue may be empty
            if(entry == null) continue;

            try {
                download(entry);
            }
            catch(IOException e) {
                // It stays not installed, so the next start queues it again
                System.err.println("Could not download " + entry.getName() + ": " + e);
            }
            synchronized(queue) {
                queue.remove(entry);
            }
        }
    }

    private void download(FileEntry entry) throws IOException {
        InputStream in = new URL(baseUrl + entry.getName()).openStream();
        File file = new File(directory, entry.getName());
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                entry.addDoneBytes(read);
            }
        }
        finally {
            in.close();
            out.close();
        }
        entry.setReady();
    }

    public boolean isDone() {
        return queue.isEmpty();
    }
}
