/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper. SQLCipher's native library is
 * built for Android devices and can't load under Robolectric, so this hands on to Android's own
 * android.database.sqlite.SQLiteOpenHelper. It takes the passphrase but DOES NOT ENCRYPT: the file is a plain
 * SQLite database.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import net.sqlcipher.SQLException;

/**
 * Creates, upgrades and opens a database, as android.database.sqlite.SQLiteOpenHelper does.
 */
public abstract class SQLiteOpenHelper
{
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(final Context context, final String name, final CursorFactory factory,
                            final int version)
    {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version)
        {
            @Override
            public void onCreate(final android.database.sqlite.SQLiteDatabase db)
            {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(final android.database.sqlite.SQLiteDatabase db, final int oldVersion,
                                  final int newVersion)
            {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * @param password the passphrase; taken and not used, as nothing is encrypted
     * @return the database, created or upgraded first where needed
     * @throws SQLException if the database can't be opened
     */
    public SQLiteDatabase getWritableDatabase(final String password)
    {
        try
        {
            return new SQLiteDatabase(helper.getWritableDatabase());
        }
        catch (final android.database.SQLException e)
        {
            throw new SQLException("cannot open the database", e);
        }
    }
}
