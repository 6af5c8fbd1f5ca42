/*
 * Runs the unlock screen under a policy allowing six failed attempts. Five wrong passwords bring
 * up the blocked title and a back-off message, which a new prompt also shows; the main looper is
 * then advanced past a minute. The sixth wrong password ends the screen with the access-blocked
 * toast and leaves no password key. The last prompt then finds the container partially configured,
 * and its action button cancels it.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 2's failure rules (PasswordPolicy back-off and blocking) and job 8's partially configured container. */
@RunWith(RobolectricTestRunner.class)
public class UnlockLockoutTest {

    @Test
    public void fifthFailureBacksOffSixthBlocksThenTheContainerIsBlocked() throws Exception {
        // Policy settings go in as name and value pairs, each name followed by its value.
        AppDriver.sendPolicy("set_password_policy", "MAXPASSWORDFAILEDATTEMPTS", 6, "MAXPASSWORDFAILEDATTEMPTSACTIONTYPE", 0);
        PasswordKeyManager.createPassword(AppDriver.app(), "Orchid-2024".toCharArray(), 1, true);
        PasswordKeyManager.logout(true);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        EnterPasswordActivity screen = Screens.prompt(app);
        // Attempts wrong0 to wrong4 are five failures, one short of the limit of six.
        for (int i = 0; i < 5; i++) {
            Screens.type(screen, R.id.mi_zone_current_password, "wrong" + i);
        }
        assertEquals(app.getString(R.string.mi_zone_incorrect_passcode), Screens.text(screen, R.id.mi_zone_access_blocked_title));
        assertTrue(Screens.text(screen, R.id.mi_zone_access_blocked_msg_view).startsWith("Too many incorrect attempts"));
        // The lockout holds for a new start too, and ends after a minute.
        screen = Screens.prompt(app);
        assertTrue(Screens.text(screen, R.id.mi_zone_access_blocked_msg_view).startsWith("Too many incorrect attempts"));
        // Advancing the main looper by 61 seconds lets the one-minute back-off run out, so the
        // next entry is taken as a sixth attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        Screens.type(screen, R.id.mi_zone_current_password, "wrong5");
        assertEquals(app.getString(R.string.mi_zone_access_blocked_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // With the key gone, the prompt that follows finds the container partially configured.
        assertFalse(PasswordKeyManager.hasPasswordKey());

        screen = Screens.prompt(app);
        assertTrue(PasswordKeyManager.isPartiallyConfigured());
        screen.findViewById(R.id.mi_zone_action_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
