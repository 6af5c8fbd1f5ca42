/*
 * Tests the screen the MDM client uses to send its log files. send opens SendLogsActivity as the
 * client with one log URI, finds the target of the given package in the chooser dialog and clicks
 * it. A platform mail app gets the original URI in the screen's result. A wrapped mail app is
 * started for result with an encrypted copy in a temporary folder, which is gone once the screen
 * is destroyed.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elrero.MdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** Job 8: the MDM client's log files go as they are to a platform app, encrypted to a wrapped one. */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {

    /**
     * The wrapped app registers this action in place of the platform SEND_MULTIPLE.
     */
    private static final String WRAPPED_SEND = "valmelix.android.intent.action.SEND_MULTIPLE";

    /** Starts the screen for the MDM client and picks the target of package pkg from its list. */
    private static ActivityController<SendLogsActivity> send(Uri log, String pkg) {
        Intent intent = new Intent().setClassName(AppDriver.app(), SendLogsActivity.class.getName()).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Collections.singletonList(log)));
        // Screens.open sets MdmClient.PACKAGE as the calling package and activity, so the screen
        // sees the client as its caller.
        ActivityController<SendLogsActivity> controller = Screens.open(SendLogsActivity.class, intent, MdmClient.PACKAGE);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser list's adapter gives the target intent for each row.
        ResolveListAdapter adapter = (ResolveListAdapter) list.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.intentForPosition(i).getComponent().getPackageName().equals(pkg)) {
                shadowOf(list).clickOnItem(i);
                // Idling the main looper lets the work the click posted finish before the
                // controller is returned.
                shadowOf(Looper.getMainLooper()).idle();
                return controller;
            }
        }
        // Reached only when no row's component belongs to pkg.
        throw new AssertionError(pkg + " not offered");
    }

    @Test
    public void platformTargetGetsTheLogsAsTheyAreWrappedTargetEncryptedCopies() throws Exception {
        AppDriver.createPassword();
        // AsyncTask work runs inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ComponentName mail = AppDriver.install("com.mail", AppDriver.filter(Intent.ACTION_SEND_MULTIPLE, "text/*", null));
        ComponentName wrapped = AppDriver.install("valmelix.com.mail", AppDriver.filter(WRAPPED_SEND, "text/*", null));
        File file = new File(AppDriver.app().getCacheDir(), "client.log");
        Files.write(file.toPath(), "log lines".getBytes());
        Uri log = Uri.fromFile(file);

        // A client from version 301 on copies the logs itself for a platform app.
        SendLogsActivity screen = send(log, "com.mail").get();
        // For the platform target the screen finishes with result code 1235, the chosen component
        // and the log list unchanged.
        assertEquals(1235, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(mail, result.getComponent());
        assertEquals(Collections.singletonList(log), result.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        ActivityController<SendLogsActivity> controller = send(log, wrapped.getPackageName());
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The wrapped target is started for result with the wrapped action.
        assertEquals(wrapped, started.intent.getComponent());
        assertEquals(WRAPPED_SEND, started.intent.getAction());
        ArrayList<Uri> copies = started.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The copy sits in tmp_logs._ac on the emulated sdcard, is served under LockSmith's
        // authority, and both file and folder carry ._ac.
        assertEquals("content://com.valmelix.locksmith/sdcard/tmp_logs._ac/client.log._ac", copies.get(0).toString());
        // Decrypting the copy gives back the original bytes.
        assertArrayEquals("log lines".getBytes(), AppDriver.decrypt(copies.get(0)));
        // The wrapped app's RESULT_OK is passed on as the screen's own result.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        controller.pause().stop().destroy();
        // Destroying the screen removes the temporary folder of copies.
        assertFalse(new File(EmulatedSdcardProvider.getEmulatedSdcardPath(AppDriver.app()), "tmp_logs._ac").exists());
    }
}
