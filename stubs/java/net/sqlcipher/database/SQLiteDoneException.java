package net.sqlcipher.database;

/**
 * Stand-in of SQLCipher 3's SQLiteDoneException: a simple query returned no row.
 */
public class SQLiteDoneException extends SQLiteException {
    public SQLiteDoneException(String message) {
        super(message);
    }
}
