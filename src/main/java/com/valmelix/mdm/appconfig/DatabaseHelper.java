/*
 * Keeps per-package policy configs, app usage sessions, launcher badge counts and derived
 * credential certificates in one SQLCipher-encrypted database named appconfig.db. Every operation
 * opens the database through getWritableDatabase2, which uses a Base64 form of the globally cached
 * key and returns null when no key is cached; callers then return a neutral value such as false,
 * null, 0 or -1. If the first open throws, openDatabase retries once through a helper built with a
 * hook that runs cipher migration. Policies are written by toContentValues and read back by
 * readPolicy, with enums stored as ordinals; bulkUpdate compares incoming values against loadAll
 * to decide which rows to update or insert. Sessions are written as unreported, marked reported by
 * loadSessions, and deleted by clear, so loadSessions must run before clear for rows to be
 * removed.
 */
package com.valmelix.mdm.appconfig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.widget.Toast;

import com.valmelix.locksmith.AppConfigStore;
import com.valmelix.locksmith.AppSessionStore;
import com.valmelix.locksmith.CertStore;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.LocksmithPreferences;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.secure.HexUtils;
import com.valmelix.logger.LogHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

public final class DatabaseHelper implements AppConfigStore, AppSessionStore, CertStore {

    /**
     * Single shared store. Its synchronized methods all lock this one object, so they serialize
     * with each other; updateBadgeCount, getBadgeCount, findActiveCertificate, fromContentValues
     * and resetDatabase take no lock.
     */
    public static final DatabaseHelper INSTANCE = new DatabaseHelper();

    private static final SQLiteDatabaseHook migrationHook = new SQLiteDatabaseHook() {
        @Override
        public void preKey(SQLiteDatabase database) {
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            LogHelper.warn(TAG, "doing cipher migration");
            database.rawExecSQL("PRAGMA cipher_migrate");
        }
    };

    private static final String TAG = "DatabaseHelper";

    private DatabaseHelper() {
    }

    /**
     * Owns the schema of appconfig.db at version 12. One instance is kept at a time, and it is
     * tied to the hook it was built with.
     */
    public static final class ConfigDbHelper extends SQLiteOpenHelper {
        private static ConfigDbHelper instance;

        /**
         * Remembers which hook the cached instance was built with, so getInstance can tell when a
         * caller asks for a different one.
         */
        private static SQLiteDatabaseHook hook;

        private ConfigDbHelper(Context context, SQLiteDatabaseHook migrationHook) {
            super(context, "appconfig.db", null, 12, migrationHook);
        }

        /**
         * A request with a different hook closes and rebuilds the helper. For example,
         * openDatabase first asks with null; if that open throws, it asks with migrationHook,
         * which differs, so the helper is rebuilt with the hook; the next plain call asks with
         * null again and rebuilds it without the hook.
         */
        public static synchronized ConfigDbHelper getInstance(Context context, SQLiteDatabaseHook migrationHook) {
            if (migrationHook != hook) {
                closeInstance();
            }
            // The helper keeps the application context rather than the caller's context.
            final Context appContext = context.getApplicationContext();
            if (instance == null) {
                instance = new ConfigDbHelper(appContext, migrationHook);
                hook = migrationHook;
            }
            return instance;
        }

        /**
         * A failing close is only logged. The finally block clears the field either way, so the
         * next getInstance always builds a fresh helper.
         */
        private static void closeInstance() {
            if (instance == null) return;
            try {
                instance.close();
            } catch (RuntimeException e) {
                LogHelper.errorWithCause(TAG, "can't close database", e);
            } finally {
                instance = null;
            }
        }

        /**
         * Builds the whole version-12 schema in one pass. The state column is added separately
         * because createPoliciesTable does not declare it, which keeps fresh and upgraded policy
         * tables the same. The license key table is not created, matching the upgrade that drops
         * it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table application ( _id integer primary key autoincrement, packageName text)");

            createPoliciesTable(db);

            addStateColumn(db);

            createSessionsTable(db);

            createBadgeCountTable(db);

            createDerivedCredentialsTable(db);
        }

        /**
         * Table and column names are joined straight into the SQL text; every caller here passes
         * fixed names.
         */
        private void addColumn(SQLiteDatabase db, String tableName, String columnName, String sqlDataType) {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + sqlDataType);
        }

        private void addCredentialBytesColumn(SQLiteDatabase db) {
            addColumn(db, "derivedCredentialsTable", "credential_bytes", "blob");
        }

        /**
         * The steps are cumulative and run in version order, so an old database passes every later
         * step. For example, oldVer 4 creates the license, badge and derived tables, migrates
         * policy states, skips the credential_bytes ALTER because 4 is not above 7, rebuilds
         * derived credentials, and finally drops the license table it created a few steps earlier.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            if (oldVer == 1) {
                db.execSQL("create table application ( _id integer primary key autoincrement, packageName text)");
            }

            if (oldVer <= 2) {
                db.execSQL("drop table configs");
                createPoliciesTable(db);
            }

            if (oldVer <= 3) {
                createSessionsTable(db);
            }

            if (oldVer <= 5) {
                createLicenseKeyTable(db);
            }

            if (oldVer <= 6) {
                createBadgeCountTable(db);
            }

            if (oldVer <= 7) {
                createDerivedCredentialsTable(db);
            }

            // Policy tables recreated at version 2 or below also lack the state column, so this
            // step covers them as well as versions 3 to 8.
            if (oldVer < 9) {
                migratePolicyStates(db);
            }

            // Tables created at version 7 or below already get credential_bytes from
            // createDerivedCredentialsTable, so only versions 8 and 9 need the ALTER.
            if (oldVer > 7 && oldVer < 10) {
                addCredentialBytesColumn(db);
            }

            if (oldVer < 11) {
                migrateDerivedCredentials(db);
            }

            // Version 12 drops the license key table
            if (oldVer < 12) {
                db.execSQL("drop table licenseKeyTable");
            }
        }

        /**
         * Fills the newly added state column. A row that has a config blob becomes PENDING_ENABLE,
         * and a row without one becomes PENDING_DISABLE, each stored as the enum ordinal. Rows are
         * updated one at a time by _id while the query cursor is walked.
         */
        private void migratePolicyStates(SQLiteDatabase db) {
            addStateColumn(db);

            Cursor result = db.query("policies", null, null, null, null, null, null);

            if (result != null) {
                boolean ok = result.moveToFirst();
                while (ok) {
                    long id = result.getLong(result.getColumnIndex("_id"));
                    byte[] config = result.getBlob(result.getColumnIndex("config"));

                    final ContentValues cv = new ContentValues();
                    if (config != null) {
                        cv.put("state", AppConfig.PendingAction.PENDING_ENABLE.ordinal());
                    } else {
                        cv.put("state", AppConfig.PendingAction.PENDING_DISABLE.ordinal());
                    }
                    db.update("policies", cv, "_id= ?", new String[]{"" + id});
                    ok = result.moveToNext();
                }
                result.close();
            }
        }

        /**
         * Public so onCreate and migratePolicyStates can share it. Running it on a table that
         * already has state makes the ALTER fail.
         */
        public void addStateColumn(SQLiteDatabase db) {
            addColumn(db, "policies", "state", "integer");
        }

        private void createPoliciesTable(SQLiteDatabase db) {
            db.execSQL("create table policies ( _id integer primary key autoincrement, packageName text, uuid text, typeId integer, config blob, status int, errorString text)");
        }

        private void createSessionsTable(SQLiteDatabase db) {
            db.execSQL("create table sessions ( _id integer primary key autoincrement, packageName text, sessionDurationSecs integer, sessionStartTimeStr text, timezoneOffsetMins integer, httpTrafficBytes integer, reported integer)");
        }

        private void createBadgeCountTable(SQLiteDatabase db) {
            db.execSQL("create table badgeCountTable ( _id integer primary key autoincrement, packageName text, launcherClassName text, badgeCount integer)");
        }

        private void createDerivedCredentialsTable(SQLiteDatabase db) {
            db.execSQL("create table derivedCredentialsTable ( _id integer primary key autoincrement, name text, credential_id text, serial_number text, activation_time long, certificate_password blob, expiration_time long, auth_certificate text, sign_certificate text, encrypt_certificate text, credential_bytes blob)");
        }

        private void createLicenseKeyTable(SQLiteDatabase db) {
            db.execSQL("create table licenseKeyTable ( _id integer primary key autoincrement, packageName text, licenseKey text, validatedWithServer int)");
        }

        /**
         * SQLite's ALTER TABLE cannot change a column's type, so the table is renamed, recreated
         * with certificate_password as a blob, and copied row by row. The _old table is dropped in
         * the finally block, and also when the query returns no cursor.
         */
        private void migrateDerivedCredentials(SQLiteDatabase db) {
            db.execSQL("alter table " + DATABASE_TABLE_DERIVED_CREDENTIALS + " rename to " + DATABASE_TABLE_DERIVED_CREDENTIALS + "_old");
            createDerivedCredentialsTable(db);

            Cursor oldDerivedCredentials = db.query(DATABASE_TABLE_DERIVED_CREDENTIALS + "_old", null, null, null, null, null, null);
            if (oldDerivedCredentials != null) {
                try {
                    if (oldDerivedCredentials.moveToFirst()) {
                        // One ContentValues object is reused for all rows and cleared after each
                        // insert.
                        final ContentValues cv = new ContentValues();
                        do {
                            cv.put("name", oldDerivedCredentials.getString(oldDerivedCredentials.getColumnIndex("name")));
                            cv.put("activation_time", oldDerivedCredentials.getLong(oldDerivedCredentials.getColumnIndex("activation_time")));
                            cv.put("expiration_time", oldDerivedCredentials.getLong(oldDerivedCredentials.getColumnIndex("expiration_time")));
                            cv.put("credential_id", oldDerivedCredentials.getString(oldDerivedCredentials.getColumnIndex("credential_id")));
                            // the old table stores certificate_password as a String; convert it to bytes
                            String certificatePasswordString = oldDerivedCredentials.getString(oldDerivedCredentials.getColumnIndex("certificate_password"));
                            // A null password in the old table stays null.
                            cv.put("certificate_password", certificatePasswordString == null ? null : HexUtils.encodeUtf8(certificatePasswordString.toCharArray()));
                            // TODO: wipe out the password - char array

                            cv.put("serial_number", oldDerivedCredentials.getString(oldDerivedCredentials.getColumnIndex("serial_number")));
                            cv.put("auth_certificate", oldDerivedCredentials.getString(oldDerivedCredentials.getColumnIndex("auth_certificate")));
                            // sign and encrypt certificates are swapped when copied
                            cv.put("encrypt_certificate", oldDerivedCredentials.getString(oldDerivedCredentials.getColumnIndex("sign_certificate")));
                            cv.put("sign_certificate", oldDerivedCredentials.getString(oldDerivedCredentials.getColumnIndex("encrypt_certificate")));

                            // credential_bytes exists in the old table either from its creation or
                            // from the version 8–9 ALTER, because this step only runs after those.
                            cv.put("credential_bytes", oldDerivedCredentials.getBlob(oldDerivedCredentials.getColumnIndex("credential_bytes")));
                            db.insert(DATABASE_TABLE_DERIVED_CREDENTIALS, null, cv);
                            cv.clear();
                        } while (oldDerivedCredentials.moveToNext());
                    }
                } finally {
                    db.execSQL("drop table " + DATABASE_TABLE_DERIVED_CREDENTIALS + "_old");
                    oldDerivedCredentials.close();
                }
            } else {
                db.execSQL("drop table " + DATABASE_TABLE_DERIVED_CREDENTIALS + "_old");
            }
        }
    }

    private static final String DATABASE_TABLE_APPS = "application";
    private static final String DATABASE_TABLE_POLICIES = "policies";
    private static final String DATABASE_TABLE_SESSIONS = "sessions";
    private static final String DATABASE_TABLE_BADGE_COUNT = "badgeCountTable";
    private static final String DATABASE_TABLE_DERIVED_CREDENTIALS = "derivedCredentialsTable";

    /**
     * These column names must match the CREATE statements in ConfigDbHelper; the queries below
     * look columns up by these strings.
     */
    private static final String KEY_ROWID = "_id";

    private static final String KEY_PKG_NAME = "packageName";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_STATE = "state";
    private static final String KEY_TYPE = "typeId";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ERROR = "errorString";

    // Fields for sessions table
    private static final String KEY_SESSION_DURATION_SECS = "sessionDurationSecs";
    private static final String KEY_SESSION_START_TIME_STR = "sessionStartTimeStr";
    private static final String KEY_TIMEZONE_OFFSET_MINS = "timezoneOffsetMins";
    private static final String KEY_HTTP_TRAFFIC_BYTES = "httpTrafficBytes";
    private static final String KEY_SESSION_REPORTED = "reported";

    // Fields for badgecount table
    private static final String KEY_LAUNCHER_CLASS_NAME = "launcherClassName";
    private static final String KEY_BADGE_COUNT = "badgeCount";

    /**
     * Reads the cursor's current row. State and status are stored as ordinals and mapped back
     * through values(), so reordering either enum's constants changes the meaning of existing
     * rows, and an ordinal past the end throws ArrayIndexOutOfBoundsException.
     */
    private AppConfig readPolicy(Cursor c) {

        final long id = c.getLong(c.getColumnIndex(KEY_ROWID));
        final String pkg = c.getString(c.getColumnIndex(KEY_PKG_NAME));
        final String uuid = c.getString(c.getColumnIndex(KEY_UUID));
        AppConfig.PendingAction state = AppConfig.PendingAction.values()[c.getInt(c.getColumnIndex(KEY_STATE))];
        int type = c.getInt(c.getColumnIndex(KEY_TYPE));
        byte[] config = c.getBlob(c.getColumnIndex(KEY_CONFIG));
        final AppConfig.ConfigStatus status = AppConfig.ConfigStatus.values()[c.getInt(c.getColumnIndex(KEY_STATUS))];
        String error = c.getString(c.getColumnIndex(KEY_ERROR));

        return new AppConfig(id, pkg, uuid, state, type, config, status, error);
    }

    /**
     * The reported flag is not read, so loaded items do not say whether they were reported before.
     */
    private AppConfigItem readSession(Cursor c) {

        final int id = c.getInt(c.getColumnIndex(KEY_ROWID));
        final String pkg = c.getString(c.getColumnIndex(KEY_PKG_NAME));
        final int dur = c.getInt(c.getColumnIndex(KEY_SESSION_DURATION_SECS));
        final String startTimeStr = c.getString(c.getColumnIndex(KEY_SESSION_START_TIME_STR));
        int offset = c.getInt(c.getColumnIndex(KEY_TIMEZONE_OFFSET_MINS));
        int traffic = c.getInt(c.getColumnIndex(KEY_HTTP_TRAFFIC_BYTES));

        return new AppConfigItem(id, pkg, dur, startTimeStr, offset, traffic);
    }

    /**
     * A null key, meaning nothing is cached, gives null with no open attempt. On SQLiteException
     * the open is retried once with the migration hook when allowMigration is true; an exception
     * from the retry propagates to the caller. Both public callers pass true.
     */
    private SQLiteDatabase openDatabase(Context context, String key, boolean allowMigration) {
        if (key == null) return null;
        try {
            return ConfigDbHelper.getInstance(context, null).getWritableDatabase(key);
        } catch (SQLiteException e) {
            if (!allowMigration) throw e;
            // retry with database cipher migration
            LogHelper.error(TAG, "can't open database - will try cipher migration");
            return ConfigDbHelper.getInstance(context, migrationHook).getWritableDatabase(key);
        }
    }

    /**
     * The entry point used by every store method. It yields null whenever no key is cached.
     */
    public SQLiteDatabase getWritableDatabase2(Context context) {
        return openDatabase(context, getDatabaseKey(), true);
    }

    /**
     * Encodes with the same NO_WRAP Base64 as getDatabaseKey, so the same key bytes give the same
     * passphrase as the cached-key path.
     */
    public SQLiteDatabase getKeyedDatabase(Context context, byte[] key) {
        return openDatabase(context, Base64.encodeToString(key, Base64.NO_WRAP), true);
    }

    public String getDatabaseKey() {
        final byte[] key = GlobalKeyHolder.INSTANCE.getCachedKey(false);
        if (key == null) return null;
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    /**
     * Reuses the caller's open database when one is given, so bulk operations open it only once.
     * The row is matched by the policy's id, and the result is true only when at least one row
     * changed.
     */
    private synchronized boolean updatePolicy(
            Context context, SQLiteDatabase database, AppConfig policy) {
        SQLiteDatabase db;

        db = database;
        if (db == null) {
            db = getWritableDatabase2(context);
        }
        if (db == null) return false;

        final ContentValues cv = toContentValues(policy);
        return db.update(DATABASE_TABLE_POLICIES,
                cv, KEY_ROWID + "= ?",
                new String[]{policy.getId() + ""}) > 0;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert. With id -1, toContentValues
     * leaves _id out so autoincrement picks one.
     */
    private synchronized long insertPolicy(Context context,
                                           SQLiteDatabase database, AppConfig policy) {
        SQLiteDatabase db;

        db = database;
        if (db == null) {
            db = getWritableDatabase2(context);
        }

        final ContentValues cv = toContentValues(policy);

        return db.insert(DATABASE_TABLE_POLICIES, KEY_CONFIG, cv);
    }


    private ContentValues toContentValues(AppConfig policy) {
        final ContentValues cv = new ContentValues();
        // An id of -1 marks a policy with no row yet, so the id is left out and the insert
        // gets a new autoincrement id.
        if (policy.getId() != -1)
            cv.put(KEY_ROWID, policy.getId());
        cv.put(KEY_PKG_NAME, policy.getPackageName());
        cv.put(KEY_UUID, policy.getUuid());
        // The state column holds the ordinal of getPendingAction, matching how readPolicy maps it back.
        cv.put(KEY_STATE, policy.getPendingAction().ordinal());
        cv.put(KEY_TYPE, policy.getTypeId());
        cv.put(KEY_CONFIG, policy.getConfigBytes());
        // The status is stored as an ordinal too; readPolicy maps it back with
        // ConfigStatus.values().
        cv.put(KEY_STATUS, policy.getStatus().ordinal());
        cv.put(KEY_ERROR, policy.getErrorString());
        return cv;
    }

    /**
     * Deletes by row id and returns the number of rows removed.
     */
    private synchronized long deletePolicy(Context context, SQLiteDatabase database, AppConfig config) {
        SQLiteDatabase db;

        db = database;
        if (db == null) {
            db = getWritableDatabase2(context);
        }

        return db.delete(DATABASE_TABLE_POLICIES, KEY_ROWID + "= ?",
                new String[]{"" + config.getId()});
    }

    @Override
    public synchronized void deleteDerivedCredentials(Context context, String whereClause, String[] whereArgs) {
        final SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return;

        db.delete(DATABASE_TABLE_DERIVED_CREDENTIALS, whereClause, whereArgs);
    }

    /**
     * Upsert keyed by package and launcher class. For example, the first call for a pair updates 0
     * rows and inserts one, returning true with its new row id; later calls update the existing
     * row. False only when there is no database or the insert returns -1.
     */
    public boolean updateBadgeCount(Context context, String packageName, String launcherClassName, int badgeCount) {
        SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return false;

        ContentValues cv = new ContentValues();
        cv.put(KEY_PKG_NAME, packageName);
        cv.put(KEY_LAUNCHER_CLASS_NAME, launcherClassName);
        cv.put(KEY_BADGE_COUNT, badgeCount);

        long rowsUpdated = db.update(DATABASE_TABLE_BADGE_COUNT, cv, KEY_PKG_NAME + "=? AND " + KEY_LAUNCHER_CLASS_NAME + "=?", new String[]{packageName, launcherClassName});
        if (rowsUpdated == 0) {
            rowsUpdated = db.insert(DATABASE_TABLE_BADGE_COUNT, null, cv);
        }
        return rowsUpdated != -1;
    }

    // reads certificates info sorted by activation time, most recently activated first
    @Override
    public synchronized Cursor getDerivedCredentials(Context context) {
        // The caller owns the returned cursor and must close it; null means no cached key.
        final SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return null;

        final String ACTIVATION_TIME_ORDER = "activation_time DESC";

        return db.query(DATABASE_TABLE_DERIVED_CREDENTIALS, null, null, null, null, null, ACTIVATION_TIME_ORDER);
    }

    // find an active encoded certificate and password of the given type
    // returns a Pair with String (encoded certificate) and byte[] (password)
    // or null if there is no active certificate of that type
    @Override
    public Pair<String, byte[]> findActiveCertificate(final android.content.Context context, String certificateType) {
        String certificate = "";
        byte[] password = null;

        Cursor credentials = getDerivedCredentials(context);
        try {
            if (credentials != null && credentials.moveToFirst()) {
                do {
                    long expirationTime = credentials.getLong(credentials.getColumnIndex("expiration_time"));
                    long activationTime = credentials.getLong(credentials.getColumnIndex("activation_time"));
                    // The current time is read again for each row, so a long scan compares later
                    // rows against a later time.
                    long now = System.currentTimeMillis();

                    if ((activationTime <= now) &&
                            (now <= expirationTime)) {
                        certificate = "";
                        switch (certificateType) {
                            case "DerivedCredentialEncryption":
                                certificate = credentials.getString(credentials.getColumnIndex("encrypt_certificate"));
                                break;
                            case "DerivedCredentialAuthentication":
                                certificate = credentials.getString(credentials.getColumnIndex("auth_certificate"));
                                break;
                            case "DerivedCredentialSigning":
                                certificate = credentials.getString(credentials.getColumnIndex("sign_certificate"));
                                break;
                            default:
                                LogHelper.error(TAG, "Unknown derived certificate type " + certificateType);
                        }
                        // A null or empty certificate column falls through to the next row.
                        if (certificate != null && !certificate.isEmpty()) {
                            String id = credentials.getString(credentials.getColumnIndex("credential_id"));
                            String name = credentials.getString(credentials.getColumnIndex("name"));
                            Date expirationDate = new Date(credentials.getLong(credentials.getColumnIndex("expiration_time")));
                            Date activationDate = new Date(credentials.getLong(credentials.getColumnIndex("activation_time")));
                            LogHelper.infoIfVerbose(TAG, "Active credential/certificate info: id =  " + id + "\n" +
                                    "\tname: " + name + "\n" +
                                    "\texpiration date: " + DateFormat.getDateInstance().format(expirationDate) + "\n" +
                                    "\tactivation date: " + DateFormat.getDateInstance().format(activationDate) + "\n" +
                                    "\tcertificate type: " + certificateType);

                            // The password blob may be null; the returned Pair then carries a null
                            // second value.
                            password = credentials.getBlob(credentials.getColumnIndex("certificate_password"));
                            return new Pair<String, byte[]>(certificate, password);
                        }
                    }
                } while (credentials.moveToNext());
            }
        } finally {
            // Runs on the early return as well, so the cursor is closed on every path.
            if (credentials != null) {
                credentials.close();
            }
        }
        return null;
    }

    @Override
    public synchronized long insertDerivedCredential(Context context, ContentValues cv) {
        // Returns -1 both when there is no database and when the insert fails.
        SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return -1;

        // mark current time as activation date
        cv.put("activation_time", System.currentTimeMillis());
        // The caller's ContentValues is changed in place, and any activation_time it held is
        // replaced with the current time.
        return db.insert(DATABASE_TABLE_DERIVED_CREDENTIALS, null, cv);
    }

    /*
        Stores a session record, marked as not yet reported.
     */
    @Override
    public synchronized void write(Context context, ContentValues sessionInfo) {
        // Without a database the session is silently dropped.
        SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return;

        ContentValues cv = new ContentValues();
        // The values are copied so the caller's object is not modified. A reported key supplied by
        // the caller is overridden with 0 on the next line.
        cv.putAll(sessionInfo);
        cv.put(KEY_SESSION_REPORTED, 0);
        db.insert(DATABASE_TABLE_SESSIONS, "sessionInfo", cv);
    }

    @Override
    public synchronized boolean exists(Context context, String key) {
        // The given key is used as the package name, paired with the screen-capture policy type
        // code.
        final AppConfig config = load(context,
                new NameCodePair(key, AppConfig.PolicyType.SCREEN_CAPTURE_POLICY.getCode()));
        if (config != null && config.getConfigBytes() != null) {
            try {
                // True only when the stored plist dictionary's policyType is ALLOW_ALL. A missing
                // policy or config, a parse failure, a non-dictionary root or a missing policyType
                // (whose toString throws) all end as false.
                final NSDictionary screenCapturePolicy = (NSDictionary) PropertyListParser.parse(config.getConfigBytes());
                final String policyType = screenCapturePolicy.get("policyType").toString();
                return "ALLOW_ALL".equals(policyType);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public synchronized String getValue(Context context, String key) {
        // Passes null as the default, so the result is null when access is allowed and a message
        // otherwise. The blocked-access string is the fallback message.
        return query(context, key, null, context.getString(R.string.ext_access_blocked));
    }

    /*
    Reads all sessions and marks them as reported.
     */
    @Override
    public synchronized ArrayList<AppConfigItem> loadSessions(Context context) {
        // Returns null, not an empty list, when no database is open, so callers can tell the two
        // cases apart.
        ArrayList<AppConfigItem> appSessions = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase2(context);

        if (db == null) {
            LogHelper.error(TAG, "readAllSessions ... null database");
            return null;
        }

        Cursor sessionCursor = db.query(DATABASE_TABLE_SESSIONS, null, null, null, null, null, null);

        if (sessionCursor != null) {
            LogHelper.error(TAG, "Number of app sessions: " + sessionCursor.getCount());
            // The cursor starts before the first row, so moveToNext alone walks every row; rows
            // already marked reported are included.
            while (sessionCursor.moveToNext()) {
                final AppConfigItem session = readSession(sessionCursor);
                appSessions.add(session);
            }
            sessionCursor.close();

            //mark session as reported
            final ContentValues cv = new ContentValues();
            cv.put(KEY_SESSION_REPORTED, 1);
            // Each read row is marked by id. Because write and clear lock the same object, no
            // session written through this store can slip in between the read and the marking.
            for (AppConfigItem appSession : appSessions) {
                db.update(DATABASE_TABLE_SESSIONS, cv, KEY_ROWID + " = ?",
                        new String[]{String.valueOf(appSession.getId())});
            }
        }
        return appSessions;
    }

    @Override
    public synchronized void clear(Context context) {
        // Rows never returned by loadSessions keep reported = 0 and survive this call.
        final SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return;

        //delete only those that have been reported
        int clearCount = db.delete(DATABASE_TABLE_SESSIONS, KEY_SESSION_REPORTED + " = ?",
                new String[]{"1"});
        LogHelper.discard(TAG, "Cleared app sessions: " + clearCount);
    }

    @Override
    public synchronized boolean save(Context context, AppConfig config) {
        // Only updates. A policy whose id is -1 matches no row, so save returns false and inserts
        // nothing.
        return updatePolicy(context, null, config);
    }

    @Override
    public synchronized boolean bulkInsert(Context context, ContentValues[] values) {
        // Makes the application table match the given package list. For example, with rows a(1)
        // and b(2) and values b and c: a is queued for deletion as "1, ", b is kept and dropped
        // from the insert list, c is inserted, and then _id in (1) is deleted. A second row with
        // the same package is deleted, because the first one already removed the name from the
        // list.
        final SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return false;
        Cursor cursor = db.query(DATABASE_TABLE_APPS, null, null, null, null, null, null);
        if (cursor != null) {
            final ArrayList<String> pkgsToInsert = new ArrayList<String>();
            String cleanup = "";
            for (ContentValues cv : values) {
                pkgsToInsert.add(cv.getAsString(KEY_PKG_NAME));
            }
            while (cursor.moveToNext()) {
                final String pkgName = cursor.getString(cursor.getColumnIndex(KEY_PKG_NAME));
                if (!pkgsToInsert.contains(pkgName)) {
                    cleanup += (cursor.getLong(cursor.getColumnIndex(KEY_ROWID)) + ", ");
                } else {
                    pkgsToInsert.remove(pkgName);
                }
            }
            cursor.close();

            for (String pkgName : pkgsToInsert) {
                final ContentValues cv = new ContentValues();
                cv.put(KEY_PKG_NAME, pkgName);
                db.insert(DATABASE_TABLE_APPS, KEY_PKG_NAME, cv);
            }

            // A non-empty list ends in ", ", which is trimmed off before it goes into the IN
            // clause.
            if (cleanup.length() > 2) {
                cleanup = cleanup.substring(0, cleanup.length() - 2);
                // the list holds only numeric row ids read from the database
                db.delete(DATABASE_TABLE_APPS, KEY_ROWID + " in (" + cleanup + ")", null);
            }
        }
        // True whenever a database was open, even if the query returned no cursor or an insert
        // failed.
        return true;
    }


    @Override
    public synchronized boolean bulkUpdate(Context context, ContentValues[] values, ConfigListener listener) {
        // A null from loadAll means there is no database, and the method returns false before any
        // work.
        final HashMap<NameCodePair, AppConfig> allPolicies = loadAll(context);
        if (allPolicies == null) return false;
        final HashMap<NameCodePair, AppConfig> newPolicies = new HashMap<NameCodePair, AppConfig>();

        boolean dirty = false;

        // Every value is parsed before any write, so a RuntimeException from fromContentValues
        // leaves the database unchanged. When two values share a key, the later one wins.
        for (ContentValues value : values) {

            AppConfig policy = fromContentValues(value);

            newPolicies.put(policy.getKey(), policy);
        }

        final SQLiteDatabase database = getWritableDatabase2(context);

        for (AppConfig policy : allPolicies.values()) {
            if (newPolicies.containsKey(policy.getKey())) {
                final AppConfig newPolicy = newPolicies.get(policy.getKey());
                // A stored policy is replaced when its UUID changed, when the new UUID is "0" or
                // empty (which forces an update), or when only one side has config bytes. The old
                // row id is copied onto the new policy so the update hits the same row.
                if (!newPolicy.getUuid().equals(policy.getUuid())
                        || newPolicy.getUuid().equals("0")
                        || newPolicy.getUuid().equals("")
                        || (newPolicy.getConfigBytes() == null) != (policy.getConfigBytes() == null)) {
                    LogHelper.discard(TAG, "Update config for " + newPolicy);
                    newPolicy.setId(policy.getId());
                    updatePolicy(context, database, newPolicy);
                    if (listener != null) listener.onConfigUpdated(policy, newPolicy);
                    dirty = true;
                }
            }
        }

        // Only keys absent from the database are inserted. Stored policies missing from values are
        // left as they are.
        for (AppConfig policy : newPolicies.values()) {
            if (!allPolicies.containsKey(policy.getKey())) {
                LogHelper.discard(TAG, "Add config for " + policy);
                insertPolicy(context, database, policy);
                if (listener != null) listener.onConfigAdded(policy);
                dirty = true;
            }
        }

        // True when any update or insert was attempted; it does not report whether the writes
        // succeeded.
        return dirty;
    }

    @Override
    public AppConfig fromContentValues(ContentValues value) {
        // Incoming state is an enum name parsed with valueOf, unlike the ordinal kept in the
        // database; an unknown name throws IllegalArgumentException.
        final String state = value.getAsString(KEY_STATE);
        if (state == null) {
            LogHelper.discard(TAG, "Old MI client detected -- value lacks state!");
            throw new RuntimeException("Old MI client detected -- value lacks state!");
        }

        final AppConfig.PendingAction action = AppConfig.PendingAction.valueOf(state);

        // Id -1 makes insertPolicy assign a new row id. PENDING_DISABLE drops any config bytes to
        // null, and every parsed policy starts as NEW_CONFIG with no error string.
        return new AppConfig(
                -1, value.getAsString(KEY_PKG_NAME), value.getAsString(KEY_UUID),
                action, value.getAsInteger(KEY_TYPE),
                action == AppConfig.PendingAction.PENDING_DISABLE ? null : value.getAsByteArray(KEY_CONFIG),
                AppConfig.ConfigStatus.NEW_CONFIG, null);
    }

    @Override
    public synchronized String query(final Context context, String pkgName, String defResult, final String authResponse) {
        // Any estimate from -1 through 3 returns defResult without looking at a policy.
        final int vspMode = LocksmithPreferences.getVspEstimate(context);
        if (vspMode > -2 && vspMode < 4) return defResult;

        final NameCodePair info = new NameCodePair(pkgName, AppConfig.PolicyType.AUTH_POLICY.getCode());
        // The cache is tried first. On a miss the policy is loaded from the database, and the
        // whole cache is refreshed from loadAll before the policy is used.
        AppConfig authPolicy = GlobalKeyHolder.INSTANCE.getCachedConfig(info);
        if (authPolicy == null || authPolicy.getConfigBytes() == null) {
            authPolicy = load(context, info);
            if (authPolicy == null || authPolicy.getConfigBytes() == null) {
                LogHelper.discard(TAG, "No auth policy found (or null config bytes): " + pkgName);
                return authResponse;
            }
            GlobalKeyHolder.INSTANCE.cacheConfigs(loadAll(context));
        }
        try {
            final NSDictionary authPolicyInfo = (NSDictionary) PropertyListParser.parse(authPolicy.getConfigBytes());
            final String policyType = authPolicyInfo.get("policyType").toString();
            // Any policyType other than AUTHORIZED blocks access. The message shown is the
            // policy's authMessage when present, otherwise authResponse, and the same text is
            // returned to the caller.
            if (!"AUTHORIZED".equals(policyType)) {
                final NSString authMessage = (NSString) authPolicyInfo.get("authMessage");
                final String displayMessage = authMessage == null ? authResponse : authMessage.toString();
                // A Toast has to be made on a Looper thread, so it is posted to the main looper.
                // The same handler cancels it 3500 ms later.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Toast toast = Toast.makeText(context, displayMessage, Toast.LENGTH_LONG);
                        toast.show();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                toast.cancel();
                            }
                        }, 3500);
                    }
                });
                LogHelper.discard(TAG, "Should be rejecting application from running with message: " + displayMessage);
                return displayMessage;
            } else {
                return defResult;
            }
        } catch (Exception ex) {
            // A malformed plist or a missing policyType returns authResponse, so parse failures
            // block access.
            ex.printStackTrace();
            return authResponse;
        }
    }

    @Override
    public synchronized AppConfig load(Context context, NameCodePair key) {
        // Null when no database is open, and also when no row matches.
        final SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return null;

        Cursor cursor = db.query(DATABASE_TABLE_POLICIES, null,
                KEY_PKG_NAME + "= ? AND " + KEY_TYPE + " = ?",
                new String[]{key.getName(),
                        Integer.toString(key.getCode())}, null, null, null);
        AppConfig res = null;
        if (cursor != null) {
            // If several rows share the package and type, the last row read is returned.
            while (cursor.moveToNext()) {
                res = readPolicy(cursor);
            }
            cursor.close();
        }
        return res;
    }

    @Override
    public synchronized HashMap<NameCodePair, AppConfig> loadAll(Context context) {
        // Duplicate keys keep the later row. The result is null when no database is open and an
        // empty map when the table has no rows, and callers treat the two differently.
        final HashMap<NameCodePair, AppConfig> res = new HashMap<NameCodePair, AppConfig>();

        final SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return null;

        Cursor cursor = db.query(DATABASE_TABLE_POLICIES, null,
                null, null, null, null, null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                AppConfig policy = readPolicy(cursor);
                res.put(policy.getKey(), policy);
            }
            cursor.close();
        }

        return res;
    }

    public void resetDatabase(final Context context) {
        // The helper is closed first so its open connection is released before the file is
        // deleted. The next open rebuilds the schema through onCreate.
        ConfigDbHelper.closeInstance();
        if (!context.deleteDatabase("appconfig.db")) {
            LogHelper.discard(TAG, "Can't delete database: appconfig.db");
        } else {
            LogHelper.discard(TAG, "Delete database: appconfig.db");
        }
    }

    public synchronized void removePackagePolicies(Context context, String packageName) {
        if (packageName == null) return;

        // Deletes every stored policy whose package matches, one row id at a time, reusing a
        // single open database.
        final HashMap<NameCodePair, AppConfig> policies = loadAll(context);
        final SQLiteDatabase database = getWritableDatabase2(context);
        if (database == null) return;
        for (AppConfig policy : policies.values()) {
            if (packageName.equals(policy.getPackageName())) {
                deletePolicy(context, database, policy);
            }
        }
    }

    public int getBadgeCount(Context context, String packageName, String launcherClassName) {
        final SQLiteDatabase db = getWritableDatabase2(context);
        if (db == null) return 0;
        // Only badgeCount is selected, so column index 0 below is that value.
        Cursor query = db.query(DATABASE_TABLE_BADGE_COUNT, new String[]{KEY_BADGE_COUNT},
                KEY_PKG_NAME + "=? AND " + KEY_LAUNCHER_CLASS_NAME + "=?",
                new String[]{packageName, launcherClassName}, null, null, null);

        int badgeCount = 0;
        if (query != null) {
            // 0 is returned when there is no database, no matching row, or more than one match;
            // only exactly one row gives its stored count.
            if (query.getCount() == 1) {
                query.moveToFirst();
                badgeCount = query.getInt(0);
            }
            query.close();
        }
        return badgeCount;
    }
}
