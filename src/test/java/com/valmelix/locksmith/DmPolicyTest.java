/*
 * Sends the MDM client's policy commands in one sequence, where each step starts from the state
 * the previous one left. A lockdown policy is stored, and its day count becomes a wipe timeout in
 * ms while the key leaves RAM. After a fresh login, an optional-password policy keeps the key in
 * RAM, stores the inactivity timeout and schedules an alarm. A password-required policy then takes
 * the key out of RAM. The required-version and logging commands follow, each checked through
 * preferences, a started activity or a broadcast.
 */
package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

import com.elrero.MdmClient;
import com.valmelix.locksmith.login.password.PasswordPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MDM client sets the policies: password, lockdown, required version and logging. */
@RunWith(RobolectricTestRunner.class)
public class DmPolicyTest {

    /**
     * Reads query_key_in_ram as the current caller; Boolean.parseBoolean also turns a null answer
     * into false.
     */
    private static boolean keyInRam() {
        return Boolean.parseBoolean(value("query_key_in_ram"));
    }

    @Test
    public void policiesTakeEffect() throws Exception {
        Context app = AppDriver.app();
        AppDriver.createPassword();
        AppDriver.as(MdmClient.PACKAGE, Uri.parse(AppDriver.DM));

        // A forgotten passcode no longer meets the policy: the session listener locks on the next policy.
        assertEquals("true", value("unlock", value("query_vspkey"), "true"));
        String lockdown = AppDriver.policy("OUTOFCONTACTWIPETIMEOUT", "2");
        assertEquals("true", value("set_lockdown_policy", lockdown));
        assertEquals(lockdown, LocksmithPreferences.getLockdownPolicy(app));
        // The value "2" is days: 2 × 86400000 = 172800000 ms.
        assertEquals(2 * 86400000L, PasswordKeyManager.getSetupHelper(app).getOutOfContactWipeTimeoutMs());
        assertFalse(keyInRam());

        // The user logs in again; a policy without a password keeps the session and sets its timeout (an empty MAXAGE
        // is passed over).
        AppDriver.logIn();
        String optional = AppDriver.policy("PASSWORDREQUIRED", "false", "MAXAGE", "", "INACTIVITYTIMEOUTMINS", "5");
        assertEquals("true", value("set_password_policy", optional));
        AppDriver.run();
        assertEquals(optional, LocksmithPreferences.getAppconnectPolicy(app));
        // 5 minutes become 5 × 60000 = 300000 ms, kept as a string.
        assertEquals("300000", PasswordPrefs.getInactivityTimeout());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next alarm is due 300000 ms after now on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 300000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ExternalCameraActivity.class)));
        assertTrue(keyInRam());

        // A policy that requires a password logs out.
        assertEquals("true", value("set_password_policy", AppDriver.policy("PASSWORDREQUIRED", "true")));
        assertFalse(keyInRam());

        // A required version above this one shuts the app down.
        assertEquals("true", value("required_version", "1"));
        // getNextStartedActivity removes what it returns, so version 1 starts nothing and the
        // following check sees only what version 2 starts.
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
        assertEquals("true", value("required_version", "2"));
        // An intent with the home category takes the user out of the app.
        assertTrue(shadowOf(AppDriver.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        assertEquals("true", value("set_config_logging", "true"));
        assertTrue(LocksmithPreferences.isConfigLogging(app));
        assertEquals("true", value("set_ac_debug_logging", "true"));
        assertTrue(LocksmithPreferences.isAcDebugLogging(app));
        // Clearing earlier broadcasts makes index 0 the one sent by the trace logging command.
        shadowOf(AppDriver.app()).clearBroadcastIntents();
        assertEquals("true", value("set_trace_logging", "true"));
        assertTrue(LocksmithPreferences.isTraceLogging(app));
        assertEquals("com.elrero.CONFIG_UPDATED", shadowOf(AppDriver.app()).getBroadcastIntents().get(0).getAction());
    }
}
