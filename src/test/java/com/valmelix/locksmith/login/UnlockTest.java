/*
 * Walks one Activity through the unlock screen opened by Screens.prompt, in stages that share one
 * app state. With no password, the screen returns result code 2 and a no-password message, which
 * LockSmithWrapper.handleActivityResult turns into starting the MDM client's main activity. After
 * a password is created, a wrong entry shows the error and counts one failure, and the right one
 * unlocks the key holder and resets the count. Finally the screen's menu opens the change-password
 * and login-options screens for a result.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.fingerprint.userinterface.ToggleFingerprintAuthActivity;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.userinterface.ChangePasswordActivity1;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: LockSmithWrapper.promptPassword opens the unlock screen for request 65281. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    @Test
    public void noPasswordHandsOffRightPasswordUnlocksWrongOneCountsMenuOpensTheOtherScreens() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        EnterPasswordActivity screen = Screens.prompt(app);
        // The no-password message travels as the result intent's data string, not as an extra.
        Intent data = shadowOf(screen).getResultIntent();
        assertEquals(2, shadowOf(screen).getResultCode());
        assertEquals(app.getString(R.string.locksmith_no_password), data.getDataString());
        // handleActivityResult returns true for request code 65281 with result 2. The start it
        // causes is recorded on the application, not on the calling Activity.
        assertTrue(LockSmithWrapper.handleActivityResult(app, 65281, 2, data));
        assertEquals(MdmClient.MAIN_ACTIVITY, shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());

        PasswordKeyManager.createPassword(AppDriver.app(), "Orchid-2024".toCharArray(), 1, true);
        PasswordKeyManager.logout(true);
        screen = Screens.prompt(app);
        // Orchid-2023 differs from the stored password in one digit, so it is a wrong password.
        Screens.type(screen, R.id.mi_zone_current_password, "Orchid-2023");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mi_zone_password_error).getVisibility());
        assertEquals(1, PasswordPrefs.getFailedAttempts());
        // The screen stays open after a wrong entry, so the right password is typed into the same
        // screen.
        assertFalse(screen.isFinishing());
        Screens.type(screen, R.id.mi_zone_current_password, "Orchid-2024");
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertTrue(GlobalKeyHolder.INSTANCE.isUnlocked());
        assertEquals(0, PasswordPrefs.getFailedAttempts());

        PasswordKeyManager.logout(true);
        screen = Screens.prompt(app);
        // Robolectric records each intent started for a result instead of launching it, so both
        // menu items can be checked on the same screen.
        shadowOf(screen).clickMenuItem(R.id.menu_change_passcode);
        assertEquals(ChangePasswordActivity1.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.menu_login_options);
        assertEquals(ToggleFingerprintAuthActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
