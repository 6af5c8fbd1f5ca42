package com.valmelix.locksmith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.valmelix.locksmith.util.Util;
import com.valmelix.transformer.wrapper.FPFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/** Job 6: a wrapped crop hands the platform crop app a plain image and encrypts its output over the caller's. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {

    @Test
    public void cropAppGetsThePlainImageAndItsOutputIsEncryptedOverTheCallersOutput() throws Exception {
        AppDriver.createPassword();
        FPFile face = new FPFile("/sdcard/Pictures/face.jpg");
        AppDriver.encrypt(face.getFile(), face.getVirtualPath(), "whole face".getBytes());
        // The old output is longer than the new one, so an exact match on "chin" shows the new
        // output replaces it rather than overwriting its start.
        File output = AppDriver.encrypt(new FPFile("/sdcard/Pictures/face-crop.jpg").getFile(), null, "old crop, longer than the new".getBytes());
        // The crop intent carries a content Uri without a type; a device resolves the type through the provider,
        // Robolectric matches the type as given, so the crop app here takes content Uris.
        AppDriver.install("com.cropper", AppDriver.filter("com.android.camera.action.CROP", null, "content"));
        // The "valmelix."-prefixed action is what a wrapped app sends, and it must resolve to
        // SelectCropActivity, not to the crop app.
        Intent crop = new Intent("valmelix.com.android.camera.action.CROP")
                .setDataAndType(Uri.parse("file:///sdcard/Pictures/face.jpg"), "image/*")
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        assertEquals(SelectCropActivity.class.getName(),
                AppDriver.app().getPackageManager().resolveActivity(crop, 0).activityInfo.name);

        Activity screen = Robolectric.buildActivity(SelectCropActivity.class, crop).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.cropper", started.intent.getComponent().getPackageName());
        // Reading through the content Uri handed to the crop app yields the plain bytes, not the
        // encrypted file.
        try (InputStream in = screen.getContentResolver().openInputStream(started.intent.getData())) {
            assertEquals("whole face", new String(in.readAllBytes()));
        }
        // The crop app writes its output through the content Uri it may write and returns that Uri.
        crop(screen, started, "chin");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The caller gets back its own file Uri, not the content Uri the crop app wrote to.
        assertEquals(Uri.fromFile(output), shadowOf(screen).getResultIntent().getData());
        assertArrayEquals("chin".getBytes(), AppDriver.decrypt(Uri.fromFile(output)));
        // The intermediate "extra_output" file in the tmp folder is gone once its bytes are
        // encrypted over the caller's output.
        assertFalse(new File(Util.tmpDir, "extra_output").exists());

        // An output named as the wrapped app sees it is written in its container.
        Uri seen = Uri.parse("file:///sdcard/Pictures/face-crop2.jpg");
        // putExtra replaces EXTRA_OUTPUT on the same intent, so only the output differs from the
        // first crop.
        screen = Robolectric.buildActivity(SelectCropActivity.class, crop.putExtra(MediaStore.EXTRA_OUTPUT, seen)).setup().get();
        crop(screen, shadowOf(screen).getNextStartedActivityForResult(), "nose");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals("nose".getBytes(), AppDriver.decrypt(seen));
    }

    /**
     * Acts as the crop app: checks the output Uri it was given, writes the bytes there and returns
     * that Uri.
     */
    private static void crop(Activity screen, ShadowActivity.IntentForResult started, String output) throws Exception {
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.valmelix.locksmith", out.getAuthority());
        // The output Uri is also in the ClipData, because the write grant covers the Uris in the
        // intent's data and ClipData.
        assertEquals(out, started.intent.getClipData().getItemAt(0).getUri());
        assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        try (OutputStream os = screen.getContentResolver().openOutputStream(out)) {
            os.write(output.getBytes());
        }
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(out));
    }
}
