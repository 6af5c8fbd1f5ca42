/*
 * Walks the change-password screen opened as if by the MDM client. The current-password step
 * counts failures and locks for a minute after the fifth. The new-password step rejects a password
 * matching the history and a pair that is too short, and an accepted pair finishes with RESULT_OK
 * and replaces the old password. Finally, with the password no longer required, a fresh screen
 * hides the current-password field and shows the not-required text.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.userinterface.ChangePasswordActivity1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 3: the MDM client starts the change-password screen for result. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Test
    public void currentThenNewAgainstPolicyAndHistoryRewrapsTheKey() throws Exception {
        // AsyncTasks run inline on the calling thread, so the key work started by each typed
        // password has finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppDriver.ownKeyProviderCalls();
        PasswordKeyManager.createPassword(AppDriver.app(), "Willow-71".toCharArray(), 1, true);
        ChangePasswordActivity1 screen = Screens.open(ChangePasswordActivity1.class, new Intent(), MdmClient.PACKAGE).get();
        // An empty entry is not counted as a failed attempt, so the counter stays at 0.
        Screens.type(screen, R.id.mi_zone_current_password, "");
        assertEquals(0, PasswordPrefs.getFailedAttempts());
        Screens.type(screen, R.id.mi_zone_current_password, "Willow-72");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mi_zone_password_error).getVisibility());
        assertEquals(1, PasswordPrefs.getFailedAttempts());
        // The fifth failure backs off for a minute; the screen then comes back with its watcher and eye button.
        for (int i = 0; i < 4; i++) {
            Screens.type(screen, R.id.mi_zone_current_password, "Willow-72");
        }
        // After 1 + 4 = 5 wrong entries the title switches to the incorrect-passcode message and
        // further entries are held back.
        assertEquals(screen.getString(R.string.mi_zone_incorrect_passcode), Screens.text(screen, R.id.mi_zone_access_blocked_title));
        // Sixty-one seconds of looper time passes the one-minute back-off, so the right password
        // is accepted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Screens.type(screen, R.id.mi_zone_current_password, "Willow-71");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mi_zone_change_password_new_prompt).getVisibility());

        // The current password is in the history; "ab" is too short for the policy.
        Screens.type(screen, R.id.mi_zone_new_password, "willow-71");
        assertEquals(screen.getString(R.string.password_history_prompt), Screens.text(screen, R.id.mi_zone_change_password_spec));
        screen.findViewById(R.id.mi_zone_change_show_password_eye).performClick();
        assertEquals("shown", screen.findViewById(R.id.mi_zone_change_show_password_eye).getContentDescription());
        Screens.type(screen, R.id.mi_zone_confirm_password, "willow-71");
        Screens.type(screen, R.id.mi_zone_new_password, "ab");
        Screens.type(screen, R.id.mi_zone_confirm_password, "ab");
        // Neither the history match nor the too-short pair finishes the screen; only a valid
        // matching pair does.
        assertFalse(screen.isFinishing());

        Screens.type(screen, R.id.mi_zone_new_password, "Cedar-88");
        Screens.type(screen, R.id.mi_zone_confirm_password, "Cedar-88");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(R.string.password_change_success_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(PasswordKeyManager.checkPassword("Cedar-88".toCharArray()));
        // Only the new password checks out afterwards, so the old one was replaced rather than
        // kept beside it.
        assertFalse(PasswordKeyManager.checkPassword("Willow-71".toCharArray()));

        // A screen opened under this policy leaves out the current-password step entirely.
        AppDriver.sendPolicy("set_password_policy", "PASSWORDREQUIRED", false);
        screen = Screens.open(ChangePasswordActivity1.class, new Intent(), MdmClient.PACKAGE).get();
        assertEquals(screen.getString(R.string.password_not_required), Screens.text(screen, R.id.mi_zone_change_password_spec));
        assertEquals(View.GONE, screen.findViewById(R.id.mi_zone_current_password).getVisibility());
    }
}
