/*
 * With the password not required and the requested permissions granted up front, the create screen
 * finishes at once with RESULT_OK and shows no create-success toast. It stores a generated
 * password that getAndroidIdPassword's value checks against. Once the policy requires a password,
 * the unlock prompt starts the change screen for result with ChangeGeneratedPassword set. That
 * screen opens on the new-password step, and a matching pair replaces the generated password.
 * Handing RESULT_OK back to the prompt makes it finish with result code 1.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.password.userinterface.ChangePasswordActivity1;
import com.valmelix.locksmith.login.password.userinterface.CreatePasswordActivity;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 and 3 with a policy that requires no password: the create screen stores a generated password; once a
 * password is required, unlocking replaces it through the change screen, which skips the current-password step.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneratedPasswordTest {

    @Test
    public void noPasswordPolicyStoresTheGeneratedOneThenItIsChangedWithoutTheCurrentStep() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppDriver.ownKeyProviderCalls();
        AppDriver.sendPolicy("set_password_policy", "PASSWORDREQUIRED", false);
        // The four permissions are granted before the screen opens, so no permission request is
        // expected on the way to the result.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        CreatePasswordActivity create = Screens.open(CreatePasswordActivity.class, new Intent(), MdmClient.PACKAGE).get();
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The generated password is stored without the success toast that a typed password brings.
        assertNotEquals(create.getString(R.string.mi_zone_password_create_success_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(PasswordKeyManager.hasPasswordRandom());
        assertTrue(PasswordKeyManager.checkPassword(PasswordKeyManager.getAndroidIdPassword()));

        AppDriver.sendPolicy("set_password_policy", "PASSWORDREQUIRED", true);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        EnterPasswordActivity unlock = Screens.prompt(app);
        ShadowActivity.IntentForResult change = shadowOf(unlock).getNextStartedActivityForResult();
        // Here the prompt does not ask for a password; it first starts the change screen for
        // result, flagged with ChangeGeneratedPassword.
        assertTrue(change.intent.getBooleanExtra("ChangeGeneratedPassword", false));

        ChangePasswordActivity1 screen = Screens.open(ChangePasswordActivity1.class, change.intent, app.getPackageName()).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mi_zone_change_password_new_prompt).getVisibility());
        Screens.type(screen, R.id.mi_zone_new_password, "Maple-4455");
        Screens.type(screen, R.id.mi_zone_confirm_password, "Maple-4455");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // hasPasswordRandom turning false shows the generated password is gone rather than kept
        // beside the new one.
        assertFalse(PasswordKeyManager.hasPasswordRandom());
        assertTrue(PasswordKeyManager.checkPassword("Maple-4455".toCharArray()));
        // The change screen's result is handed back to the prompt by hand, since the two screens
        // were driven separately.
        shadowOf(unlock).receiveResult(change.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(unlock).getResultCode());
    }
}
