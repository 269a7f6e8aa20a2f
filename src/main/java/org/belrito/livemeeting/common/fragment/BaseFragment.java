package org.belrito.livemeeting.common.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	
	public abstract void updateToolbar();

	/**
	 * Drops the runnable when the activity is gone or the fragment is detached, also when that
	 * happens while the runnable waits for the UI thread.
	 */
	protected void runOnUiThreadIfAttached(Runnable runnable) {
		Activity activity = getActivity();
		if (activity != null && !isDetached()) {
			activity.runOnUiThread(() -> { if (isAdded()) runnable.run(); });
		}
	}
	
}
