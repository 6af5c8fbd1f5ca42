/*
 * Drives the translation content provider as the installed mail app would. A query on the
 * get_string path returns the string resource named by the selection in the cursor's first column.
 * A query on the show_toast path posts that string as a toast.
 */
package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** content://com.valmelix.translation gives wrapped apps LockSmith's strings by name, or shows them as toast. */
@RunWith(RobolectricTestRunner.class)
public class TranslationProviderTest {

    @Test
    public void returnsAndShowsTheNamedString() {
        AppDriver.run();
        AppDriver.install(MAIL);
        Uri uri = Uri.parse("content://com.valmelix.translation/get_string");
        Cursor c = AppDriver.as(MAIL, uri).query(uri, null, "ext_access_blocked", null, null);
        c.moveToFirst();
        assertEquals(AppDriver.app().getString(R.string.ext_access_blocked), c.getString(0));

        uri = Uri.parse("content://com.valmelix.translation/show_toast");
        AppDriver.as(MAIL, uri).query(uri, null, "ext_invalid_gz_ver", null, null);
        // The show_toast query only posts the toast, so the looper has to run before the latest
        // toast text can be read.
        AppDriver.run();
        assertEquals(AppDriver.app().getString(R.string.ext_invalid_gz_ver), ShadowToast.getTextOfLatestToast());
    }
}
