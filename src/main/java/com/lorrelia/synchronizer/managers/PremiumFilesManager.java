/*
 * initManager builds one instance from the PREMIUM_INSTALLDIR and PREMIUM_UPDATE_URL properties,
 * and its constructor creates the directory, runs loadIndex, then start. loadIndex turns
 * fullIndex.mu into FileEntry objects, uses jamresources.mu to fill the main list and one list per
 * game, expands dependency lines into those lists, clears files no list uses, and calls
 * rebuildQueue. rebuildQueue refills the shared queue in place, main files first, then games in
 * gameOrder, for the single Downloader from start. prioritizeDownload reorders games and rebuilds,
 * and the progress methods sum FileEntry byte counts.
 */
package com.lorrelia.synchronizer.managers;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import unnamed.Downloader;
import unnamed.FileEntry;
import unnamed.FileList;
import unnamed.Loader;

/**
 * Keeps the premium install directory in sync with the remote file index and
 * downloads missing files, main files first, then game files in priority order.
 */
public class PremiumFilesManager {

    // Index of file names to their entries
    private Hashtable fileEntries = new Hashtable();

    // List of the 'code' files, -not- belonging to any games
    private ArrayList mainFiles = new FileList();

    // List of all FileEntries to be downloaded, in order of priority
    private LinkedList queue = new LinkedList();

    // Index of Game FileEntries
    private Hashtable gameFiles = new Hashtable();

    // Order in which games are processed for prioritization.
    private LinkedList gameOrder;

    // Where files should be located
    private final File installDir;

    // Base URL for files to download from
    private String baseUrl;
    /**
     * Substituted for every % in index names and dependency names, so lang/%/t.jar with de_DE
     * becomes lang/de_DE/t.jar.
     */
    private final String locale;

    // Whether the downloader thread has been started
    private boolean started = false;

    // Snapshot of the queue used to compute the overall progress
    private LinkedList progressList;

    // Singleton instance
    private static PremiumFilesManager instance;

    /**
     * Guards creation of the singleton so two concurrent initManager calls cannot both build one.
     */
    private static final Object LOCK = new Object();

    /**
     * Sets the install-directory and update-URL properties that initManager reads, then builds the
     * manager for de_DE, which loads the index and starts downloading.
     */
    public static void main(String[] args) {
        System.setProperty("LOCALE_CLUBDERSPIELE", "");
        System.setProperty("PREMIUM_INSTALLDIR", "C:/Users/Example/ClubDerSpiele/apps/multiplayer");
        System.setProperty("PREMIUM_UPDATE_URL", SynchUtil.getPremiumDownloadUrlFromLocale());

        initManager("de_DE");
    }

    public static PremiumFilesManager initManager(String locale) {
        synchronized(LOCK) {
            if(instance != null) {
                // A second call fails even after the first one succeeded; later callers use
                // getManager instead.
                throw new IllegalStateException("Manager has already been initialized");
            }

            // An unset PREMIUM_INSTALLDIR makes new File(null) throw NullPointerException, and an
            // unset URL fails at the constructor's endsWith.
            String installdir = System.getProperty("PREMIUM_INSTALLDIR");
            String updateUrl = System.getProperty("PREMIUM_UPDATE_URL");
            System.out.println("Initializing manager for path "+installdir+" from url "+updateUrl);
            // Initialize singleton
            return instance = new PremiumFilesManager(new File(installdir), updateUrl, locale);
        }
    }

    /**
     * The order matters: gameOrder must exist before loadIndex appends games to it, and start runs
     * only after loadIndex has filled the queue.
     */
    private PremiumFilesManager(File directory, String baseUrl, String locale) {
        this.installDir = directory;
        this.locale = locale;
        if(!bootstrapDirectory(directory)){
            // sneakyThrow lets the checked IOException leave a constructor that declares none.
            throw sneakyThrow(new IOException("Could not create directory "+directory.toString()));
        }
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl+"/";
        this.gameOrder = new LinkedList();

        loadIndex();
        start();
    }

    private boolean bootstrapDirectory(final File directory){
        // True for an existing directory or a successful mkdirs; a plain file at that path yields
        // false.
        return (directory.exists() && directory.isDirectory()) || directory.mkdirs();
    }

    /**
     * Start downloading prioritized files.
     */
    public synchronized void start() {
        // Under the instance lock the flag ensures a single Downloader, and it gets the queue
        // object itself, which rebuildQueue refills in place rather than replacing.
        if(!started) {
            new Downloader(queue, baseUrl, installDir).start();
        }
        started = true;
    }

    /**
     * Loads the queue from the list of games.
     *
     * @param games A prioritised list of games to be added to the queue.
     */
    private void rebuildQueue(List games) {
        // This is a copy, since prioritizeDownload passes gameOrder itself.
        gameOrder = new LinkedList(games);
        // Becomes true once any main file is not installed, and it decides below whether a game
        // file may keep the head position.
        boolean mainPriority = false;

        LinkedList newQueue = new LinkedList();
        // Shared by the main and game passes, so an entry listed twice is queued once, at its
        // first and highest-priority position. Installed entries are recorded too, so their later
        // copies are skipped.
        HashSet existing = new HashSet();
        // Build queue
        Collections.sort(mainFiles);
        for(FileEntry entry : (ArrayList<FileEntry>) mainFiles) {
            if(entry == null || existing.contains(entry)) continue;

            existing.add(entry);
            if(entry.isInstalled(installDir)) continue;

            mainPriority = true;
            newQueue.add(entry);
        }

        for(String key : (LinkedList<String>) gameOrder) {
            ArrayList game = (ArrayList) gameFiles.get(key);
            if(game == null) {
                System.err.println(key + " has null dependencies!");
                continue;
            }
            for(FileEntry entry : (ArrayList<FileEntry>) game) {
                if(existing.contains(entry)) continue;

                existing.add(entry);
                if(entry.isInstalled(installDir)) continue;

                newQueue.add(entry);
            }
        }


        // For example, with all main files installed and G1 now first, a head X that belongs to G1
        // but comes later in the new queue is moved to the front. If X belongs only to G3, or a
        // main file is pending and X is not a main file, X gives up its place.
        synchronized(queue) {
            // Keep the current head first if it is still needed and has priority
            if(!queue.isEmpty()) {
                FileEntry head = (FileEntry) queue.element();
                if(newQueue.contains(head) && newQueue.get(0) != head) {
                    if(mainFiles.contains(head) || (!mainPriority && ((ArrayList) gameFiles.get(gameOrder.get(0))).contains(head))) {
                        newQueue.remove(head);
                        newQueue.add(0, head);
                    }
                }
            }

            // The queue is refilled in place under its own lock, and notifyAll wakes any thread
            // waiting on the queue monitor.
            queue.clear();
            queue.addAll(newQueue);
            queue.notifyAll();
        }
        // Progress is measured against what was pending at this rebuild, so files that finish
        // later still count toward the total.
        progressList = new LinkedList(newQueue);
    }

    /**
     * Prioritizes dependencies for that game by rebuilding the queue.
     */
    public void prioritizeDownload(String game) {
        // Null and unknown names only print a stack trace and leave the queue untouched.
        if(game == null) {
            new Throwable("What do you mean, prioritize game 'null'? -_-").printStackTrace();
        }
        else if(!gameFiles.containsKey(game)) {
            new Throwable("What do you mean, prioritize game '"+game+"'? This game does not exist -_-\n"+"Games: "+gameFiles).printStackTrace();
        }
        else if(gameOrder.remove(game)) {
            gameOrder.addFirst(game);
            rebuildQueue(gameOrder);
        }
        else {
            // A known game missing from gameOrder is inserted at the front.
            new Throwable("What do you mean, prioritize a game that is not supposed to be installed? I will just add it to the top of the queue -_-").printStackTrace();
            gameOrder.addFirst(game);
            rebuildQueue(gameOrder);
        }
    }

    public final SynchronizerDownloadProgress getMainFilesDownloadStatus() {
        // completed stays true only if every main entry reports installed, while byte counts are
        // summed regardless.
        boolean completed = true;
        long size = 0, downloaded = 0;

        for(FileEntry entry : (ArrayList<FileEntry>) mainFiles) {
            completed = completed && entry.isInstalled(installDir);
            size += entry.getTotalBytes();
            downloaded += entry.getDoneBytes();
        }

        return new SynchronizerDownloadProgress(null, size, downloaded, completed);
    }

    public final SynchronizerDownloadProgress getGameDownloadProgress(String gameId) {
        ArrayList deps;
        synchronized(gameFiles) {
            deps = (ArrayList) gameFiles.get(gameId);
        }

        boolean completed = true;
        long size = 0, downloaded = 0;

        for(FileEntry entry : (ArrayList<FileEntry>) deps) {
            // Main files are left out, so a game's figures cover only its own files; a game whose
            // files are all main files reports zero size and completed.
            if(mainFiles.contains(entry)) continue;

            completed = completed && entry.isInstalled(installDir);
            size += entry.getTotalBytes();
            downloaded += entry.getDoneBytes();
        }

        return new SynchronizerDownloadProgress(gameId, size, downloaded, completed);
    }

    private final void loadIndex() {
        // The gameFiles lock is held for the whole load, so getGameDownloadProgress waits for it,
        // and rebuildQueue later takes the queue lock inside it.
        synchronized(gameFiles) {
            gameFiles.clear();
            mainFiles.clear();
            queue.clear();

            OperatingSystem os = OperatingSystem.current();

            String index = SynchUtil.readIndexMu(baseUrl, "fullIndex.mu");
            index = index.replaceAll("\r\n?", "\n");

            String[] lines = index.split("\n");

            LinkedList fileList = new LinkedList();
            for(String element : lines) {
                String[] line = element.split("=");

                // The platform filter runs on the raw name, before % substitution and ! stripping.
                if(os.isOtherPlatformFile(line[0])) continue;
                // The resource list is read separately below and never becomes an entry.
                if(line[0].contains("jamresources.mu")) continue;
                // Sanitize path
                line[0] = line[0].replaceAll("%", locale);
                if(line[0].startsWith("!")) line[0] = line[0].substring(1);
                // Names that resolve outside installDir, such as ../x, are dropped.
                if(!isInsideDirectory(installDir, line[0])) continue;

                // Keeps every accepted name in index order, because the glob expansion below scans
                // this list.
                fileList.add(line[0]);

                // See if file is up-to-date
                FileEntry existingEntry = (FileEntry) fileEntries.get(line[0]);
                long totalBytes = Long.parseLong(line[2]);
                // An existing entry is reused only when it matches the second field and the size;
                // otherwise a fresh entry replaces it.
                if(existingEntry == null || !existingEntry.matches(line[1], totalBytes)) {
                    existingEntry = new FileEntry(line[0], line[1], totalBytes);
                    fileEntries.put(line[0], existingEntry);
                }
            }

            // Read the resource index
            HashSet unusedEntries = new HashSet(fileEntries.values());

            // When main stuff is done, manager is done. Not the case of games
            mainFiles.add(fileEntries.get("mjpacktable.jam"));
            mainFiles.add(fileEntries.get("com/lorrelia/megajammer2/MJClassLoader2.class"));
            mainFiles.add(fileEntries.get("com/lorrelia/megajammer2/MJKeyClient2.class"));
            mainFiles.add(fileEntries.get("com/lorrelia/megajammer2/MJKeyClient2$KeyClientRequest.class"));
            mainFiles.add(fileEntries.get("com/lorrelia/megajammer2/MJClassLoader2$MJJamReader.class"));
            mainFiles.add(fileEntries.get("com/lorrelia/megajammer2/MJLoadLibrary2.class"));
            mainFiles.add(fileEntries.get("com/lorrelia/megajammer2/MJKeyClientConnectingWindow.class"));
            mainFiles.add(fileEntries.get("com/lorrelia/megajammer2/MJErrorReportDialog.class"));

            switch(OperatingSystem.current()) {
                case WINDOWS: {
                    mainFiles.add(fileEntries.get("mjclassloader2.dll"));
                    break;
                }
                case LINUX: {
                    mainFiles.add(fileEntries.get("libmjclassloader2.so"));
                    mainFiles.add(fileEntries.get("libmegavoice.so"));
                    mainFiles.add(fileEntries.get("libmjsysinfo.so"));
                    break;
                }
                case MAC: {
                    mainFiles.add(fileEntries.get("libmjclassloader2.jnilib"));
                    mainFiles.add(fileEntries.get("libmjsysinfo.jnilib"));
                    break;
                }
            }

            // The resource list is fetched over https, and the millisecond timestamp makes every
            // request URL distinct.
            String https = baseUrl.replace("http:", "https:");
            ByteArrayOutputStream out = SynchUtil.getStreamDataFromURL(https + "jamresources.mu?" + System.currentTimeMillis());
            String stringdata = new String(out.toByteArray());
            String[] resources = stringdata.split("\n");
            addFiles(mainFiles, resources[0]);
            LinkedList dependenciesLists = new LinkedList();
            dependenciesLists.add(mainFiles);

            int resourceLine = 1;
            // There must be a * line; without one the index runs past the array and throws.
            while(!resources[resourceLine].startsWith("*")) {
                String[] content = resources[resourceLine].split(":");
                String game = content[0];
                ArrayList files = new ArrayList();
                addFiles(files, content[1]);
                assert !gameFiles.containsKey(game);
                dependenciesLists.add(files);
                gameFiles.put(game, files);
                // Games are prioritized in the order their lines appear.
                gameOrder.add(game);
                resourceLine++;
            }

            // Memorize original lengths
            int[] originalSizes = new int[dependenciesLists.size()];
            int x = 0;
            for(Iterator it = dependenciesLists.iterator(); it.hasNext(); ) {
                ArrayList list = (ArrayList) it.next();
                originalSizes[x++] = list.size();
            }

            for(int app = resourceLine + 1; app < resources.length; app++) {
                String args[] = resources[app].split(":");
                String name = args[0];
                String dependenciesList[] = args[1].split(";");

                HashSet foundEntries = new HashSet();
                for(String dependency : dependenciesList) {
                    if(os.isOtherPlatformFile(dependency)) continue;

                    if(dependency.endsWith("**")) { // Directory glob
                        dependency = dependency.substring(0, dependency.length() - 2);
                        for(String key : (LinkedList<String>) fileList) {
                            if(key.startsWith(dependency)) {
                                FileEntry entry = (FileEntry) fileEntries.get(key);
                                assert entry != null : key;
                                foundEntries.add(entry);
                            }
                        }
                    }
                    else if(dependency.endsWith("*")) { // File glob
                        dependency = dependency.substring(0, dependency.length() - 1);
                        for(String key : (LinkedList<String>) fileList) {
                            if(!key.startsWith(dependency)) continue;

                            // Should return only if a / was NOT found beyond key.length()
                            boolean slash = false;
                            for(int c = dependency.length(); c < key.length(); c++) {
                                if(key.charAt(c) == '/') {
                                    slash = true;
                                    break;
                                }
                            }

                            if(!slash) {
                                FileEntry entry = (FileEntry) fileEntries.get(key);
                                assert entry != null : key;
                                foundEntries.add(entry);
                            }
                        }
                    }
                    else { // Normal file
                        FileEntry newEntry = (FileEntry) fileEntries.get(dependency.replaceAll("%",
                                locale));
                        if(newEntry == null) {
                            // A file missing from the index falls back to the rscpack.jar of its
                            // directory, so snd/x.wav looks up snd/rscpack.jar.
                            int lastSlash = dependency.lastIndexOf('/');
                            if(lastSlash < 0) {
                                System.out.println("File Data not found: " + dependency);
                            }
                            else {
                                newEntry = (FileEntry) fileEntries.get(dependency.substring(0,
                                        lastSlash) + "/rscpack.jar");
                            }
                        }
                        assert newEntry != null : dependency;
                        foundEntries.add(newEntry);
                    }
                }
                // Append newly found dependencies
                if(!foundEntries.isEmpty()) {
                    Iterator listit = dependenciesLists.iterator();
                    // Loop only until each list's original length
                    for(int listIndex = 0; listit.hasNext(); listIndex++) {
                        ArrayList files = (ArrayList) listit.next();
                        boolean matched = false;
                        int count = 0;
                        for(Iterator it = files.iterator(); it.hasNext(); count++) {
                            if(count >= originalSizes[listIndex]) break;
                            FileEntry e = (FileEntry) it.next();
                            assert e != null : e;
                            if(e != null && e.getName().equals(name)) {
                                matched = true;
                                break;
                            }
                        }
                        // Duplicates inside a list are tolerated because rebuildQueue queues each
                        // entry only once.
                        if(matched) files.addAll(foundEntries);
                    }
                }
            }
            // Remove main files so that all files that remain
            // are files that can be removed (not used by anything)
            unusedEntries.removeAll(mainFiles);

            for(String key : (Set<String>) gameFiles.keySet()) {
                unusedEntries.removeAll((Collection) gameFiles.get(key));
            }

            // Clear the install directory, keeping the files that a list uses and the registry file
            HashSet keep = new HashSet(fileEntries.keySet());
            for(FileEntry element : (HashSet<FileEntry>) unusedEntries) {
                keep.remove(element.getName());
            }
            keep.add(".mjreg");
            SynchUtil.clear(installDir, keep);

            // These entries are listed in the index but in no main or game list, so they are left
            // out of keep and never queued.
            if(!unusedEntries.isEmpty()) {
                StringBuffer debugout = new StringBuffer();
                debugout.append("Files not downloaded:\n");
                for(FileEntry element : (HashSet<FileEntry>) unusedEntries) {
                    debugout.append(element.getName());
                    debugout.append("\n");
                }
                System.out.println(debugout.toString());
            }

            rebuildQueue(gameOrder);
        }
    }

    /**
     * This is the same canonical-path containment test as in JreInstaller: with base /a/b, the
     * name ../c resolves to /a/c and fails, and the added separator keeps /a/bc from counting as
     * inside /a/b.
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

    /**
     * Names are ;-separated index keys; an unknown name fails the assert when assertions are on,
     * and otherwise null is added.
     */
    private final void addFiles(ArrayList fileList, String names) {
        String[] fileNames = names.split(";");
        for(String element : fileNames) {
            FileEntry entry = (FileEntry) fileEntries.get(element);
            assert entry != null : element;

            fileList.add(entry);
        }
    }

    /**
     * Get the manager. Requires initManager at least once.
     *
     * @return PremiumFilesManager
     */
    public static PremiumFilesManager getManager() {
        // Null until initManager has run.
        return instance;
    }


    /**
     * Returns whether files are still pending.
     *
     * @param active Whether to check all or only main files
     * @return boolean
     */
    public boolean isObsolete(final boolean active) {
        // With active set, any entry left in the queue counts, ready or not; otherwise only main
        // entries whose isReady is false count.
        if(active) {
            return !queue.isEmpty();
        }
        else {
            for(FileEntry entry : (ArrayList<FileEntry>) mainFiles) {
                if(!entry.isReady()) return true;
            }
        }
        return false;
    }

    /**
     * Returns whether all files are downloaded.
     *
     * @param active Whether to check all or only main files
     * @return boolean
     */
    public boolean isDone(final boolean active) {
        List list;
        synchronized(queue) {
            // The queue is copied under its lock so a concurrent rebuild cannot disturb the
            // iteration, and an empty queue yields true.
            list = new LinkedList(queue);
        }
        if(!active) {
            // retainAll uses equals, keeping only queued entries that are main files.
            list.retainAll(mainFiles);
        }
        for(Iterator it = list.iterator(); it.hasNext(); ) {
            FileEntry e = (FileEntry) it.next();
            if(!e.isReady()) return false;
        }

        return true;
    }

    /**
     * Returns global progress as a value between 0 and 1
     *
     * @param active Whether to count all or only main files
     * @return float
     */
    public float getProgress(final boolean active) {
        List list;
        synchronized(queue) {
            // The list is copied so that a concurrent rebuild reassigning progressList does not
            // affect the sum.
            list = new LinkedList(progressList);
            if(!active) list.retainAll(mainFiles);
        }
        float globalSize = 0, globalDownloaded = 0;
        for(Iterator it = list.iterator(); it.hasNext(); ) {
            FileEntry e = (FileEntry) it.next();
            globalSize += e.getTotalBytes();
            globalDownloaded += e.getDoneBytes();
        }
        // For example, three 100-byte entries with 150 bytes done give 0.5, and an empty list
        // gives 0 instead of dividing by zero.
        return globalSize == 0 ? 0 : globalDownloaded / globalSize;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked throwable passes the compiler, and the declared return type lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }

    public static Loader loader;
}
