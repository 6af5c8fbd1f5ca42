/*
 * Tests the provider that hands out native library and ICU data locations. query passes the
 * projection with a selection of "arm64" on 64-bit ARM hosts. queryAtStart wipes the copied
 * library files and builds a fresh provider before querying, as a new process would. The test
 * checks the copied opensslwrapper library and the ICU data by path, by content URI and by size.
 * It then fakes an app update whose library at first cannot be written.
 */
package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;

import com.valmelix.locksmith.util.OsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** content://com.valmelix.library hands out the native libraries and the ICU data, as LockSmithWrapper.queryLibraryValue asks. */
@RunWith(RobolectricTestRunner.class)
public class LibraryProviderTest {

    private static Cursor query(String... projection) {
        Cursor c = AppDriver.as(MAIL, LibraryProvider.contentUri).query(LibraryProvider.contentUri, projection, OsHelper.isArm64() ? "arm64" : null, null, null);
        // A name the provider does not know gives a null cursor, which is returned as it is so
        // callers can assert null; any other cursor is moved to its first row.
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * query(name, MAIL) of the provider of a new process. This JVM keeps the libraries that it loaded mapped: they are
     * unlinked first, so that their rewrite does not change them under it.
     */
    private static Cursor queryAtStart(String name) {
        for (String abi : new String[] { "arm", "arm64" }) {
            // Both ABI folders must already exist, since listFiles gives null for a missing
            // folder; only regular files are deleted, so a directory such as the one made further
            // down survives.
            for (File file : new File(AppDriver.app().getFilesDir(), "shared_libs/" + abi).listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
        // A fresh provider instance repeats its start work, so libraries of the package are
        // written again.
        Robolectric.setupContentProvider(LibraryProvider.class, LibraryProvider.contentUri.getAuthority());
        return query(name, MAIL);
    }

    @Test
    public void handsOutTheCopiedLibrariesThatTheStartLoaded() throws Exception {
        AppDriver.run();
        // The start copies the library for the host ABI: arm64 on a 64-bit ARM host, arm
        // otherwise.
        File copied = new File(AppDriver.app().getFilesDir(), "shared_libs/" + (OsHelper.isArm64() ? "arm64" : "arm") + "/libopensslwrapper.so");
        assertTrue(LockSmithWrapper.libsLoaded && copied.isFile());

        AppDriver.install(MAIL);
        Cursor c = query("opensslwrapper", MAIL);
        // Column 0 holds the copied file path, column 1 a content URI under the app's own
        // authority, and column 2 the size, which is compared with the library in target/native.
        assertEquals(copied.getAbsolutePath(), c.getString(0));
        Uri uri = Uri.parse(c.getString(1));
        assertEquals("com.valmelix.locksmith", uri.getAuthority());
        byte[] library = Files.readAllBytes(new File("target/native/libopensslwrapper.so").toPath());
        assertEquals(library.length, c.getLong(2));
        // Reading through the URI gives the same bytes as the built library.
        try (InputStream in = AppDriver.app().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(library, in.readAllBytes());
        }

        byte[] icu;
        // The ICU data is the first entry of the zip asset, unpacked.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream("src/main/assets/icudt46l.zip"))) {
            zip.getNextEntry();
            icu = zip.readAllBytes();
        }
        c = query("icu");
        try (InputStream in = new FileInputStream(c.getString(0))) {
            assertArrayEquals(icu, in.readAllBytes());
        }
        // Without a caller package after the name, column 1 holds no URI.
        assertNull(c.getString(1));
        c = query("icu", MAIL);
        uri = Uri.parse(c.getString(1));
        assertEquals("com.valmelix.locksmith", uri.getAuthority());
        try (InputStream in = AppDriver.app().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(icu, in.readAllBytes());
        }
        // An unknown name yields no cursor at all.
        assertNull(query("libunknown.so"));

        // After an update, a library of the package that could not be written (storage full) is written at the next start.
        File apk = new File(AppDriver.app().getCacheDir(), "update.apk");
        // The fake APK holds the same library bytes in both the 32-bit and the 64-bit ARM folders.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String abi : new String[] { "armeabi-v7a", "arm64-v8a" }) {
                zip.putNextEntry(new ZipEntry("lib/" + abi + "/libfunction_patch.so"));
                zip.write(library);
            }
        }
        AppDriver.app().getApplicationInfo().sourceDir = apk.getPath();
        // Raising versionCode makes the next start see an update.
        shadowOf(AppDriver.app().getPackageManager()).getInternalMutablePackageInfo(AppDriver.app().getPackageName()).versionCode++;
        File full = new File(AppDriver.app().getFilesDir(), "shared_libs/arm/libfunction_patch.so");
        // A directory at the arm library's path makes writing that file fail, as full storage
        // would, and queryAtStart deletes only files, so the directory stays.
        assertTrue(full.mkdir());
        // While the file cannot be written, the query returns null.
        assertNull(queryAtStart("function_patch"));
        full.delete();
        // With the directory gone, the next start writes the library and reports its full size.
        assertEquals(library.length, queryAtStart("function_patch").getLong(2));
    }
}
