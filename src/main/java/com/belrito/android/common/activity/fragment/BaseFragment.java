package com.belrito.android.common.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the calling library's screens: UI work that is dropped once the fragment is detached,
 * and the soft keyboard. getFocusPool names the view that takes the focus when the keyboard
 * closes (null for none).
 */
public abstract class BaseFragment extends Fragment {

	protected abstract View getFocusPool();

	public abstract void updateToolbar();

	/**
	 * Drops the runnable when the activity is gone or the fragment is detached.
	 */
	protected void runOnUiThreadIfAttached(Runnable runnable) {
		Activity activity = getActivity();
		if (activity != null && !isDetached()) {
			activity.runOnUiThread(runnable);
		}
	}

	protected void showKeyboard(View view) {
		view.requestFocus();
		inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	protected void hideKeyboard(View view) {
		inputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
		View focusPool = getFocusPool();
		if (focusPool != null) {
			focusPool.requestFocus();
		}
	}

	/**
	 * Hides the keyboard of whatever view has the focus in the activity.
	 */
	protected void hideKeyboard() {
		Activity activity = getActivity();
		if (activity != null && activity.getCurrentFocus() != null) {
			hideKeyboard(activity.getCurrentFocus());
		}
	}

	private static InputMethodManager inputMethodManager(View view) {
		return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
