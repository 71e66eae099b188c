package com.lorrelia.synchronizer.managers;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;

import unnamed.Downloader;

final class JreDownloadThread extends Downloader {
    private JreInstaller owner;
    private final File installDir;

    JreDownloadThread(JreInstaller owner, LinkedList downloadFiles, String baseUrl, File homeDirectory, File installDirectory) {
        super(downloadFiles, baseUrl, homeDirectory);
        this.owner = owner;
        this.installDir = installDirectory;

    }

    @Override
    public final void run() {

        System.out.println("JVM download will begin in 30 seconds");

        // Polls in one-second sleeps until the deadline passes; an interrupt is only printed and
        // the wait carries on, so it still lasts the full thirty seconds.
        long time = System.currentTimeMillis() + 30000;
        do {
            try {
                Thread.sleep(1000);
            }
            catch(InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        while(time > System.currentTimeMillis());

        System.out.println("Downloading JVM");
        super.run();

        System.out.println("JVM downloaded");

        // Write the path of execute.bat to a todo file in the install directory
        try {
            File todoFile = new File(installDir, "/todo");
            todoFile.createNewFile();
            FileWriter fileWriter = new FileWriter(todoFile);
            // Backslashes become forward slashes, so an install directory of C:\jre gives
            // C:/jre/execute.bat.
            fileWriter.write(installDir.getAbsolutePath().replace('\\', '/') + "/execute.bat");
            fileWriter.flush();
            fileWriter.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean isDone() {
        return owner.isDone();
    }
}
