/*
 * Checks, through Robolectric, that the MI_AC_DISABLE_ANALYTICS app-config setting switches
 * Crashlytics collection and Mixpanel event tracking on and off. Each step pushes a pair of
 * policies through AppDriver.sendAppPolicies. It then reads back the Crashlytics flag and, through
 * tracked, the events the Mixpanel client has queued in its local SQLite database. Each push also
 * carries a TLS-fallback setting for MAIL under its own uuid, and the count of feature events for
 * that setting shows whether a change was tracked.
 */
package com.valmelix.mdm.appconfig;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static com.valmelix.locksmith.AppDriver.appPolicy;
import static com.valmelix.locksmith.AppDriver.sendAppPolicies;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.APP_CONFIG_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valmelix.locksmith.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 6: the analytics setting turns Mixpanel and Crashlytics on and off; events are tracked only while on. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The events the real Mixpanel client has queued for its server (its "mixpanel" database), by name. */
    private static List<JSONObject> tracked(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // The database is opened read-only, so reading the queue cannot change what Mixpanel later
        // sends.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppDriver.app().getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Each row's data column holds one event as JSON text, with an event name and a properties
        // object. The test's get(0) and get(1) rely on this plain scan returning rows in insertion
        // order.
        Cursor cursor = db.rawQuery("select data from events", null);
        while (cursor.moveToNext()) {
            JSONObject event = new JSONObject(cursor.getString(0));
            // Events with another name are skipped, and only the properties object of a match is
            // kept, so callers read keys such as wrapped_apps or package directly.
            if (name.equals(event.getString("event"))) {
                found.add(event.getJSONObject("properties"));
            }
        }
        // Both are closed on every call, so the next call reopens the file and sees events queued
        // since.
        cursor.close();
        db.close();
        return found;
    }

    /**
     * Sends one batch of two policies: the TLS-fallback setting for MAIL under tlsUuid, and the
     * analytics switch for LockSmith's own package. The switch's uuid is built from its value
     * ("own-false" or "own-true"), so it changes only when the switch flips and stays equal on a
     * repeated push.
     */
    private static void pushSettings(String tlsUuid, String tls, String analyticsDisabled) {
        sendAppPolicies(appPolicy(MAIL, tlsUuid, APP_CONFIG_POLICY, "MI_AC_ENABLE_TLS_FALLBACK", tls),
                appPolicy(AppDriver.app().getPackageName(), "own-" + analyticsDisabled, APP_CONFIG_POLICY, "MI_AC_DISABLE_ANALYTICS", analyticsDisabled));
    }

    @Test
    public void tracksInstalledAppsAndSettingChangesOnlyWhileAnalyticsIsOn() throws Exception {
        String feature = "Feature-MI_AC_ENABLE_TLS_FALLBACK Turned-On";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        AppDriver.install(MAIL, launcher);
        AppDriver.createPassword();
        // The first update after an install only ends the incubation; the next one (no change) turns analytics on.
        pushSettings("t1", "true", "false");
        pushSettings("t1", "true", "false");
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        // MAIL was installed above with a launcher filter and must appear in the wrapped_apps
        // array of the first install/update event.
        assertTrue(tracked("Locksmith Installed/Updated").get(0).getJSONArray("wrapped_apps").toString().contains(MAIL));
        // Two pushes carried TLS fallback true under uuid t1, yet exactly one feature event is
        // expected.
        assertEquals(1, tracked(feature).size());

        // Under t2 analytics is switched off; the feature count must stay at 1 while it is off.
        pushSettings("t2", "false", "true");
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals(1, tracked(feature).size());

        // Under t3 both are switched back on in one batch. A second feature event, with package
        // MAIL, is expected, so tracking resumes in the same batch that re-enables analytics.
        pushSettings("t3", "true", "false");
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals(2, tracked(feature).size());
        assertEquals(MAIL, tracked(feature).get(1).getString("package"));
    }
}
