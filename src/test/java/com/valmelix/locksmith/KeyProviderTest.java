package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static com.valmelix.locksmith.AppDriver.appPolicy;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.AUTH_POLICY;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.SCREEN_CAPTURE_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.valmelix.mdm.appconfig.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Wrapped apps ask content://com.valmelix.key/ for the container key, as LockSmithWrapper.queryKey does. */
@RunWith(RobolectricTestRunner.class)
public class KeyProviderTest {

    private static final String DOCS = "valmelix.com.example.docs";

    /** The row {key, error, allow_screenshots} that the app gets for the path. */
    static String[] queryKey(String caller, String path, String... args) {
        // The path goes after the authority's slash, so "" queries the root and "cached/" or
        // "nohb/" select sub-paths.
        Uri uri = Uri.parse("content://com.valmelix.key/" + path);
        // AppDriver.as makes the query come from the caller package, and the args array is passed
        // in the projection slot.
        Cursor c = AppDriver.as(caller, uri).query(uri, args, null, null, null);
        // Only the first row is read, so a cursor with no rows would make the getString calls
        // fail.
        c.moveToFirst();
        String[] row = { c.getString(0), c.getString(1), c.getString(2) };
        c.close();
        // Runs after the cursor is closed so that work the query posted, such as the toast checked
        // after the DOCS query, has happened before the caller asserts.
        AppDriver.run();
        return row;
    }

    @Test
    public void handsTheKeyToAuthorizedAppsWhileUnlocked() {
        // The start runs first, so the provider and services exist before any package is
        // installed.
        AppDriver.run();
        AppDriver.install(MAIL);
        AppDriver.install(DOCS);
        // The same projection is reused for every MAIL query below.
        String[] mail = { "9200", MAIL, "1.0", "1" };
        // Before any key is stored, the row has no key, no error and "false".
        assertEquals(Arrays.asList(null, null, "false"), Arrays.asList(queryKey(MAIL, "", mail)));

        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        String encoded = Base64.encodeToString(key, Base64.NO_WRAP);
        // The key is 32 bytes, each set to 7; encoded is their Base64 form with no line breaks,
        // which is what column 0 returns.
        PasswordKeyManager.storeKeyInProvider(key);
        AppDriver.sendAppPolicies(appPolicy(MAIL, "m1", AUTH_POLICY, "policyType", "AUTHORIZED"),
                appPolicy(MAIL, "m2", SCREEN_CAPTURE_POLICY, "policyType", "ALLOW_ALL"),
                appPolicy(DOCS, "d1", AUTH_POLICY, "policyType", "BLOCKED", "authMessage", "Docs is blocked here"));
        // With MAIL AUTHORIZED and its screen capture policy ALLOW_ALL, the row carries the key
        // and "true".
        assertEquals(Arrays.asList(encoded, null, "true"), Arrays.asList(queryKey(MAIL, "", mail)));
        // DOCS is BLOCKED, so the row has no key, the authMessage as its error and "false".
        assertEquals(Arrays.asList(null, "Docs is blocked here", "false"), Arrays.asList(queryKey(DOCS, "nohb/", "9200", DOCS, "1.0", "1")));
        assertEquals("Docs is blocked here", ShadowToast.getTextOfLatestToast());

        // delete locks: no key, but the cached key stays for cached/ until a delete on cached/ clears it
        AppDriver.app().getContentResolver().delete(LockSmithKeyProvider.keyUri, null, null);
        assertNull(queryKey(MAIL, "", mail)[0]);
        assertEquals(encoded, queryKey(MAIL, "cached/", mail)[0]);
        ContentValues[] apps = { new ContentValues(), new ContentValues() };
        apps[0].put("packageName", MAIL);
        apps[1].put("packageName", DOCS);
        // Two rows are sent and the call reports 1, yet the application table then holds both
        // rows, as the next check shows.
        assertEquals(1, AppDriver.app().getContentResolver().bulkInsert(Uri.parse("content://com.valmelix.key/applist"), apps));
        Cursor stored = DatabaseHelper.INSTANCE.getWritableDatabase2(AppDriver.app()).query("application", null, null, null, null, null, null);
        assertEquals(2, stored.getCount());
        stored.close();
        // Only a delete on cachedKeyUri clears the copy served on cached/.
        AppDriver.app().getContentResolver().delete(LockSmithKeyProvider.cachedKeyUri, null, null);
        assertNull(queryKey(MAIL, "cached/", mail)[0]);

        // update saves a key again and unlocks
        ContentValues values = new ContentValues();
        values.put("key", encoded);
        // The key column takes the Base64 string; the update reports one row, and the root path
        // serves the key again.
        assertEquals(1, AppDriver.app().getContentResolver().update(LockSmithKeyProvider.keyUri, values, null, null));
        assertEquals(encoded, queryKey(MAIL, "", mail)[0]);
    }
}
