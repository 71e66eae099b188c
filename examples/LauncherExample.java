// The launcher's part for the library calls, run as one source file against the stand-ins:
//   ./start.sh "$PWD/examples/LauncherExample.java" <game> <registry key> <registry value>

import com.lorrelia.synchronizer.managers.JreInstaller;
import com.lorrelia.synchronizer.managers.PremiumFilesManager;
import com.lorrelia.synchronizer.managers.SynchronizerDownloadProgress;
import com.lorrelia.synchronizer.utils.SynchUtil;

import java.io.File;
import java.nio.file.Files;

public class LauncherExample {

    /**
     * Sets the install folder and update URL properties before initManager, puts the game named by
     * args[0] first, then polls every 200 ms until isDone(true); after that it waits for the JRE
     * installer and finally prints one registry value.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("PREMIUM_INSTALLDIR", "premium");
        System.setProperty("PREMIUM_UPDATE_URL", SynchUtil.getPremiumDownloadUrlFromLocale());
        PremiumFilesManager manager = PremiumFilesManager.initManager("de_DE");
        manager.prioritizeDownload(args[0]);
        do {
            print("main files", manager.getMainFilesDownloadStatus());
            // A NullPointerException, whether from the progress call or from print on a null
            // result, is reported as an unknown game so the polling goes on.
            try {
                print(args[0], manager.getGameDownloadProgress(args[0]));
            }
            catch(NullPointerException e) {
                System.out.println(args[0] + ": not a game of the index");
            }
            System.out.println("progress: " + manager.getProgress(true));
            Thread.sleep(200);
        }
        while(!manager.isDone(true));

        JreInstaller installer = new JreInstaller();
        File todo = new File(SynchUtil.getHomePath(), "jre/todo");
        if(installer.isDone()) {
            // Nothing to download, so no todo file either
            System.out.println("JRE up to date");
        }
        else {
            // The todo file comes once the download has returned
            while(!todo.exists() || !installer.isDone()) {
                Thread.sleep(1000);
            }
            System.out.println("todo: " + new String(Files.readAllBytes(todo.toPath())));
        }

        System.out.println(args[2] + ": " + JreInstaller.queryRegistry(args[1], args[2]));
    }

    /**
     * Prints one line: for example, a 1024-byte game with 512 bytes in gives "skat: 512 of 1024
     * bytes", and ", completed" is appended only when the progress says so.
     */
    private static void print(String name, SynchronizerDownloadProgress progress) {
        System.out.println(name + ": " + progress.getDownloaded() + " of " + progress.getSize() + " bytes" + (progress.isCompleted() ? ", completed" : ""));
    }
}
