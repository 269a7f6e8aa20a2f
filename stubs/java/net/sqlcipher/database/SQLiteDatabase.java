/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native library is
 * built for Android devices and can't load under Robolectric, so this hands every call on to Android's own
 * android.database.sqlite.SQLiteDatabase. IT DOES NOT ENCRYPT: the file is a plain SQLite database.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * An open database, handing on to android.database.sqlite.SQLiteDatabase.
 */
public class SQLiteDatabase
{
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(final android.database.sqlite.SQLiteDatabase db)
    {
        this.db = db;
    }

    public void execSQL(final String sql)
    {
        db.execSQL(sql);
    }

    public int update(final String table, final ContentValues values, final String whereClause,
                      final String[] whereArgs)
    {
        return db.update(table, values, whereClause, whereArgs);
    }

    public long insert(final String table, final String nullColumnHack, final ContentValues values)
    {
        return db.insert(table, nullColumnHack, values);
    }

    public Cursor query(final String table, final String[] columns, final String selection,
                        final String[] selectionArgs, final String groupBy, final String having,
                        final String orderBy)
    {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs)
    {
        return db.delete(table, whereClause, whereArgs);
    }
}
