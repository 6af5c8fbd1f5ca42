package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in of SQLCipher's SQLiteOpenHelper, handed on to android.database.sqlite.SQLiteOpenHelper. The
 * password is accepted and not applied (nothing is encrypted here); the hook's preKey and postKey run
 * once the file is open, before onCreate/onUpgrade, as SQLCipher runs them around keying.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version,
                            final SQLiteDatabaseHook hook) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                if (hook != null) {
                    hook.preKey(wrap(db));
                    hook.postKey(wrap(db));
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Opens (creating or upgrading) the database; a failed open throws SQLiteException.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        try {
            // Any password opens the file; SQLCipher throws SQLiteException here when the key does
            // not match.
            return wrap(helper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            SQLiteException error = new SQLiteException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    public synchronized void close() {
        helper.close();
        database = null;
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.db != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }
}
