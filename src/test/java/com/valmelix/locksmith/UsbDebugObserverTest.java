package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.valmelix.mdm.appconfig.AppConfigService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Turning USB debugging on starts the log-in service. */
@RunWith(RobolectricTestRunner.class)
public class UsbDebugObserverTest {

    @Test
    public void adbSettingChangeStartsTheLogInService() {
        AppDriver.run();
        ContentResolver resolver = AppDriver.app().getContentResolver();
        // Android notifies the observers of the setting's URI (Settings.Secure.getUriFor gives the Global one).
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        // No looper idling here: the observer must start the service as soon as the setting
        // changes.
        Intent started = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals("valmelix.log_in", started.getAction());
        // Both the action and the service class must match.
        assertEquals(AppConfigService.class.getName(), started.getComponent().getClassName());
    }
}
