/*
 * Checks the logging facade: level overrides set per group and per class on logback loggers, and
 * whether configure writes a log file. A group override outranks a class override on the same
 * logger; clearing both leaves the level null so the logger inherits it.
 */
package com.ixsavex.kos.commons.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

class LogTest {
    @TempDir
    File dir;

    @Test
    void groupAndClassOverridesSetTheLevel() {
        Logger logger = (Logger) Log.getLogger("test.grouped", "dispense", "net");
        assertTrue(Log.getGroups().contains("dispense"));
        Log.setGroupOverride("dispense", Log.LEVEL_DEBUG);
        assertEquals(Level.DEBUG, logger.getLevel());
        // With the group override still set, the class override does not change the level.
        Log.setClassOverride("test.grouped", Log.LEVEL_WARN);
        assertEquals(Level.DEBUG, logger.getLevel());
        Log.setGroupOverride("dispense", null);
        assertEquals(Level.WARN, logger.getLevel());
        Log.setClassOverride("test.grouped", null);
        assertNull(logger.getLevel());
    }

    @Test
    void configureWritesTheLogFileOnlyWhenADirectoryIsGiven() throws Exception {
        try {
            Log.configure(null, null, false, null);
            Log.getLogger("test.file").info("quiet");
            assertEquals(0, dir.list().length);

            Log.configure(dir, "t.log", false, null);
            Log.getLogger("test.file").info("to the file");
            assertTrue(Files.readString(new File(dir, "t.log").toPath()).contains("to the file"));
        } finally {
            // Resets to no log directory so later tests don't keep writing into the temporary
            // folder.
            Log.configure(null, null, false, null);
        }
    }
}
