/*
 * Keeps a table of earlier password hashes in an SQLCipher database so that password reuse and
 * password age can be checked. Each hash is derived from the password and the table's shared salt
 * with PasswordKeyManager.derivePasswordKey, optionally after lowercasing, and the table is
 * trimmed to the PasswordSettings history size after inserts and before conflict checks. The
 * database is opened with the cached key from getWritableDatabase2 or, when that is unavailable,
 * with a master key unwrapped from a password. The public methods are synchronized on the single
 * INSTANCE, and each path calls createTableIfMissing before touching the table.
 */
package com.valmelix.locksmith.login.password;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.storage.TimaKeyException;
import com.valmelix.logger.LogHelper;
import com.valmelix.mdm.appconfig.DatabaseHelper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteStatement;

public final class PasswordHistory implements PasswordHistoryStore {

    public final static PasswordHistory INSTANCE = new PasswordHistory();

    private static final String TAG = "PasswordHistory";
    private static final String TABLE_NAME = "pwdHistory";
    private static final String KEY_TIME = "pwdCreateTime";
    private static final String KEY_HASH = "pwdHash";
    private static final String KEY_SALT = "pwdSalt";
    private static final String KEY_CHANGE_TIME = "pwdChangeTime";

    private PasswordHistory() { }

    /**
     * Counts rows whose hash equals the password's hash under the shared salt, using the
     * lowercased password when lowercase is true. A query error is logged and treated as no match.
     */
    private boolean matchesHistory(SQLiteDatabase database, char[] password, boolean lowercase)
    {
        boolean matches = false;
        byte[] salt = getSalt(database);
        byte[] hash = hashPassword(password, salt, lowercase);
        try {
            SQLiteStatement query = database.compileStatement("select count(*) from " + TABLE_NAME + " where " + KEY_HASH + " = ?");
            query.bindBlob(1, hash);
            long count = query.simpleQueryForLong();
            query.close();
            matches = count > 0;
        } catch (SQLiteDoneException doneEx) {
            LogHelper.errorWithCause(TAG, "query failed", doneEx);
        }
        return matches;
    }

    /**
     * Columns are an autoincrement id, hash and salt blobs, and creation and change times in
     * milliseconds; a null database is ignored.
     */
    private void createTableIfMissing(SQLiteDatabase database)
    {
        if (database == null) {
            return;
        }
        database.execSQL("create table if not exists " + TABLE_NAME + " (" + " _id integer primary key autoincrement, " + KEY_HASH + " blob, " + KEY_TIME + " integer, " + KEY_CHANGE_TIME + " integer, " + KEY_SALT + " blob" + ")");
    }

    /**
     * Finds the creation time of the row matching the current password and converts its age to
     * whole days. With a history size of 0 or less rows carry no hash, so the row with a null hash
     * is read instead. When no row matches, simpleQueryForLong throws SQLiteDoneException to the
     * caller. Example: a row created 3 days and 20 hours ago gives 3, since toDays truncates.
     */
    private int queryAgeInDays(SQLiteDatabase database, char[] currentPassword, int historyCount, boolean lowercase)
    {
        byte[] salt = getSalt(database);

        SQLiteStatement query;

        byte[] currentKey = hashPassword(currentPassword, salt, lowercase);

        if (historyCount > 0)
        {
           query = database.compileStatement("select " + KEY_TIME + " from " + TABLE_NAME + " where " + KEY_HASH + " = ?");
           query.bindBlob(1, currentKey);
        }
        else
        {
            query = database.compileStatement("select " + KEY_TIME + " from " + TABLE_NAME + " where " + KEY_HASH + " IS NULL");
        }
        long timestamp;
        try {
            timestamp = query.simpleQueryForLong();
        } finally {
            query.close();
        }
        long ageMillis = System.currentTimeMillis() - timestamp;
        return (int)TimeUnit.MILLISECONDS.toDays(ageMillis);
    }

    private static byte[] hashPassword(char[] password, byte[] salt, boolean lowercase)
    {
        // Lowercasing uses Locale.ENGLISH so the result does not depend on the device locale; when
        // lowercase is false the array is passed on unchanged.
        char[] effectivePassword = lowercase ? String.valueOf(password).toLowerCase(Locale.ENGLISH).toCharArray() : password;
        return PasswordKeyManager.derivePasswordKey(effectivePassword, salt);
    }

    /**
     * Rows are written with the salt read here, so the salt of the first row returned is shared by
     * the whole table. An empty table gets 16 fresh random bytes, which the next insert stores. A
     * null database throws RuntimeException; a missing salt column is logged and yields null.
     */
    private byte[] getSalt(SQLiteDatabase database)
    {
        if (database == null)
        {
            LogHelper.discard(TAG, "Invalid database parameter.");
            throw new RuntimeException("Database error.");
        }

        byte[] salt = null;

        createTableIfMissing(database);
        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null, null);
        if (cursor == null) {
            return salt;
        }


        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            salt = PasswordKeyManager.randomBytes(16);
        }
        else
        {
            try
            {
                salt = cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_SALT));
            }
            catch (IllegalArgumentException iae)
            {
                LogHelper.discard(TAG, "Database access error.");
                iae.printStackTrace();
            }
        }
        cursor.close();
        return salt;
    }

    /**
     * Trims the table to the history size by deleting the rows with the oldest creation times.
     * With a size of 0 or less every hashed row is removed and at most one hashless row stays.
     * Example: size 3 with 5 rows deletes the 2 oldest; size 0 with 4 rows, 1 of them hashless,
     * deletes the 3 hashed rows, recounts 1, and the final limit of 0 deletes nothing.
     */
    private synchronized void pruneHistory(Context context, SQLiteDatabase database)
    {
        if (database == null)
        {
            LogHelper.discard(TAG, "Invalid database parameter.");
            throw new RuntimeException("Database error.");
        }
        PasswordSettings passwordSettings = PasswordSettings.getInstance();


        createTableIfMissing(database);

        int maxHistory = passwordSettings.getHistorySize();
        long dbEntryCount = DatabaseUtils.queryNumEntries(database, TABLE_NAME);

        // Nothing to do when the table already fits, which includes an empty table.
        if (dbEntryCount <= maxHistory) {
            return;
        }
        if (maxHistory <= 0)
        {
            database.execSQL("delete from " + TABLE_NAME + " where " + "_id" + " in (select " + "_id" + " from " + TABLE_NAME + " where " + KEY_HASH + " IS NOT NULL" + ")");
            dbEntryCount = DatabaseUtils.queryNumEntries(database, TABLE_NAME);
            maxHistory = 1;
        }
        // Deletes count minus size rows, oldest creation time first.
        database.execSQL("delete from " + TABLE_NAME + " where " + "_id" + " in (select " + "_id" + " from " + TABLE_NAME + " order by " + KEY_TIME + " limit " + (dbEntryCount - maxHistory) + ")");
    }

    @Override
    public synchronized int getLatestPasswordAgeInDays(Context context)
    {
        long createTime = 0L;
        // Uses the database opened with the cached master key; without it the age is reported as
        // 0.
        SQLiteDatabase database = DatabaseHelper.INSTANCE.getWritableDatabase2(context);
        if (database == null)
        {
            LogHelper.error(TAG, "Cached Key (in-memory Master Key) is not available");
            return 0;
        }
        createTableIfMissing(database);
        try {
            // max() gives the newest creation time, so the age is that of the most recently stored
            // password.
            SQLiteStatement query = database.compileStatement("select max(" + KEY_TIME + ") from " + TABLE_NAME);
            createTime = query.simpleQueryForLong();
            query.close();
        } catch (SQLiteDoneException e) {
            LogHelper.error(TAG, "Database query error.");
            e.printStackTrace();
        }
        // With an empty table max() gives 0, so the age is measured from 1970.
        long differenceInMillis = System.currentTimeMillis() - createTime;
        return (int) TimeUnit.MILLISECONDS.toDays(differenceInMillis);
    }

    @Override
    public synchronized int getPasswordAgeInDays(Context context, char[] password)
    {
        PasswordSettings passwordSettings = PasswordSettings.getInstance();
        int maxHistory = passwordSettings.getHistorySize();

        byte[] masterKey = null;

        try
        {
            // The password itself unwraps the master key; if it cannot, the age returned is the
            // history size plus one.
            masterKey = PasswordKeyManager.unwrapKeyFromPassword(password);
        }
        catch (TimaKeyException ex)
        {
            LogHelper.errorWithCause(TAG, "TIMAKeyException in getPasswordAgeInDays.", ex);
        }
        if (masterKey == null) {
            return maxHistory + 1;
        }
        SQLiteDatabase database = DatabaseHelper.INSTANCE.getKeyedDatabase(context, masterKey);
        if (database == null)
        {
            return 0;
        }
        createTableIfMissing(database);

        int ageInDays = 0;

        try
        {
            // The exact password is tried first, then its lowercased form, which matches rows
            // stored through addToHistory. If neither row exists, a lowercased entry is inserted
            // now and the age stays 0.
            ageInDays = queryAgeInDays(database, password, maxHistory, false);
        }
        catch (SQLiteDoneException sqlEx)
        {
            try
            {
                ageInDays = queryAgeInDays(database, password, maxHistory, true);
            }
            catch (SQLiteDoneException doubleSqlEx)
            {
                insertPassword(context, password, database, true);
            }
        }
        return ageInDays;
    }

    @Override
    public synchronized boolean hasHistoryConflict(Context context, char[] password, char[] unwrappingPassword)
    {
        // Prefers the database opened with the cached key; otherwise the key is unwrapped from
        // unwrappingPassword, and if no key is obtained the method reports no conflict.
        SQLiteDatabase database = DatabaseHelper.INSTANCE.getWritableDatabase2(context);
        byte[] masterKey;
        if (database == null)
        {
            masterKey = null;
            if (unwrappingPassword != null) {
                try
                {
                    masterKey = PasswordKeyManager.unwrapKeyFromPassword(unwrappingPassword);
                }
                catch (TimaKeyException ex)
                {
                    LogHelper.errorWithCause(TAG, "TIMAKeyException in checkPasswordHistoryForConflict", ex);
                }
            } else
            {
                // With no unwrapping password, the key is unwrapped without a password.
                masterKey = PasswordKeyManager.unwrapVspKey();
            }
            if (masterKey == null) {
                return false;
            }
            database = DatabaseHelper.INSTANCE.getKeyedDatabase(context, masterKey);
        }
        if (database == null) {
            return false;
        }
        createTableIfMissing(database);
        // An empty history never conflicts.
        if (DatabaseUtils.queryNumEntries(database, "pwdHistory") == 0L) {
            return false;
        }
        // Pruning first means only entries within the current history size are compared.
        pruneHistory(context, database);
        // Only password is checked against the history; unwrappingPassword is used only to open
        // the database.
        boolean hasConflict = matchesHistory(database, password, false);
        if (!hasConflict) {
            hasConflict = matchesHistory(database, password, true);
        }
        return hasConflict;
    }

    /**
     * Adds one row for the password and then prunes. When PasswordKeyManager.hasPasswordRandom is
     * true nothing is stored and true is returned. Returns false when no database can be opened or
     * the insert fails.
     */
    private boolean insertPassword(Context context, char[] password, SQLiteDatabase database, boolean lowercase)
    {
        if (database == null) {
            database = DatabaseHelper.INSTANCE.getWritableDatabase2(context);
        }
        if (database == null) {
            return false;
        }
        createTableIfMissing(database);
        if (PasswordKeyManager.hasPasswordRandom()) {
            return true;
        }
        byte[] salt = getSalt(database);
        byte[] hash = hashPassword(password, salt, lowercase);

        long creationTime = System.currentTimeMillis();
        long dbEntryCount = DatabaseUtils.queryNumEntries(database, "pwdHistory");

        PasswordSettings passwordSettings = PasswordSettings.getInstance();
        int maximumHistoryElements = passwordSettings.getHistorySize();

        // Before the new row is added, the newest existing row gets the current time as its change
        // time, marking when it was replaced.
        if (dbEntryCount >= 1L)
        {
            ContentValues args = new ContentValues();
            args.put("pwdChangeTime", Long.valueOf(creationTime));
            database.update("pwdHistory", args, "_id in (select " + "_id" + " from " + "pwdHistory" + " order by " + KEY_TIME + " desc" + " limit " + 1 + ")", null);
        }
        ContentValues values = new ContentValues();
        // With a history size of 0 or less the row is stored without a hash, which is the row
        // queryAgeInDays reads through its null-hash branch.
        if (maximumHistoryElements > 0) {
            values.put("pwdHash", hash);
        }
        values.put("pwdSalt", salt);

        values.put("pwdCreateTime", Long.valueOf(creationTime));
        long inserted = database.insert("pwdHistory", "pwdHash", values);
        if (inserted == -1L) {
            LogHelper.discard(TAG, "Failed when inserting database element");
        }
        pruneHistory(context, database);
        return inserted != -1L;
    }

    /**
     * Always stores the lowercased form, so entries added through addToHistory are found by the
     * lowercase lookups in the other methods.
     */
    private synchronized boolean recordPassword(Context context, char[] password, SQLiteDatabase database)
    {
        return insertPassword(context, password, database, true);
    }

    @Override
    public synchronized boolean addToHistory(Context context, char[] password)
    {
        // A null database makes insertPassword open the cached-key database itself.
        return recordPassword(context, password, null);
    }
}
