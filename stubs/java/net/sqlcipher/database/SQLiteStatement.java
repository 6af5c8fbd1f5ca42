package net.sqlcipher.database;

/**
 * Stand-in of SQLCipher's SQLiteStatement: the members the app calls, handed on to
 * android.database.sqlite.SQLiteStatement.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    /**
     * The first column of the first row; SQLiteDoneException when there is no row.
     */
    public long simpleQueryForLong() {
        try {
            return statement.simpleQueryForLong();
        } catch (android.database.sqlite.SQLiteDoneException e) {
            SQLiteDoneException done = new SQLiteDoneException(e.getMessage());
            done.initCause(e);
            throw done;
        }
    }

    public void close() {
        statement.close();
    }
}
