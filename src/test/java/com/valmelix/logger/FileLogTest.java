/*
 * Writes through LogHelper and reads the files in the app's aclogs._ac directory. The current file
 * aclogs-0.txt starts with a package and version header. Verbose messages appear only after the
 * MDM client turns on debug logging. Filling the file rotates it into aclogs-1.txt, and the retire
 * command deletes the old file and starts a fresh current one.
 */
package com.valmelix.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.valmelix.locksmith.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The file log: version header, verbose messages only with AC debug logging on, rotation, reset on retire. */
@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

    /**
     * Reads a whole log file as UTF-8; CrashHandlerTest and LogPipeTest use it too.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** A command of the MDM client (Robolectric passes no calling package, so it goes with LockSmith's own uid). */
    static void mdmQuery(String path, String... args) {
        // The command's arguments travel as the query's projection; a null cursor fails the test
        // with the path as its message.
        Cursor cursor = AppDriver.app().getContentResolver().query(Uri.parse("content://com.valmelix.locksmith.dmprovider/" + path), args, null, null, null);
        assertNotNull(path, cursor);
        cursor.close();
    }

    @Test
    public void writesRotatesAndResets() throws Exception {
        File dir = AppDriver.app().getDir("aclogs._ac", 0);
        File current = new File(dir, "aclogs-0.txt");
        File old = new File(dir, "aclogs-1.txt");
        LogHelper.info("Test", "plain message");
        LogHelper.d("Test", "verbose one");
        String text = read(current);
        assertTrue(text, text.startsWith("Package name : com.valmelix.locksmith\nVersion name : "));
        assertTrue(text, text.contains("INFO: Test : plain message\n"));
        assertFalse(text, text.contains("verbose one"));

        mdmQuery("set_ac_debug_logging", "true");
        LogHelper.d("Test", "verbose two");
        // Once debug logging is on, a verbose message is written with the INFO level.
        assertTrue(read(current).contains("INFO: Test : verbose two\n"));

        // A line of 1024 x characters; up to 300 of them, about 300 KB, are written until the
        // rotation creates aclogs-1.txt.
        String line = new String(new char[1024]).replace('\0', 'x');
        for (int i = 0; i < 300 && !old.exists(); i++) {
            LogHelper.info("Test", line);
        }
        // The rotated file holds at least 256 KB while the new current file stays under 4 KB, so
        // the rotation moved what had been written.
        assertTrue(old.length() >= 256 * 1024);
        assertTrue(read(old).contains("verbose two"));
        assertTrue(current.length() < 4096);

        mdmQuery("retire");
        assertFalse(old.exists());
        LogHelper.info("Test", "after reset");
        text = read(current);
        assertTrue(text, text.startsWith("Package name : com.valmelix.locksmith\n"));
        // No run of x remains, so retire emptied the current file as well as deleting the old one.
        assertFalse(text, text.contains("xxxx"));
    }
}
