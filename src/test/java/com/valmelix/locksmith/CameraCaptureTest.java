/*
 * Drives ExternalCameraActivity through wrapped capture requests against an installed fake camera,
 * and checks that each captured item ends up encrypted in the output the caller named. Covers four
 * output cases: a file named as stored in the jail, a file named as the app sees it, a content Uri
 * of the emulated sdcard provider, and no output at all, where the camera returns its own item.
 * The confirmation prompt and its "don't show again" box are remembered across screens, and a
 * camera policy of false later denies the capture.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;

import com.valmelix.transformer.wrapper.FPFile;
import com.valmelix.transformer.wrapper.SecureFileIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/** Job 1: a wrapped capture goes through the platform camera and comes back encrypted into the caller's output. */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    @Test
    public void captureIsEncryptedIntoTheCallersOutputOnceConfirmedAndDeniedByPolicy() throws Exception {
        AppDriver.createPassword();
        // Runs AsyncTask work inline on the test thread, so results can be asserted right after
        // the call that triggers them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The fake camera answers both capture actions with no type or scheme, so any capture
        // intent matches it.
        AppDriver.install("com.camera", AppDriver.filter(MediaStore.ACTION_IMAGE_CAPTURE, null, null),
                AppDriver.filter(MediaStore.ACTION_VIDEO_CAPTURE, null, null));
        AppDriver.sendPolicy("set_lockdown_policy", "CAMERAPOLICY", "true");
        // A wrapped app names its output in its jail, as stored there or as it sees it.
        Uri video = Uri.fromFile(new FPFile("/sdcard/DCIM/clip.mp4").getFile()), photo = Uri.parse("file:///sdcard/DCIM/photo.jpg");
        // Creates the jail directory for the stored-form video output.
        new File(video.getPath()).getParentFile().mkdirs();
        Intent wrapped = AppDriver.capture("VIDEO_CAPTURE", video);
        assertEquals(ExternalCameraActivity.class.getName(),
                AppDriver.app().getPackageManager().resolveActivity(wrapped, 0).activityInfo.name);

        // Asked first; "don't show again" is remembered.
        Activity screen = Robolectric.buildActivity(ExternalCameraActivity.class, wrapped).setup().get();
        // The first video capture shows the video prompt rather than starting the camera.
        assertEquals(screen.getString(R.string.external_video_message), Screens.text(screen, R.id.ok_cancel_message));
        ((CheckBox) screen.findViewById(R.id.extimage_check)).setChecked(true);
        screen.findViewById(R.id.ok_cancel_ok).performClick();
        AppDriver.shoot(screen, "moving pictures".getBytes());
        assertArrayEquals("moving pictures".getBytes(), AppDriver.decrypt(video));
        // The temporary "image.mp4" in the app's DCIM files directory must be gone once the result
        // is encrypted.
        assertFalse(new File(screen.getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.mp4").exists());

        screen = Robolectric.buildActivity(ExternalCameraActivity.class, AppDriver.capture("IMAGE_CAPTURE", photo)).setup().get();
        AppDriver.shoot(screen, "a photo".getBytes());
        assertArrayEquals("a photo".getBytes(), AppDriver.decrypt(photo));

        // Into a content output without the output id: named from the output descriptor's real path.
        File board = new File(EmulatedSdcardProvider.getEmulatedSdcardPath(screen), "DCIM/board.jpg");
        board.getParentFile().mkdirs();
        screen = Robolectric.buildActivity(ExternalCameraActivity.class, AppDriver.capture("IMAGE_CAPTURE",
                Uri.parse("content://com.valmelix.locksmith.sdcard/fakeroot/sdcard/DCIM/board.jpg"))).setup().get();
        AppDriver.shoot(screen, "a board".getBytes());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Reads the file back directly, keyed by the content Uri's path, because the output id is
        // absent and the name comes from the descriptor's real path.
        try (FileChannel channel = new RandomAccessFile(board, "r").getChannel();
             SecureFileIO in = new SecureFileIO(channel, "/fakeroot/sdcard/DCIM/board.jpg", true)) {
            byte[] block = new byte[4096];
            // One readBlock of up to 4096 bytes covers the 7-byte payload; its return value is the
            // count of bytes written into block.
            read.write(block, 0, in.readBlock(0, block));
        }
        assertArrayEquals("a board".getBytes(), read.toByteArray());
        // A camera that returns its picture inline and writes no output: the result goes through, no temp copy stays.
        screen = Robolectric.buildActivity(ExternalCameraActivity.class, AppDriver.capture("IMAGE_CAPTURE",
                Uri.parse("content://com.valmelix.locksmith.sdcard/fakeroot/sdcard/DCIM/board.jpg"))).setup().get();
        // Replies to the camera start with only an inline bitmap in the "data" extra and no file
        // written to the output.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent("inline-data").putExtra("data", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        AppDriver.run();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // An empty external cache directory shows no temporary copy was left behind.
        assertEquals(0, screen.getExternalCacheDir().list().length);

        // Without an output the camera returns its own item (a FileProvider serves it here): it comes back
        // encrypted and the camera's copy is deleted.
        File own = new File(screen.getExternalFilesDir(Environment.DIRECTORY_DCIM), "IMG_1.jpg");
        Files.write(own.toPath(), "own item".getBytes());
        // No EXTRA_OUTPUT here, so the camera's own item is what comes back.
        screen = Robolectric.buildActivity(ExternalCameraActivity.class, new Intent("valmelix.android.media.action.IMAGE_CAPTURE")).setup().get();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(screen, "com.valmelix.locksmith.external_media", own)));
        AppDriver.run();
        // The returned Uri points at a tmp entry named after the camera's file with a "._ac"
        // suffix.
        assertEquals("content://com.valmelix.locksmith/tmp/IMG_1.jpg._ac", shadowOf(screen).getResultIntent().getDataString());
        assertArrayEquals("own item".getBytes(), AppDriver.decrypt(shadowOf(screen).getResultIntent().getData()));
        assertFalse(own.exists());

        // Camera policy off: access denied, cancelled.
        AppDriver.sendPolicy("set_lockdown_policy", "CAMERAPOLICY", "false");
        screen = Robolectric.buildActivity(ExternalCameraActivity.class, AppDriver.capture("IMAGE_CAPTURE", photo)).setup().get();
        assertEquals(screen.getString(R.string.camera_disabled_message), Screens.text(screen, R.id.ok_cancel_message));
        // With the camera policy off, no camera is started.
        assertTrue(shadowOf(screen).getNextStartedActivityForResult() == null);
        screen.findViewById(R.id.ok_cancel_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
