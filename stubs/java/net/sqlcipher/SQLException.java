/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException. SQLCipher's native library is built for
 * Android devices and can't load under Robolectric; see net.sqlcipher.database.SQLiteDatabase.
 */
package net.sqlcipher;

/**
 * A failure of the database.
 */
public class SQLException extends android.database.SQLException
{
    public SQLException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
