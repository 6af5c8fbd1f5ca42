package net.sqlcipher.database;

/**
 * Stand-in of SQLCipher's SQLiteDatabaseHook: called right after the database file opens, before and
 * after the key is set (the key is not applied here).
 */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
