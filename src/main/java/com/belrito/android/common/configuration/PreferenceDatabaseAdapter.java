package com.belrito.android.common.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.util.CryptoUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Key/value preference store in a SQLCipher database. Its password is random and is kept encrypted
 * in the default shared preferences.
 */
public class PreferenceDatabaseAdapter 
{
    private static final String TAG = Log.getTagClient(PreferenceDatabaseAdapter.class);

    //Shared Preferences key for the encrypted database password
    private static final String SHARED_PREF_ENCRYPTED_PASS = "shared_pref_encrypted_preference_pass";
    
    //Database schema file name
    private static String DATABASE_NAME = "preference_database";

    //Database table name
    private static final String DATABASE_TABLE_PREFERENCES = "preferences";
    
    //Column names
    private static final String KEY_ROWID = "_id";
    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE = "value";
    
   
    private static final String PREFERENCE_DATABASE_CREATE =
        "create table preferences (_id integer primary key autoincrement, "
        + "key text not null, value text not null);";

    //Database version
    private static int DATABASE_VERSION = 1;

    private String packageName;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    private Context mCtx;
    private String password;
    
 
	

    public PreferenceDatabaseAdapter(Context ctx) 
    {
        mCtx = ctx;
        
        Context appCtx = ctx.getApplicationContext();
        packageName = appCtx.getPackageName();
    }

    /**
     * If an earlier open succeeded, the existing helper and password are reused. Any failure there
     * falls through to a full open with a new helper.
     */
    public PreferenceDatabaseAdapter open() throws SQLException
    {
    	//Check if we have attempted to open already
    	if (mDbHelper != null)
    	{
    		try
    		{
    			mDb = mDbHelper.getWritableDatabase(password);
    			return this;
    		}
    		catch(Exception e)
    		{
    			Log.e(TAG, "Cannot open database", e);
    			//Swallow exception and carry on
    		}
    	}
    	
	    //If we have not, then start from scratch!!
    	mDbHelper = new DatabaseHelper(mCtx);
	    	
	    //First get the password from memory
	    if (TextUtils.isEmpty(password))
	    {
	    	//Try to retrieve the password from the Shared Preferences
	    	SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mCtx);
	    	String encryptedPassword = prefs.getString(SHARED_PREF_ENCRYPTED_PASS, null);
	    	
	    	if (!TextUtils.isEmpty(encryptedPassword))
	    	{
	    		//Decrypt the password that we have extracted
	    		password = CryptoUtils.decrypt(packageName, encryptedPassword);	    		
	    	}
	    }
	    
	    // If the password is still empty after reading the stored value, the existing file cannot
	    // be opened with it. The file is therefore deleted before a new password is made.
	    if (TextUtils.isEmpty(password))
	    {
	    	//Still no password, clean up and start from scratch
	    	deleteOldDatabase();
	    	
	    	//Now create a new password and save it to disk
	    	password = createAndSavePassword();
	    }
	    	
	    //Now open the database
    	try
    	{
    		// If the password does not open the file, the file is deleted and recreated under a
    		// fresh password, and all stored preferences are lost. A second failure is thrown to
    		// the caller.
    		mDb = mDbHelper.getWritableDatabase(password);
    	}
    	catch (Exception e)
    	{
    		
    		//Delete the old database
    		deleteOldDatabase();
    		
    		//Re-create a new password
    		password = createAndSavePassword();
    		//Now open the database again
    		mDb = mDbHelper.getWritableDatabase(password);    		
    	}
        return this;
    }
    
    /**
     * Simply remove the old database
     */
    private void deleteOldDatabase()
    {
    	// Only the main database file with this name is removed.
    	File originalFile = mCtx.getDatabasePath(DATABASE_NAME);
    	if (originalFile.exists())
    	{
    		boolean wasDeleted = originalFile.delete();
    		if (!wasDeleted)
    		{
    			Log.e(TAG, "Cannot delete OldDatabase");
    		}
    	}
    	
    	return;
    }

    public void close()
    {
    }
   

    /**
     * Store String preference value
     * @param key
     * @param value
     */
    public void storePreference(String key, String value) 
    { 
        ContentValues preferenceValues = new ContentValues();
        preferenceValues.put(KEY_VALUE, value);
        // Updating first and inserting only when no row matched keeps one row per key for writes
        // made through this method. String.valueOf turns a null key into the text "null".
        int count = mDb.update(DATABASE_TABLE_PREFERENCES, preferenceValues, KEY_KEY + "=?",
                new String[] {String.valueOf(key)});
        if (count <= 0)
        {
        	preferenceValues.put(KEY_KEY, key);
            mDb.insert(DATABASE_TABLE_PREFERENCES, null, preferenceValues);
        }
    }


    public String getPreference(String key, String defaultValue) 
    {
        String value = defaultValue;

        // Only the first matching row is read. defaultValue is returned when no row matches.
        Cursor valueCursor = mDb.query(DATABASE_TABLE_PREFERENCES, new String[] {KEY_VALUE},
                KEY_KEY + "=?", new String[] {String.valueOf(key)}, null, null, null);
        
        if (valueCursor.moveToFirst())
        {
        	int index = valueCursor.getColumnIndex(KEY_VALUE);
            value = valueCursor.getString(index);
        }
        
        valueCursor.close();
        return value;
    }
   
    public void deletePreference(String key) 
    {
        mDb.delete(DATABASE_TABLE_PREFERENCES, KEY_KEY + "=?", new String[] {String.valueOf(key)});
    }
    
    
    /**
     * This is used to generate a random alphanumeric password. Secure random generator is used to
     * create the key which is then encrypted with CryptoUtils and saved to the shared preferences.
     * @return clear text password for the database
     */
    private String createAndSavePassword() 
    {
    	SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 give at most 26 characters (130 / 5 = 26), and fewer when the
        // leading bits are zero.
        String clearTextPassword = new BigInteger(130, random).toString(32);
        
        //Encrypt the password
        String encryptedPassword = CryptoUtils.encrypt(mCtx, packageName, clearTextPassword);
        
        //Save to shared prefs
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREF_ENCRYPTED_PASS, encryptedPassword);
        // apply writes in the background. The clear password is returned without waiting for the
        // write to finish.
        editor.apply();
        return clearTextPassword;
    }    

    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL(PREFERENCE_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }
    }
}
