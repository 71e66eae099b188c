package com.lorrelia.synchronizer.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collection;
import java.util.Properties;

/**
 * Download URLs, the home folder, reading from URLs and clearing folders.
 */
public final class SynchUtil {

    private SynchUtil() {
    }

    public static String getPremiumDownloadUrlFromLocale() {
        return getUrlFromLocale("premium.url");
    }

    public static String getJreUrlFromLocale() {
        return getUrlFromLocale("jre.url");
    }

    /**
     * The URL under key in synchronizer.properties, unless a system property of that key
     * overrides it, followed by LOCALE_CLUBDERSPIELE where that is set.
     */
    private static String getUrlFromLocale(String key) {
        Properties settings = new Properties();
        try {
            InputStream in = SynchUtil.class.getResourceAsStream("/synchronizer.properties");
            settings.load(in);
            in.close();
        }
        catch(IOException e) {
            throw new UncheckedIOException("Could not read synchronizer.properties", e);
        }
        return System.getProperty(key, settings.getProperty(key)) + System.getProperty("LOCALE_CLUBDERSPIELE", "");
    }

    /**
     * The folder the program runs in.
     */
    public static String getHomePath() {
        return System.getProperty("user.dir");
    }

    /**
     * Reads all bytes at url. A failure throws an unchecked exception naming the url.
     */
    public static ByteArrayOutputStream getStreamDataFromURL(String url) {
        try {
            InputStream in = new URL(url).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out;
        }
        catch(IOException e) {
            throw new UncheckedIOException("Could not read " + url, e);
        }
    }

    public static String readIndexMu(String baseUrl, String name) {
        return getStreamDataFromURL(baseUrl + name).toString();
    }

    /**
     * Deletes every file under dir whose path relative to dir, with '/' separators, is not in
     * keep.
     */
    public static void clear(File dir, Collection keep) {
        clear(dir, "", keep);
    }

    private static void clear(File dir, String prefix, Collection keep) {
        File[] files = dir.listFiles();
        // Not a folder, or not there yet
        if(files == null) return;

        for(File file : files) {
            String name = prefix + file.getName();
            if(file.isDirectory()) {
                clear(file, name + "/", keep);
            }
            else if(!keep.contains(name)) {
                file.delete();
            }
        }
    }
}
