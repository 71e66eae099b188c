package com.lorrelia.synchronizer.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class JreInstallerTest {
    private static final File JRE = new File(SynchUtil.getHomePath(), "jre");

    @Before
    public void emptyJreFolder() {
        // An empty keep set deletes every file under jre but leaves its subfolders, and a missing
        // folder is skipped.
        SynchUtil.clear(JRE, Collections.emptySet());
        System.setProperty("jre.url", new File(System.getProperty("basedir"), "stubs/site/jre").toURI().toString());
    }

    @Test(timeout = 60000)
    public void installsTheJreAfterItsWaitAndWritesTodo() throws Exception {
        JreInstaller installer = new JreInstaller();
        // Waiting 30 seconds before the download
        assertFalse(installer.isDone());
        File todo = new File(JRE, "todo");
        // Polled as a launcher does, also while the download removes entries
        while(todo.length() == 0) {
            installer.isDone();
        }

        assertTrue(installer.isDone());
        assertEquals(JRE.getAbsolutePath() + "/execute.bat", new String(Files.readAllBytes(todo.toPath())));
        assertEquals("execute.bat\n", new String(Files.readAllBytes(new File(JRE, "execute.bat").toPath())));
        assertFalse(new File(JRE, "bin/java.exe").exists());
    }

    @Test
    public void noUpdateJreSchedulesNothing() throws Exception {
        JRE.mkdirs();
        File stale = new File(JRE, "stale.txt");
        stale.createNewFile();
        // The property is cleared in finally so that later tests in the same JVM are not affected.
        System.setProperty("NO_UPDATE_JRE", "");
        try {
            assertTrue(new JreInstaller().isDone());
        }
        finally {
            System.clearProperty("NO_UPDATE_JRE");
        }
        // Neither cleared nor downloaded
        assertTrue(stale.exists());
        assertFalse(new File(JRE, "execute.bat").exists());
    }

    @Test
    public void queryRegistryAnswersTheValueOfRegQuery() {
        String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Runtime Environment\\1.8";
        assertEquals("C:\\Program Files\\Java\\jre1.8.0_401", JreInstaller.queryRegistry(key, "JavaHome"));
        // A value that exists but is empty answers an empty string, while a missing value answers
        // null.
        assertEquals("", JreInstaller.queryRegistry(key, "Description"));
        assertNull(JreInstaller.queryRegistry(key, "NoSuchValue"));
    }
}
