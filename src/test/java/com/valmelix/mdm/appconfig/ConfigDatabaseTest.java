/*
 * Exercises DatabaseHelper across a loss of the key and a schema upgrade. The first half stores a
 * policy, a session row and a derived credential, then drops the key through logout and
 * GlobalKeyHolder.clearKey. It checks that the writes tried return false and the badge read
 * returns 0, then closes the helper and logs in again to read all three back. The second half
 * resets the database and writes an appconfig.db with version 8 tables and rows by hand. The next
 * load upgrades it, and the test checks the pending actions, the certificate and password lookups,
 * the credential order and that licenseKeyTable is gone.
 */
package com.valmelix.mdm.appconfig;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.APP_CONFIG_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.login.password.PasswordHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the config database keeps its rows across a reopen with the same key, and upgrades an older version. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDatabaseTest {

    @Test
    public void survivesAReopenAndUpgradesAVersion8Database() throws Exception {
        Context app = AppDriver.app();
        DatabaseHelper db = DatabaseHelper.INSTANCE;
        AppDriver.createPassword();
        AppDriver.sendAppPolicies(AppDriver.appPolicy(MAIL, "m1", APP_CONFIG_POLICY, "server", "mail.example.com"));
        ContentValues session = new ContentValues();
        session.put("packageName", MAIL);
        session.put("sessionDurationSecs", 30);
        db.write(app, session);
        ContentValues credential = new ContentValues();
        credential.put("sign_certificate", "MIIsign");
        credential.put("certificate_password", "secret".getBytes());
        credential.put("expiration_time", System.currentTimeMillis() + 86400000L);
        db.insertDerivedCredential(app, credential);

        // The policy is loaded while the key is still cached, so save below gets a complete
        // AppConfig to try to write.
        AppConfig stored = ConfigKit.stored(MAIL, APP_CONFIG_POLICY);

        // A new process: the key is gone and the file is opened again after the log-in.
        PasswordKeyManager.logout(true);
        // Both the password key and the cached key are removed, so the helper has neither while
        // the writes below run.
        GlobalKeyHolder.INSTANCE.clearKey();
        // Without the key nothing is written or read.
        assertFalse(db.save(app, stored));
        // Even empty arrays give false, so the missing key is detected before any rows are looked
        // at.
        assertFalse(db.bulkInsert(app, new ContentValues[0]));
        assertFalse(db.bulkUpdate(app, new ContentValues[0], null));
        assertFalse(db.updateBadgeCount(app, MAIL, "Main", 3));
        // With no key, the badge count reads as 0 rather than failing.
        assertEquals(0, db.getBadgeCount(app, MAIL, "Main"));
        // Closing the open helper makes the first access after logIn reopen the file with the key,
        // as a new process would.
        DatabaseHelper.ConfigDbHelper.getInstance(app, null).close();
        AppDriver.logIn();
        assertEquals("mail.example.com", ConfigKit.stored(MAIL, APP_CONFIG_POLICY).getConfig().getString("server"));
        assertEquals(30, db.loadSessions(app).get(0).getSessionDurationSecs());
        // The credential was inserted with only sign_certificate, so the signing lookup finds it
        // and the authentication lookup gives null.
        assertEquals("MIIsign", db.findActiveCertificate(app, "DerivedCredentialSigning").first);
        assertNull(db.findActiveCertificate(app, "DerivedCredentialAuthentication"));
        // The password set by createPassword is found in the reopened history, so using it again
        // is a conflict.
        assertTrue(PasswordHistory.INSTANCE.hasHistoryConflict(app, AppDriver.PASSWORD.toCharArray(), null));

        // A version 8 file: policies without state, credentials without credential_bytes, the license table.
        db.resetDatabase(app);
        // The tables are created with the plain SQLite API after resetDatabase, in the version 8
        // layout described above.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("appconfig.db"), null);
        old.execSQL("create table application ( _id integer primary key autoincrement, packageName text)");
        old.execSQL("create table policies ( _id integer primary key autoincrement, packageName text, uuid text, typeId integer, config blob, status int, errorString text)");
        old.execSQL("create table sessions ( _id integer primary key autoincrement, packageName text, sessionDurationSecs integer, sessionStartTimeStr text, timezoneOffsetMins integer, httpTrafficBytes integer, reported integer)");
        old.execSQL("create table licenseKeyTable ( _id integer primary key autoincrement, packageName text, licenseKey text, validatedWithServer int)");
        old.execSQL("create table badgeCountTable ( _id integer primary key autoincrement, packageName text, launcherClassName text, badgeCount integer)");
        old.execSQL("create table derivedCredentialsTable ( _id integer primary key autoincrement, name text, credential_id text, serial_number text, activation_time long, certificate_password text, expiration_time long, auth_certificate text, sign_certificate text, encrypt_certificate text)");
        // Both rows have status 2. The MAIL row has a config blob built by appPolicy and the NOTES
        // row has none. After the upgrade they are expected to come out as PENDING_ENABLE and
        // PENDING_DISABLE.
        old.execSQL("insert into policies (packageName, uuid, typeId, config, status) values (?, 'u8', 105, ?, 2)",
                new Object[] { MAIL, AppDriver.appPolicy(MAIL, "u8", APP_CONFIG_POLICY, "server", "old.example.com").getAsByteArray("config") });
        old.execSQL("insert into policies (packageName, uuid, typeId, status) values ('valmelix.com.example.notes', 'n8', 105, 2)");
        // Row c puts MIIold-encrypt in sign_certificate and MIIold-sign in encrypt_certificate.
        // The test expects the DerivedCredentialSigning lookup to give MIIold-sign with password
        // pw8.
        old.execSQL("insert into derivedCredentialsTable (name, activation_time, certificate_password, expiration_time, sign_certificate, encrypt_certificate) values ('c', 1000, 'pw8', ?, 'MIIold-encrypt', 'MIIold-sign')",
                new Object[] { System.currentTimeMillis() + 86400000L });
        // Row d has no certificate_password and the later activation_time, 2000. It is expected to
        // come first from getDerivedCredentials, and its authentication lookup has a null
        // password.
        old.execSQL("insert into derivedCredentialsTable (name, activation_time, expiration_time, auth_certificate) values ('d', 2000, ?, 'MIIold-auth')",
                new Object[] { System.currentTimeMillis() + 86400000L });
        // setVersion writes SQLite's user_version, which the helper's next open compares with its
        // own version to run the upgrade from 8.
        old.setVersion(8);
        old.close();

        AppConfig upgraded = ConfigKit.stored(MAIL, APP_CONFIG_POLICY);
        assertEquals(AppConfig.PendingAction.PENDING_ENABLE, upgraded.getPendingAction());
        assertEquals("old.example.com", upgraded.getConfig().getString("server"));
        assertEquals(AppConfig.PendingAction.PENDING_DISABLE, ConfigKit.stored("valmelix.com.example.notes", APP_CONFIG_POLICY).getPendingAction());
        assertEquals("MIIold-sign", db.findActiveCertificate(app, "DerivedCredentialSigning").first);
        assertEquals("pw8", new String(db.findActiveCertificate(app, "DerivedCredentialSigning").second));
        assertNull(db.findActiveCertificate(app, "DerivedCredentialAuthentication").second);
        Cursor credentials = db.getDerivedCredentials(app);
        credentials.moveToFirst();
        assertEquals(2000, credentials.getLong(credentials.getColumnIndex("activation_time")));
        credentials.close();
        // sqlite_master lists every table, so zero rows named licenseKeyTable means the upgrade
        // dropped that table.
        Cursor tables = db.getWritableDatabase2(app).query("sqlite_master", null, "name = ?", new String[] { "licenseKeyTable" }, null, null, null);
        assertEquals(0, tables.getCount());
        tables.close();
    }
}
