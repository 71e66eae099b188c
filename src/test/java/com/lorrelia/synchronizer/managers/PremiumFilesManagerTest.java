package com.lorrelia.synchronizer.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * One sync of a copy of stubs/site by main, the manager being one per JVM. Two of the copy's files
 * are named pipes that hold their download back until the test releases them: the first main
 * file, then the first file of the game "skat".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PremiumFilesManagerTest {
    /**
     * Created before startSync runs and deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    // main's install folder, under the tests' working folder
    private static final File INSTALL = new File("C:/Users/Example/ClubDerSpiele/apps/multiplayer");
    private static final String MAIN_HEAD = "com/lorrelia/megajammer2/MJClassLoader2$MJJamReader.class";
    private static final String SKAT_HEAD = "skat/skat.jar";
    /**
     * Seeded into the install folder with the served bytes and a modification time of 0, so test c
     * can tell that it was kept rather than written again.
     */
    private static final String PREINSTALLED = "com/lorrelia/megajammer2/MJLoadLibrary2.class";

    private static File premium;
    /**
     * Bytes of the piped files, by name; release removes each entry, so a second release of the
     * same name does nothing.
     */
    private static Map<String, byte[]> held = new HashMap<String, byte[]>();
    private static PremiumFilesManager manager;

    @BeforeClass
    public static void startSync() throws Exception {
        Path from = new File(System.getProperty("basedir"), "stubs/site").toPath();
        Path site = temp.getRoot().toPath();
        // Copies each regular file to the same relative path under the temporary root, creating
        // folders only as files need them.
        for(Path path : (Iterable<Path>) Files.walk(from)::iterator) {
            Path to = site.resolve(from.relativize(path).toString());
            if(!Files.isDirectory(path)) {
                Files.createDirectories(to.getParent());
                Files.copy(path, to);
            }
        }
        premium = new File(temp.getRoot(), "premium");
        // An index that lacks a fixed main file of this system
        Path index = new File(premium, "fullIndex.mu").toPath();
        List<String> lines = Files.readAllLines(index);
        // Index lines have the form name=hash=size, so this removes the entry for libmegavoice.so,
        // which test c then expects not to be installed.
        lines.removeIf(line -> line.startsWith("libmegavoice.so="));
        Files.write(index, lines);
        // A file that the server lacks
        new File(premium, "skat/cards/hearts.png").delete();
        // For each held file, its bytes are kept, the file is deleted and a named pipe is made at
        // its path; mkfifo must exit with 0.
        for(String name : new String[] { MAIN_HEAD, SKAT_HEAD }) {
            File file = new File(premium, name);
            held.put(name, Files.readAllBytes(file.toPath()));
            file.delete();
            assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        }

        SynchUtil.clear(INSTALL, Collections.emptySet());
        // .mjreg is expected to survive the sync, while old/stale.txt and skat/cards/big/ace.png
        // are expected to be removed by it.
        for(String name : new String[] { ".mjreg", "old/stale.txt", "skat/cards/big/ace.png", PREINSTALLED }) {
            new File(INSTALL, name).getParentFile().mkdirs();
            new File(INSTALL, name).createNewFile();
        }
        Files.write(new File(INSTALL, PREINSTALLED).toPath(), Files.readAllBytes(new File(premium, PREINSTALLED).toPath()));
        new File(INSTALL, PREINSTALLED).setLastModified(0);

        // premium.url set as a system property overrides the value in synchronizer.properties.
        System.setProperty("premium.url", premium.toURI().toString());
        PremiumFilesManager.main(new String[0]);
        manager = PremiumFilesManager.getManager();
    }

    private static void release(String name) throws Exception {
        byte[] data = held.remove(name);
        if(data == null) return;
        // Opening the pipe waits for the downloader to open it too
        FileOutputStream out = new FileOutputStream(new File(premium, name));
        out.write(data);
        out.close();
    }

    /**
     * Polls every 10 ms and fails after 20 seconds, which is inside each test's 30 second timeout.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test(timeout = 30000)
    public void aPrioritizedGameDownloadsBeforeTheOthers() throws Exception {
        // An unknown game id is expected to be accepted without an exception.
        manager.prioritizeDownload("doko");
        manager.prioritizeDownload("nosuchgame");
        // The main head is released only after both priority calls, so those calls are made while
        // the sync is still held back.
        release(MAIN_HEAD);

        await(() -> manager.getGameDownloadProgress("doko").isCompleted());
        assertFalse(manager.getGameDownloadProgress("skat").isCompleted());
    }

    /**
     * Starts with skat's head still blocked: the false variants of isDone and isObsolete report
     * the main files finished, and the true variants report work left. Then skat's head is
     * released and the sync is awaited.
     */
    @Test(timeout = 30000)
    public void bStateAndProgressFollowTheDownload() throws Exception {
        // The main files are done, skat's first file is held back
        assertTrue(manager.isDone(false));
        assertFalse(manager.isObsolete(false));
        assertFalse(manager.isDone(true));
        assertTrue(manager.isObsolete(true));
        SynchronizerDownloadProgress main = manager.getMainFilesDownloadStatus();
        assertTrue(main.isCompleted());
        // The main file installed before this run counts as downloaded
        assertEquals(main.getSize(), main.getDownloaded());
        assertEquals(1, manager.getProgress(false), 0);
        float progress = manager.getProgress(true);
        assertTrue(progress > 0 && progress < 1);

        release(SKAT_HEAD);
        // The sync counts as current once isObsolete(true) turns false, and at that point
        // isDone(true) must hold too.
        await(() -> !manager.isObsolete(true));
        assertTrue(manager.isDone(true));
        // The file that the server lacks is dropped from the queue, not installed
        assertFalse(manager.getGameDownloadProgress("skat").isCompleted());
    }

    @Test(timeout = 30000)
    public void cSyncLeavesTheUsedFilesOfThisSystem() throws Exception {
        // Releasing again does nothing when a and b already did it, and unblocks the sync when
        // this test runs alone.
        release(MAIN_HEAD);
        release(SKAT_HEAD);
        await(() -> !manager.isObsolete(true));

        String[] downloaded = { "mjpacktable.jam", "libmjclassloader2.so", "libmjsysinfo.so", "lib/core.jar",
                "lang/de_DE/strings.txt", MAIN_HEAD, PREINSTALLED, "com/lorrelia/megajammer2/MJClassLoader2.class",
                "com/lorrelia/megajammer2/MJKeyClient2.class", "com/lorrelia/megajammer2/MJKeyClient2$KeyClientRequest.class",
                "com/lorrelia/megajammer2/MJKeyClientConnectingWindow.class", "com/lorrelia/megajammer2/MJErrorReportDialog.class",
                SKAT_HEAD, "skat/cards/clubs.png", "doko/doko.jar", "doko/music/a.mid", "doko/music/deep/b.mid",
                "doko/sounds/rscpack.jar" };
        Set<String> expected = new TreeSet<String>(Arrays.asList(downloaded));
        expected.add(".mjreg");
        Set<String> found = new TreeSet<String>();
        for(Path path : (Iterable<Path>) Files.walk(INSTALL.toPath())::iterator) {
            if(Files.isRegularFile(path)) found.add(INSTALL.toPath().relativize(path).toString());
        }
        // Set equality also proves that the seeded stale files, the dropped index entry and the
        // file the server lacks are all absent.
        assertEquals(expected, found);
        // Contents are compared with the untouched stubs/site/premium, because the temporary copy
        // of each of the two held files is a pipe.
        File served = new File(System.getProperty("basedir"), "stubs/site/premium");
        for(String name : downloaded) {
            assertArrayEquals(name, Files.readAllBytes(new File(served, name).toPath()), Files.readAllBytes(new File(INSTALL, name).toPath()));
        }
        // Kept, not downloaded again
        assertEquals(0, new File(INSTALL, PREINSTALLED).lastModified());
        // Nothing may be written outside the install folder.
        assertFalse(new File(INSTALL, "../outside.txt").exists());
    }

    /**
     * Runs last by name; the manager made in startSync makes a second initManager fail.
     */
    @Test(expected = IllegalStateException.class)
    public void dSecondInitThrows() {
        PremiumFilesManager.initManager("de_DE");
    }
}
