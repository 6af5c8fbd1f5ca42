/*
 * Runs file commands and opens files as the mail app through the sdcard provider. Its
 * /fakeroot/sdcard/ paths map onto the sdcard-emulated folder in LockSmith's external files
 * directory. A file written through a descriptor is checked on disk, renamed, read back, then
 * removed together with its emptied directory. Errors come back as negative errno values in the
 * call bundle, or as the message of a FileNotFoundException.
 */
package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.valmelix.locksmith.util.CommandEvaluator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** A wrapped app's /fakeroot/sdcard/ lives below LockSmith's sdcard-emulated folder: files open and commands run there. */
@RunWith(RobolectricTestRunner.class)
public class EmulatedSdcardProviderTest {

    private static final String AUTHORITY = "com.valmelix.locksmith.sdcard";
    /**
     * Serves as the URI that AppDriver.as binds the caller to.
     */
    private static final Uri ROOT = Uri.parse("content://" + AUTHORITY + "/");

    /** The command's result: 0 (no bundle) or the negative errno. */
    private static int run(String command, String argument) {
        Bundle result = AppDriver.as(MAIL, ROOT).call(AUTHORITY, command, argument, null);
        return result == null ? 0 : result.getInt("result");
    }

    private static ParcelFileDescriptor open(String path, String mode) throws FileNotFoundException {
        return AppDriver.as(MAIL, ROOT).openFileDescriptor(Uri.parse("content://" + AUTHORITY + path), mode);
    }

    @Test
    public void opensFilesAndRunsCommandsBelowTheEmulatedSdcard() throws Exception {
        AppDriver.run();
        AppDriver.install(MAIL);
        File root = new File(AppDriver.app().getExternalFilesDir(null), "sdcard-emulated");
        assertEquals(0, run("mkdirs", "/fakeroot/sdcard/Download/mail"));
        try (ParcelFileDescriptor pfd = open("/fakeroot/sdcard/Download/mail/a.txt", "w");
                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write("hello".getBytes());
        }
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(root, "Download/mail/a.txt").toPath()));

        // rename takes both paths in one argument, source then target, split by a NUL character.
        assertEquals(0, run("rename", "/fakeroot/sdcard/Download/mail/a.txt\0/fakeroot/sdcard/Download/b.txt"));
        try (ParcelFileDescriptor pfd = open("/fakeroot/sdcard/Download/b.txt", "r");
                FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertArrayEquals("hello".getBytes(), in.readAllBytes());
        }
        assertEquals(CommandEvaluator.ENOENT, run("exists", "/fakeroot/sdcard/Download/mail/a.txt"));
        // Download still holds b.txt and the mail directory, so it cannot be removed.
        assertEquals(CommandEvaluator.ENOTEMPTY, run("rmdir", "/fakeroot/sdcard/Download"));
        assertEquals(0, run("unlink", "/fakeroot/sdcard/Download/b.txt"));
        assertEquals(0, run("rmdir", "/fakeroot/sdcard/Download/mail"));
        assertFalse(new File(root, "Download/b.txt").exists() || new File(root, "Download/mail").exists());

        // Climbing out of the emulated root with .. is refused with EACCES rather than resolved.
        assertEquals(CommandEvaluator.EACCES, run("exists", "/fakeroot/sdcard/../../files"));
        assertEquals(CommandEvaluator.EINVAL, run("chmod", "/fakeroot/sdcard/Download"));
        try {
            assertNull(open("/fakeroot/sdcard/missing.txt", "r"));
            // Reached only if open returns, which the test treats as failure.
            fail();
        } catch (FileNotFoundException expected) {
            // The exception message is the errno written as a decimal number.
            assertEquals(Integer.toString(CommandEvaluator.ENOENT), expected.getMessage());
        }
    }
}
