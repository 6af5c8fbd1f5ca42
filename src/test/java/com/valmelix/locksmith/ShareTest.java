/*
 * Tests SelectShareActivity on wrapped shares of camera photos. captured drives
 * ExternalCameraActivity to store a photo at a path the wrapped app sees and returns its file URI,
 * and read reads a URI through the content resolver. With one matching target the screen starts it
 * at once with a readable plain copy. With two targets, its list gives the platform app copies and
 * the wrapped app the original URIs.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.valmelix.transformer.wrapper.FPFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Job 5: a wrapped share of camera captures gives platform apps decrypted copies and trusted wrapped apps the original. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** A photo that a wrapped app captured through LockSmith's camera screen into its jail, at the path it sees. */
    private static Uri captured(String path, String content) throws Exception {
        // FPFile maps the path the app sees to a real file, whose parent folders are created
        // before the capture writes there.
        new FPFile(path).getFile().getParentFile().mkdirs();
        Uri output = Uri.parse("file://" + path);
        // The camera screen gets an IMAGE_CAPTURE intent whose output is the file URI; OK confirms
        // it and shoot delivers the bytes.
        Activity camera = Robolectric.buildActivity(ExternalCameraActivity.class, AppDriver.capture("IMAGE_CAPTURE", output)).setup().get();
        camera.findViewById(R.id.ok_cancel_ok).performClick();
        AppDriver.shoot(camera, content.getBytes());
        return output;
    }

    private static String read(Uri uri) throws Exception {
        try (InputStream in = AppDriver.app().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void platformAppsGetDecryptedCopiesWrappedAppsTheOriginal() throws Exception {
        AppDriver.createPassword();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A platform camera app for the capture to go to.
        AppDriver.install("com.camera", AppDriver.filter(MediaStore.ACTION_IMAGE_CAPTURE, null, null));
        // The lockdown policy sets CAMERAPOLICY to true before any capture.
        AppDriver.sendPolicy("set_lockdown_policy", "CAMERAPOLICY", "true");
        Uri beach = captured("/sdcard/Pictures/beach.jpg", "sand"), dune = captured("/sdcard/Pictures/dune.jpg", "wind");
        // The platform mail app handles SEND and SEND_MULTIPLE of images and is installed only
        // after the captures.
        ComponentName mail = AppDriver.install("com.mail", AppDriver.filter(Intent.ACTION_SEND, "image/*", null),
                AppDriver.filter(Intent.ACTION_SEND_MULTIPLE, "image/*", null));
        Intent send = new Intent("valmelix.android.intent.action.SEND").setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, beach);
        // The wrapped SEND resolves to LockSmith's share screen.
        assertEquals(SelectShareActivity.class.getName(),
                AppDriver.app().getPackageManager().resolveActivity(send, 0).activityInfo.name);

        // One target: started at once, with a readable plain copy.
        Intent started = shadowOf(Robolectric.buildActivity(SelectShareActivity.class, send).setup().get()).getNextStartedActivity();
        assertEquals(mail, started.getComponent());
        assertEquals(Intent.ACTION_SEND, started.getAction());
        Uri copy = started.getParcelableExtra(Intent.EXTRA_STREAM);
        // The copy is under LockSmith's authority with a read grant, so mail can open it, and it
        // holds the plain "sand".
        assertEquals("com.valmelix.locksmith", copy.getAuthority());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("sand", read(copy));

        // Several targets: the list, with copies for the platform app and the original for the wrapped one.
        String wrappedAction = "valmelix.android.intent.action.SEND_MULTIPLE";
        ComponentName wrappedMail = AppDriver.install("valmelix.com.mail", AppDriver.filter(wrappedAction, "image/*", null));
        Intent multiple = new Intent(wrappedAction).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(beach, dune)));
        SelectShareActivity chooser = Robolectric.buildActivity(SelectShareActivity.class, multiple).setup().get();
        assertEquals(2, chooser.adapter.getCount());
        // The order of the two rows is not relied on, so each row is matched by its component.
        for (int i = 0; i < 2; i++) {
            Intent target = chooser.adapter.intentForPosition(i);
            ArrayList<Uri> streams = target.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (mail.equals(target.getComponent())) {
                assertEquals(Intent.ACTION_SEND_MULTIPLE, target.getAction());
                // The copies keep the order of the shared URIs.
                assertEquals("sand", read(streams.get(0)));
                assertEquals("wind", read(streams.get(1)));
            } else {
                assertEquals(wrappedMail, target.getComponent());
                assertEquals(wrappedAction, target.getAction());
                // The wrapped app gets the same file URIs that were shared.
                assertEquals(Arrays.asList(beach, dune), streams);
            }
        }
    }
}
