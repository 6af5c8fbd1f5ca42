/*
 * Tests notification 1 through a login cycle. shown checks that its text and small icon match the
 * given resources and returns it. tapOpensLauncher fires the content intent and expects the
 * Launcher next. The test creates a password, taps to log out, then logs out again while
 * forgetting the key, checking icon and text in each state.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login status notification with a user password: unlocked, locked with and without the key, and its taps. */
@RunWith(RobolectricTestRunner.class)
public class LoginNotificationTest {

    /**
     * Notification id 1 comes from the shadow manager, and its text comes from
     * AppDriver.notificationText.
     */
    private static Notification shown(int icon, int text) {
        Notification n = shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(AppDriver.app().getString(text), AppDriver.notificationText(1));
        assertEquals(icon, n.getSmallIcon().getResId());
        return n;
    }

    private static void tapOpensLauncher(Notification n) throws Exception {
        n.contentIntent.send();
        Intent started = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void showsTheStateAndTapsLogOutOrOpenTheLauncher() throws Exception {
        // Once the password is created, the container is unlocked, which the open-lock icon shows.
        AppDriver.createPassword();
        Notification unlocked = shown(R.drawable.openlock, R.string.notification_logout_message);

        // A tap runs LogOutService, which logs out.
        unlocked.contentIntent.send();
        // run lets the logout started by the tap finish before its effects are checked.
        AppDriver.run();
        assertFalse(GlobalKeyHolder.INSTANCE.isUnlocked());
        assertEquals(AppDriver.app().getString(R.string.logout_toast), ShadowToast.getTextOfLatestToast());
        // The logout also starts the home screen.
        assertTrue(shadowOf(AppDriver.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Locked with the key kept gives the lock icon and the yes-key text.
        tapOpensLauncher(shown(R.drawable.lock, R.string.notification_login_yeskey_message));

        // A logout that also forgets the key.
        PasswordKeyManager.doLogout(true, true);
        AppDriver.run();
        // Locked without the key gives the alert icon and the no-key text, and the tap still opens
        // the Launcher.
        tapOpensLauncher(shown(R.drawable.alert, R.string.notification_login_nokey_message));
    }
}
