/*
 * Checks the local jre directory against the remote index.mu and starts a background download of
 * whatever is missing. The constructor keeps index lines that fit this platform and stay inside
 * the directory, clears local files the index does not list, and hands uninstalled entries to a
 * JreDownloadThread that shares pendingFiles. isDone inspects those same entries, and the static
 * helpers run reg query and parse its text output.
 */
package com.lorrelia.synchronizer.managers;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

import unnamed.FileEntry;

public final class JreInstaller {
    /**
     * Entries still to fetch; the same list object is passed to the download thread and is also
     * the lock isDone takes.
     */
    private LinkedList pendingFiles = new LinkedList();

    public JreInstaller() {
        // Any value, even an empty one, skips the whole check; pendingFiles then stays empty, so
        // isDone returns true.
        if(System.getProperty("NO_UPDATE_JRE") != null) return;

        String jreDownloadUrl = SynchUtil.getJreUrlFromLocale();
        File jreinst = new File(SynchUtil.getHomePath(), "jre");
        jreinst.mkdirs();

        OperatingSystem os = OperatingSystem.current();
        jreDownloadUrl = jreDownloadUrl.endsWith("/") ? jreDownloadUrl : jreDownloadUrl + "/";

        String index = SynchUtil.readIndexMu(jreDownloadUrl, "index.mu");

        index = index.replaceAll("\r\n?", "\n");
        String[] lines = index.split("\n");

        LinkedList allFiles = new LinkedList();
        for(String element : lines) {

            // Each line is name=second field=byte count; a line such as lib/rt.jar=ab12=1200 gives
            // the name lib/rt.jar and 1200 bytes.
            String[] line = element.split("=");

            if(line[0].startsWith("!")) line[0] = line[0].substring(1);

            if(os.isOtherPlatformFile(line[0])) continue;
            // A blank line resolves to the jre directory itself, which fails the prefix check, so
            // it is skipped before line[2] is read.
            if(!isInsideDirectory(jreinst, line[0])) continue;

            // Every accepted name is recorded, installed or not, so the clear below removes only
            // files the index no longer lists.
            allFiles.add(line[0]);

            // A line with fewer than three fields or a non-numeric size throws here and aborts the
            // constructor.
            long totalBytes = Long.parseLong(line[2]);

            FileEntry fe = new FileEntry(line[0], line[1], totalBytes);

            if(!fe.isInstalled(jreinst)) {
                pendingFiles.add(fe);
            }
        }
        // Delete files that are no longer in the index
        SynchUtil.clear(jreinst, allFiles);

        if(!pendingFiles.isEmpty()) {
            new JreDownloadThread(this, pendingFiles, jreDownloadUrl, jreinst, jreinst).start();
        }
    }

    /**
     * Canonical paths resolve .. and links: with base /h/jre, the name ../x becomes /h/x and is
     * rejected. The added trailing separator stops /h/jre2/y from passing as inside /h/jre.
     */
    private static boolean isInsideDirectory(File base, String name) {
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return new File(base, name).getCanonicalPath().startsWith(prefix);
        }
        catch(IOException e) {
            return false;
        }
    }

    public final boolean isDone() {
        // The download thread removes entries under the same lock
        synchronized(pendingFiles) {
            for(Iterator it = pendingFiles.iterator(); it.hasNext(); ) {
                FileEntry e = (FileEntry) it.next();
                if(!e.isReady()) return false;
            }
        }
        return true;
    }

    /**
     * Runs "reg query path". For the collapsed line "Path REG_SZ abc def" with value "Path",
     * returns "abc def", or "" for empty data. Returns null when the command fails or no line matches.
     */
    public static String queryRegistry(String registryPath, String value) {
        String regcommand[] = { "reg", "query", registryPath };
        String lines[] = runCommand(regcommand);

        if(lines != null) {
            for(String line : lines) {
                line = line.replaceAll("\\s+", " ");
                line = line.trim();
                // The trailing space keeps the value Path from matching a line that starts with
                // PathExt.
                if(line.startsWith(value + " ")) {
                    line = line.substring(value.length()).trim();
                    // Empty data leaves only the type
                    String parts[] = line.split(" ", 2);
                    return parts.length > 1 ? parts[1].trim() : "";
                }
            }
        }

        return null;
    }

    private static String[] runCommand(String[] command) {
        try {
            Process cmdProcess = Runtime.getRuntime().exec(command);

            // Read output from cmdProcess
            InputStream processInputStream = cmdProcess.getInputStream();
            byte buffer[] = new byte[1024];
            int read = 0;
            StringBuilder out = new StringBuilder();

            while((read = processInputStream.read(buffer)) >= 0) {
                out.append(new String(buffer, 0, read));
            }
            // Release the process's pipes
            processInputStream.close();
            cmdProcess.getErrorStream().close();
            cmdProcess.getOutputStream().close();
            return out.toString().replace("\r", "").split("\n");
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
