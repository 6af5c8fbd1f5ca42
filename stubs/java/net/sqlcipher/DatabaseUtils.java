package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Stand-in of SQLCipher's DatabaseUtils: the member the app calls, over the SQLiteDatabase stand-in.
 */
public class DatabaseUtils {
    /**
     * The number of rows in table.
     */
    public static long queryNumEntries(SQLiteDatabase db, String table) {
        SQLiteStatement count = db.compileStatement("SELECT COUNT(*) FROM " + table);
        try {
            return count.simpleQueryForLong();
        } finally {
            count.close();
        }
    }
}
