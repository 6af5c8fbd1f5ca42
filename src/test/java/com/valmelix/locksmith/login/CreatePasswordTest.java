/*
 * Drives the create-password flow opened as if by the MDM client, under a policy that enforces a
 * minimum passcode strength of 41. The permission step comes first: its message dialog is
 * confirmed, an empty result shows the turn-on option, and a granted result with a pause and
 * resume leads to the password form. The form rejects a mismatched pair and a weak pair without
 * creating a key. A strong matching pair finishes with RESULT_OK, stores a password that checks
 * out and leaves the key holder unlocked.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.setup.CreatePassword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 1: the MDM client starts the create-password screen for result. */
@RunWith(RobolectricTestRunner.class)
public class CreatePasswordTest {

    @Test
    public void permissionStepThenPasswordChecksCreatesTheKeyAndLogsIn() throws Exception {
        // AsyncTasks run inline, so the key creation has finished by the time the result and key
        // are checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppDriver.sendPolicy("set_password_policy", "ENFORCE_PASSCODE_STRENGTH", true, "MINIMUM_PASSCODE_STRENGTH", 41);
        ActivityController<CreatePassword> controller = Screens.open(CreatePassword.class, new Intent(), MdmClient.PACKAGE);
        CreatePassword activity = controller.get();

        // The permission step: its message dialog, then the system request; the request covers the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms of looper time the permission step's message is showing, as a child dialog
        // fragment tagged dialog inside the fragment held in fragment_container.
        Fragment permissions = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        DialogFragment message = (DialogFragment) permissions.getChildFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) message.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A cancelled request (empty results) is a refusal: the screen offers the settings.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_turn_on).getVisibility());
        // The shadow app and the result array must both report granted. A new int[n] is all zeros,
        // and 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(AppDriver.app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        controller.pause().resume();
        AppDriver.run();
        // Leaving the screen and coming back keeps what was typed.
        ((TextView) activity.findViewById(R.id.mi_zone_setup_password)).setText("Tulip");
        // The partial text is set straight on the view without Screens.type, so only the pause and
        // resume stand between it and the check that it was kept.
        controller.pause().resume();
        AppDriver.run();
        assertEquals("Tulip", Screens.text(activity, R.id.mi_zone_setup_password));

        Screens.type(activity, R.id.mi_zone_setup_password, "Tulip-Harbor-93!");
        Screens.type(activity, R.id.mi_zone_setup_confirm_password, "Tulip-Harbor-94!");
        // The two entries differ only in 93 against 94, which is enough to bring up the mismatch
        // message.
        assertEquals(activity.getString(R.string.mi_zone_password_mismatch), Screens.text(activity, R.id.mi_zone_setup_password_mismatch));
        Screens.type(activity, R.id.mi_zone_setup_password, "abcd1234");
        // abcd1234 is rated poor, and under the enforced strength policy the matching pair typed
        // next still creates no key and keeps the screen open.
        assertEquals(activity.getString(R.string.password_strength_poor), Screens.text(activity, R.id.mi_zone_new_password_strength_feedback));
        Screens.type(activity, R.id.mi_zone_setup_confirm_password, "abcd1234");
        assertFalse(PasswordKeyManager.hasPasswordKey());
        assertFalse(activity.isFinishing());

        Screens.type(activity, R.id.mi_zone_setup_password, "Tulip-Harbor-93!");
        Screens.type(activity, R.id.mi_zone_setup_confirm_password, "Tulip-Harbor-93!");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.mi_zone_password_create_success_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(PasswordKeyManager.hasPasswordKey());
        assertTrue(PasswordKeyManager.checkPassword("Tulip-Harbor-93!".toCharArray()));
        // Creating the password also logs in, leaving the global key holder unlocked.
        assertTrue(GlobalKeyHolder.INSTANCE.isUnlocked());
    }
}
