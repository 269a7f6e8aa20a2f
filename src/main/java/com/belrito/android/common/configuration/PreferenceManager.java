package com.belrito.android.common.configuration;

import android.content.Context;

/**
 * Class used to provide a simple wrapper for the database calls in PreferenceDatabaseAdapter
 */
public class PreferenceManager 
{
	/**
	 * The adapter also serves as the lock for every operation of this manager.
	 */
	private final PreferenceDatabaseAdapter adapter;
	
	public PreferenceManager(Context ctx)
	{
		adapter = new PreferenceDatabaseAdapter(ctx);
	}
	
	/**
	 * Store previously SharedPreferences contents in the database
	 * @param key
	 * @param value
	 */
	public void storePreference(String key, String value) 
	{
		// Locking keeps one thread's open, act and close sequence from interleaving with
		// another's, since open can replace the adapter's database handle and password.
		synchronized(adapter)
		{
			adapter.open();
			adapter.storePreference(key, value);
			adapter.close();
		}
	}
	
	/**
	 * Get previously SharedPreferences contents from the database
	 * @param key must be a valid key otherwise NPE may be thrown
	 * @param defaultValue in case we do not find a named value  
	 */
	public String getPreference(String key, String defaultValue) 
	{
		synchronized(adapter)
		{
			adapter.open();
			String value = adapter.getPreference(key, defaultValue);
			adapter.close();
			return value;
		}
	}
	
	/**
	 * Delete named preference 
	 * @param key
	 */
	public void deletePreference(String key) 
	{
		synchronized(adapter)
		{
			adapter.open();
			adapter.deletePreference(key);
			adapter.close();
		}
	}

	
}
