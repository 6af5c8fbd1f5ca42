/*
 * Sets up a device with a fingerprint sensor, one enrolled finger and a secure keyguard, plus a
 * policy with CUR_AUTH_MECHANISM set to 1. The toggle screen asks for the current password, and
 * its enable dialog then stores YES under fingerprint_setup_user_option. After logout, a
 * successful fingerprint read on the unlock prompt unlocks the key holder. A second pass through
 * the toggle, with two taps on the disable dialog, stores NO.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.fingerprint.userinterface.ToggleFingerprintAuthActivity;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 4 (fingerprint login on and off) and job 2's fingerprint login, on a device with a sensor and an enrolled finger. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    @Test
    public void toggleAsksThePasswordThenTheChoiceUnlocksByFingerprint() throws Exception {
        Context context = AppDriver.app();
        // The fingerprint feature, detected hardware, one enrolled fingerprint and a secure lock
        // screen are all in place before any screen opens.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        AppDriver.sendPolicy("set_password_policy", "CUR_AUTH_MECHANISM", 1);
        PasswordKeyManager.createPassword(context, "Fern-5150".toCharArray(), 1, true);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();

        ToggleFingerprintAuthActivity toggle = Screens.open(ToggleFingerprintAuthActivity.class, null, app.getPackageName()).get();
        // An empty entry neither counts as a failed attempt nor finishes the toggle screen.
        Screens.type(toggle, R.id.mi_zone_current_password, "");
        assertEquals(0, PasswordPrefs.getFailedAttempts());
        assertFalse(toggle.isFinishing());
        Screens.type(toggle, R.id.mi_zone_current_password, "Fern-5150");
        // The enable dialog is found by its fragment tag, and its second button is the one that
        // turns fingerprint login on.
        Screens.tap(toggle, "enable_fingerprint_auth_dialog", R.id.second_dialog_button);
        assertEquals("YES", prefs());
        assertEquals(context.getString(R.string.fingerprint_login_enabled), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(toggle).getResultCode());

        PasswordKeyManager.logout(true);
        EnterPasswordActivity unlock = Screens.prompt(app);
        sensor.authenticationSucceeds();
        // Two seconds of looper time let the success callback reach the unlock screen before its
        // result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, shadowOf(unlock).getResultCode());
        assertTrue(GlobalKeyHolder.INSTANCE.isUnlocked());

        toggle = Screens.open(ToggleFingerprintAuthActivity.class, null, app.getPackageName()).get();
        Screens.type(toggle, R.id.mi_zone_current_password, "Fern-5150");
        Screens.tap(toggle, "disable_fingerprint_auth_dialog", R.id.second_dialog_button);
        // Disabling takes two taps on the second button of the same tagged dialog, where enabling
        // took one.
        Screens.tap(toggle, "disable_fingerprint_auth_dialog", R.id.second_dialog_button);
        assertEquals("NO", prefs());
        assertEquals(context.getString(R.string.fingerprint_login_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(toggle).getResultCode());
    }

    /**
     * Reads the stored choice from the fingerprint_sp preferences, giving null while nothing has
     * been stored.
     */
    private static String prefs() {
        return AppDriver.app().getSharedPreferences("fingerprint_sp", 0).getString("fingerprint_setup_user_option", null);
    }
}
