package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.elrero.MdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

/** The MDM client's check-in: queued until the first login, then checked in and rescheduled by the setup policy. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    /**
     * This same action is queued before login, re-sent after it, and fired by the alarm.
     */
    private static final String CHECKIN = "valmelix.appconnect_checkin";

    @Test
    public void queuesUntilLoginThenChecksInAtThePolicyInterval() throws Exception {
        AppDriver.run();
        SharedPreferences sp = AppDriver.app().getSharedPreferences("service_config", 0);
        AppDriver.app().sendBroadcast(new Intent(CHECKIN));
        AppDriver.run();
        // Before the first login the check-in is not handled. It is stored under "queued_intents"
        // in service_config.
        assertEquals(CHECKIN, sp.getString("queued_intents", null));

        // The login sends the queue on; with no interval in the setup policy nothing checks in or is scheduled.
        shadowOf(AppDriver.app()).clearBroadcastIntents();
        AppDriver.createPassword();
        // Moves the main looper one second ahead so delayed work after the login runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppDriver.run();
        assertNull(sp.getString("queued_intents", null));
        assertTrue(shadowOf(AppDriver.app()).getBroadcastIntents().stream().anyMatch(i -> CHECKIN.equals(i.getAction())));
        // The re-sent check-in does not reach the MDM client while the setup policy has no
        // interval.
        assertEquals(0, MdmClient.checkins);
        assertNull(AppDriver.alarm(CHECKIN));

        // With a 30 min interval a check-in reaches the MDM client and the next one is set; the alarm checks in again.
        Robolectric.buildActivity(Launcher.class).setup();
        AppDriver.sendPolicy("set_password_policy", "AUTHINTERVAL", "30");
        AppDriver.app().sendBroadcast(new Intent(CHECKIN));
        AppDriver.run();
        assertEquals(1, MdmClient.checkins);
        ScheduledAlarm next = AppDriver.alarm(CHECKIN);
        // 30 × 60000 = 1,800,000 ms from now on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60000, next.getTriggerAtMs());
        // Firing the alarm's PendingIntent counts as a second check-in.
        next.operation.send();
        AppDriver.run();
        assertEquals(2, MdmClient.checkins);
    }
}
