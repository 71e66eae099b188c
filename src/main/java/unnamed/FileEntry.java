package unnamed;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * One line "name=hash=size" of an index: a file's name, the hex MD5 of its bytes and its size,
 * with how much of it has been downloaded. Ordered by name.
 */
public class FileEntry implements Comparable {
    private final String name;
    private final String hash;
    private final long totalBytes;
    // Written by the download thread, read by the threads that ask for progress
    private volatile long doneBytes = 0;
    private volatile boolean ready = false;

    public FileEntry(String name, String hash, long totalBytes) {
        this.name = name;
        this.hash = hash;
        this.totalBytes = totalBytes;
    }

    public String getName() {
        return name;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getDoneBytes() {
        return doneBytes;
    }

    void addDoneBytes(long bytes) {
        doneBytes += bytes;
    }

    public boolean isReady() {
        return ready;
    }

    void setReady() {
        ready = true;
    }

    public boolean matches(String hash, long totalBytes) {
        return this.hash.equalsIgnoreCase(hash) && this.totalBytes == totalBytes;
    }

    /**
     * Whether directory/name has totalBytes bytes with this MD5. An installed file is ready, with
     * all its bytes done.
     */
    public boolean isInstalled(File directory) {
        File file = new File(directory, name);
        if(!file.isFile() || file.length() != totalBytes) return false;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            if(!hash.equalsIgnoreCase(String.format("%032x", new BigInteger(1, md5)))) return false;
        }
        catch(Exception e) {
            return false;
        }
        doneBytes = totalBytes;
        ready = true;
        return true;
    }

    public int compareTo(Object other) {
        return name.compareTo(((FileEntry) other).getName());
    }

    public String toString() {
        return name;
    }
}
