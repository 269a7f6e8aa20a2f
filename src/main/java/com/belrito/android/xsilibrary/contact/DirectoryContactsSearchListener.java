package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Receives the results of a directory search, which runs on a timer thread.
 */
public interface DirectoryContactsSearchListener {

	/**
	 * One page of one directory; total is the number of records that directory holds for the search.
	 */
	void onSearchUpdated(ArrayList<ContactInfo> contacts, String searchString,
			SubDirectoryTypes directoryType, int total);

	/**
	 * All pages of all directories; contacts is null when the search was stopped or no cache exists.
	 */
	void onSearchCompleted(ArrayList<ContactInfo> contacts, String searchString);

	void onSearchFailed(XsiException e);
}
