/*
 * Sets a five-minute inactivity timeout and lock-on-device-lock before the password exists. It
 * then checks the logout alarm and what that alarm and a screen-off broadcast do to
 * GlobalKeyHolder: the key is locked but kept in memory.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** With a user password: the policy's inactivity timeout locks the key, and so does the screen going off. */
@RunWith(RobolectricTestRunner.class)
public class InactivityTimeoutTest {

    @Test
    public void locksAfterTheTimeoutAndOnScreenOff() throws Exception {
        AppDriver.run();
        Context app = AppDriver.app();
        Robolectric.buildActivity(Launcher.class).setup();
        AppDriver.sendPolicy("set_password_policy", "INACTIVITYTIMEOUTMINS", "5", "LOCK_CONTAINER_ON_DEVICELOCK", "true");
        // Robolectric's clock moves only when advanced, so this matches the login time, and the
        // alarm is due 5 × 60000 = 300000 ms later.
        long loginAt = SystemClock.elapsedRealtime();
        AppDriver.createPassword();
        ScheduledAlarm alarm = AppDriver.alarm("valmelix.alarm.log_out");
        assertEquals(loginAt + 5 * 60000, alarm.getTriggerAtMs());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // Advancing the clock does not fire the alarm, so its PendingIntent is sent directly.
        alarm.operation.send();
        AppDriver.run();
        assertFalse(GlobalKeyHolder.INSTANCE.isUnlocked());
        assertTrue(GlobalKeyHolder.INSTANCE.hasKey());

        // Logged in again, the screen goes off: the lock-on-device-lock policy logs out.
        assertTrue(AppDriver.logIn());
        assertTrue(GlobalKeyHolder.INSTANCE.isUnlocked());
        // Only the screen-off broadcast happens between this login and the check, so it alone ends
        // the session.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppDriver.run();
        assertFalse(GlobalKeyHolder.INSTANCE.isUnlocked());
    }
}
