/*
 * Writes a "._ac" file into the temp dir and gets its FileProvider URI under LockSmith's
 * authority. It then checks the MIME type, the OpenableColumns row, the _data path and the stream
 * contents that the provider returns for that URI.
 */
package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.valmelix.locksmith.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** content://com.valmelix.locksmith serves LockSmith's plain copies; "._ac" files are typed and named without the suffix. */
@RunWith(RobolectricTestRunner.class)
public class LockSmithFileProviderTest {

    @Test
    public void servesTypesAndNamesFiles() throws Exception {
        AppDriver.run();
        AppDriver.install(MAIL);
        // The file on disk keeps the "._ac" suffix; its parent folders are created before the
        // write.
        File file = new File(Util.tmpDir, "report.pdf._ac");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "%PDF-1.4".getBytes());
        Uri uri = FileProvider.getUriForFile(AppDriver.app(), "com.valmelix.locksmith", file);

        // The type follows the ".pdf" that comes before the suffix.
        assertEquals("application/pdf", AppDriver.as(MAIL, uri).getType(uri));
        Cursor c = AppDriver.as(MAIL, uri).query(uri, null, null, null, null);
        c.moveToFirst();
        assertEquals("report.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // "%PDF-1.4" is 8 bytes, so SIZE is the file's own length.
        assertEquals(8, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        // _data names the path without "._ac", a file that was never written here.
        assertEquals(new File(Util.tmpDir, "report.pdf").getAbsolutePath(), c.getString(c.getColumnIndex("_data")));
        // The stream returns the stored bytes unchanged.
        try (InputStream in = AppDriver.app().getContentResolver().openInputStream(uri)) {
            assertArrayEquals("%PDF-1.4".getBytes(), in.readAllBytes());
        }
    }
}
