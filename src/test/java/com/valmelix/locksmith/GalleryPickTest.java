/*
 * Checks ExternalGalleryActivity, which both a plain and an openable get-content intent for images
 * resolve to. With the gallery policy on, it shows a message and, on OK, starts a chooser around
 * an image ACTION_PICK. A readable result becomes an encrypted tmp file served by LockSmith's
 * provider, while an unreadable one ends the screen cancelled. With the policy off, it shows the
 * disabled message and cancels.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/** Job 2: a wrapped pick from the platform gallery comes back as an encrypted copy that LockSmith serves. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickTest {

    @Test
    public void pickedImageComesBackEncryptedThroughTheProviderAndPolicyDenies() throws Exception {
        AppDriver.createPassword();
        // Runs AsyncTask work inline on the calling thread, so background tasks finish before the
        // checks that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers a package that answers ACTION_PICK for images, so the pick has somewhere to
        // resolve.
        AppDriver.install("com.gallery", AppDriver.filter(Intent.ACTION_PICK, "image/*", null));
        AppDriver.sendPolicy("set_lockdown_policy", "GALLERYPOLICY", "true");
        // What apps send, and a pick without the openable category.
        Intent plain = new Intent("valmelix.android.intent.action.GET_CONTENT").setType("image/*");
        Intent wrapped = new Intent(plain).addCategory(Intent.CATEGORY_OPENABLE);
        for (Intent sent : new Intent[] { wrapped, plain }) {
            assertEquals(ExternalGalleryActivity.class.getName(), AppDriver.app().getPackageManager().resolveActivity(sent, 0).activityInfo.name);
        }

        Activity screen = Robolectric.buildActivity(ExternalGalleryActivity.class, wrapped).setup().get();
        assertEquals(screen.getString(R.string.external_gallery_message), Screens.text(screen, R.id.ok_cancel_message));
        screen.findViewById(R.id.ok_cancel_ok).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The chooser carries the real pick intent in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The openable category is dropped from the pick sent to the gallery.
        assertFalse(pick.hasCategory(Intent.CATEGORY_OPENABLE));

        // The gallery's pick: a plain image.
        File picked = new File(screen.getCacheDir(), "beach.jpg");
        Files.write(picked.toPath(), "sand and sea".getBytes());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppDriver.run();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The copy keeps the picked file's name with "._ac" appended, under tmp in LockSmith's
        // provider.
        assertEquals("content://com.valmelix.locksmith/tmp/beach.jpg._ac", result.getData().toString());
        // The read grant lets the calling app open the URI.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals("sand and sea".getBytes(), AppDriver.decrypt(result.getData()));

        // A pick that cannot be read comes back cancelled, not as an empty copy.
        screen = Robolectric.buildActivity(ExternalGalleryActivity.class, wrapped).setup().get();
        screen.findViewById(R.id.ok_cancel_ok).performClick();
        chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // gone.jpg is never written, so this URI cannot be read.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(screen.getCacheDir(), "gone.jpg"))));
        AppDriver.run();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        AppDriver.sendPolicy("set_lockdown_policy", "GALLERYPOLICY", "false");
        screen = Robolectric.buildActivity(ExternalGalleryActivity.class, wrapped).setup().get();
        // With the policy off, the same screen shows the disabled message instead.
        assertEquals(screen.getString(R.string.gallery_disabled_message), Screens.text(screen, R.id.ok_cancel_message));
        screen.findViewById(R.id.ok_cancel_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
