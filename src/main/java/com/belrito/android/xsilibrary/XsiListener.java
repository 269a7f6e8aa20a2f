package com.belrito.android.xsilibrary;

/**
 * Told when the server refuses the credentials of a request.
 */
public interface XsiListener {

	void onAuthenticationFailed();
}
