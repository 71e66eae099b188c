/*
 * Picks the running platform from os.name and filters out index entries meant for other platforms
 * by file-name suffix. Names starting with linux map to LINUX, any name containing mac maps to
 * MAC, and all others map to WINDOWS.
 */
package com.lorrelia.synchronizer.managers;

public enum OperatingSystem {
    WINDOWS(new String[]{ "jnilib", "so", "sh", "starter", "bin", "-linux.jam", "-mac.jam" }),
    LINUX(new String[]{ "dll", "jnilib", "exe", "starter", "sh", "-win.jam", "-mac.jam" }),
    MAC(new String[]{ "dll", "so", "exe", "sh", "bin", "-linux.jam", "-win.jam" });

    private String[] excludedSuffixes;

    OperatingSystem(String[] excludedSuffixes) {
        this.excludedSuffixes = excludedSuffixes;
    }

    public static OperatingSystem current() {
        String osname = System.getProperty("os.name").toLowerCase();
        if(osname.startsWith("linux")) {
            return LINUX;
        }
        if(osname.contains("mac")) {
            return MAC;
        }
        return WINDOWS;
    }

    public final boolean isOtherPlatformFile(String fileName) {
        for(String element : excludedSuffixes) {
            // This is a plain suffix test, so on LINUX both app-win.jam and x.dll are rejected.
            if(fileName.endsWith(element)) return true;
        }
        return false;
    }
}
