package net.sqlcipher.database;

import android.database.SQLException;

/**
 * Stand-in of SQLCipher 3's SQLiteException: the error of opening the database.
 */
public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
