package com.valmelix.mdm.appconfig;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.PasswordKeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: an app's session info is stored for the MDM client; logging in broadcasts the configs again. */
@RunWith(RobolectricTestRunner.class)
public class SessionInfoTest {

    @Test
    public void storesSessionsAndRebroadcastsConfigsAtLogIn() throws Exception {
        AppDriver.createPassword();
        ContentValues session = new ContentValues();
        session.put("packageName", MAIL);
        session.put("sessionDurationSecs", 120);
        session.put("sessionStartTimeStr", "2024-05-01T09:00:00");
        session.put("timezoneOffsetMins", 60);
        session.put("httpTrafficBytes", 2048);
        AppDriver.app().getContentResolver().insert(Uri.parse("content://com.valmelix.mdm.appanalytics"), session);
        // AppDriver.run is called before the read, so the read follows any work the insert queued.
        AppDriver.run();

        Cursor cursor = AppDriver.fromMdmClient("app_sessions_info");
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals(MAIL, cursor.getString(0));
        assertEquals(120, cursor.getInt(1));
        assertEquals(2048, cursor.getInt(4));

        PasswordKeyManager.logout(true);
        AppDriver.run();
        // Broadcasts are cleared after the logout, so the check below sees only what logIn sends.
        shadowOf(AppDriver.app()).clearBroadcastIntents();
        AppDriver.logIn();
        assertFalse(ConfigKit.broadcasts("com.elrero.CONFIG_UPDATED").isEmpty());
    }
}
