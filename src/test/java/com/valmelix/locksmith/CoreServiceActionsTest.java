package com.valmelix.locksmith;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elrero.MdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CoreService's actions as the system and the app send them, with no passcode required (the generated password). */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceActionsTest {

    @Test
    public void handlesClockPolicyLoginAndBoot() {
        AppDriver.run();
        Context app = AppDriver.app();
        SharedPreferences sp = app.getSharedPreferences("service_config", 0);
        // After 8 failed contacts with the MDM client the clock changes: the first failure is put 2 min back.
        sp.edit().putInt("retry_cnt", 8).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppDriver.run();
        // time_last_toast ends up 60000 ms (1 min) after time_first_fail.
        assertEquals(60000L, sp.getLong("time_last_toast", 0) - sp.getLong("time_first_fail", 0));

        // The launcher is tapped (no password yet); the policy enables it and the external camera, gallery and player.
        Robolectric.buildActivity(Launcher.class).setup();
        AppDriver.sendPolicy("set_password_policy", "PASSWORDREQUIRED", "false");
        for (Class<?> screen : new Class<?>[] { Launcher.class, ExternalCameraActivity.class, ExternalGalleryActivity.class,
                ExternalMediaPlayerActivity.class }) {
            // The same policy turns on the launcher and the three external media screens.
            assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, screen)));
        }

        // The launcher logs in with the generated password and opens the MI zone: the login clears the retries and
        // saves the Divide check.
        Robolectric.buildActivity(Launcher.class).setup();
        // The login finishes in background work, so it is run before checking the unlock.
        AppDriver.run();
        assertTrue(GlobalKeyHolder.INSTANCE.isUnlocked());
        assertEquals(MdmClient.MAIN_ACTIVITY, shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());
        // The -1 default shows that retry_cnt was written as 0, not just removed.
        assertEquals(0, sp.getInt("retry_cnt", -1));
        assertTrue(LocksmithPreferences.hasDivideUpgradeFlag(app));
        assertEquals("LockSmith is running", AppDriver.notificationText(1));

        // After a restart the boot logs in again by itself.
        PasswordKeyManager.logout(true);
        AppDriver.run();
        assertFalse(GlobalKeyHolder.INSTANCE.isUnlocked());
        // With the generated password, the boot broadcast logs in without any input.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.run();
        assertTrue(GlobalKeyHolder.INSTANCE.isUnlocked());
    }
}
