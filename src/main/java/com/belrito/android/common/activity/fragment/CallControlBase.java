/*
 * Base of the call-control overlay. Subclasses supply the layout id and the grid-specific parts;
 * this class wires the shared views in onViewCreated, redraws state from the arguments and runs
 * the auto-hide timer. The swap-camera button raises event 1 on the control listener, and any
 * other view wired to onClick sends its Integer tag as a call function; the timer raises event 0.
 * The timer is a runnable posted on the root view, so it runs only while a view exists, and each
 * tap, update and resume re-arms it.
 */
package com.belrito.android.common.activity.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.activity.CallFunctionEventListener;
import com.belrito.android.common.activity.view.PhoneCallControlGrid;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.module.CallFunctionManager;

import org.belrito.android.calling.R;

/**
 * The call-control overlay that CallFragment shows over a video call (and on tablets beside the
 * chat): a button grid, the call clock and quality, hang-up and swap-camera buttons. The call's
 * state arrives in the arguments (the keys CallFragment writes) and is drawn by update(). With a
 * hide timer the overlay asks to be detached after HIDE_DELAY_MS without a tap.
 */
public abstract class CallControlBase extends BaseFragment implements View.OnClickListener {

	public interface OnCallControlEventListener {
		/**
		 * 0 detaches the call control, 1 swaps the camera.
		 */
		void onCallControlEvent(int id);

		void onCallControlSwapEvent(View child);
	}

	/**
	 * Time without taps, updates or resumes before the overlay asks to be detached.
	 */
	private static final long HIDE_DELAY_MS = 5000;

	protected View btn_swap_camera;
	protected boolean hasMoreThanOneCamera;
	protected boolean isSwapCameraShown;
	protected PhoneCallControlGrid callControlGrid;
	protected OnCallControlEventListener mCallControlEventListener;

	private CallFunctionEventListener mCallFunctionEventListener;
	private boolean hasHideTimer;
	private TextView callClock;
	private ImageView callQuality;

	/**
	 * The runnable only asks the listener, and the fragment never removes itself, so with no
	 * listener the overlay stays.
	 */
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mCallControlEventListener != null) {
				mCallControlEventListener.onCallControlEvent(0);
			}
		}
	};

	protected abstract int getViewId();

	public abstract void rebuildGrid();

	public abstract void enableVideo(boolean enabled);

	public abstract void enableVoiceOnly(boolean enabled);

	protected abstract void setTransferTalkFirst(boolean hasTransferTalkFirst);

	protected abstract void enableTransferTalkFirst(boolean enable);

	public abstract void updateMessageCount(int count);

	protected abstract void updateSwapCameraVisibility();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Read once at creation; without arguments, the device counts as having one camera.
		hasMoreThanOneCamera = args != null && args.getBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA");
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getViewId(), container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		callControlGrid = view.findViewById(R.id.callControlGrid);
		CallFunctionManager functions = CallFunctionManager.getInstance();
		// Tablets get the call-control functions and other devices the video ones. A listener
		// given earlier through setCallFunctionEventListener is handed to the grid here, because
		// the grid did not exist then.
		callControlGrid.initView(CallController.getInstance().isTabletSpecific()
				? functions.getVisibleCallControlFunctions() : functions.getVisibleVideoFunctions());
		callControlGrid.setCallFunctionEventListener(mCallFunctionEventListener);
		callControlGrid.rebuild();
		callClock = view.findViewById(R.id.tv_call_clock);
		callQuality = view.findViewById(R.id.call_quality);
		View hangup = view.findViewById(R.id.btn_call_hangup);
		// 14 is the call function code that the hang-up button sends through onClick.
		hangup.setTag(Integer.valueOf(14));
		hangup.setOnClickListener(this);
		btn_swap_camera = view.findViewById(R.id.btn_swap_camera);
		btn_swap_camera.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming gives the overlay a fresh HIDE_DELAY_MS when the timer is on.
		restartHideTimer();
	}

	@Override
	public void onPause() {
		if (getView() != null) {
			// Cancelling the pending hide on pause keeps it from firing while the fragment is not
			// in front.
			getView().removeCallbacks(hideRunnable);
		}
		super.onPause();
	}

	private void restartHideTimer() {
		View view = getView();
		if (view != null) {
			// Removing the runnable first keeps repeated calls from stacking it; with hasHideTimer
			// false, this only cancels a pending hide. Before the view exists nothing is armed,
			// and onResume arms it later.
			view.removeCallbacks(hideRunnable);
			if (hasHideTimer) {
				view.postDelayed(hideRunnable, HIDE_DELAY_MS);
			}
		}
	}

	/**
	 * The swap-camera button swaps the camera; any other button sends its Integer tag as a call
	 * function.
	 */
	@Override
	public void onClick(View v) {
		// Any tap that reaches this method postpones hiding, even one on a view without a tag.
		restartHideTimer();
		if (v == btn_swap_camera) {
			if (mCallControlEventListener != null) {
				mCallControlEventListener.onCallControlEvent(1);
			}
		} else if (v.getTag() instanceof Integer && mCallFunctionEventListener != null) {
			mCallFunctionEventListener.onCallFunctionEvent(((Integer) v.getTag()).intValue());
		}
	}

	/**
	 * Draws the call's state from the arguments.
	 */
	public void update() {
		Bundle args = getArguments();
		// Before onViewCreated there is nothing to draw, so update must be called again once the
		// grid exists.
		if (args == null || callControlGrid == null) {
			return;
		}
		toggleMute(args.getBoolean("isMuted"));
		// The speaker button shows as selected when Bluetooth carries the audio, and hold shows as
		// selected on either side's hold.
		toggleSpeaker(args.getBoolean("isSpeakerOn") || args.getBoolean("isBluetooth"));
		toggleHold(args.getBoolean("isOnHold") || args.getBoolean("isRemoteHold"));
		// Hold can be used only when the far end has not held the call and the call is neither a
		// test call nor in early media.
		enableHold(!args.getBoolean("isRemoteHold") && !args.getBoolean("isTestCall") && !args.getBoolean("isEarlyMEdia"));
		setTransferTalkFirst(args.getBoolean("hasTransferTalkFirst"));
		// A state update counts as activity and pushes back the hide.
		restartHideTimer();
	}

	public void setHasHideTimer(boolean hasHideTimer) {
		this.hasHideTimer = hasHideTimer;
		// Turning the timer on arms it at once if the view exists; turning it off cancels any
		// pending hide.
		restartHideTimer();
	}

	public void setCallFunctionEventListener(CallFunctionEventListener callFunctionEventListener) {
		mCallFunctionEventListener = callFunctionEventListener;
		// The listener is kept for onViewCreated if the grid is not built yet, and passed on at
		// once if it is.
		if (callControlGrid != null) {
			callControlGrid.setCallFunctionEventListener(callFunctionEventListener);
		}
	}

	public void setCallControlEventListener(OnCallControlEventListener callControlEventListener) {
		mCallControlEventListener = callControlEventListener;
	}

	public void setShowSwapCamera(boolean show) {
		isSwapCameraShown = show;
		updateSwapCameraVisibility();
	}

	public void enableSwapCamera(boolean enable) {
		if (btn_swap_camera != null) {
			btn_swap_camera.setEnabled(enable);
		}
	}

	public void enableCompleteTransfer(boolean enable) {
		enableTransferTalkFirst(enable);
	}

	public void enableMute(boolean enable) {
		// Grid buttons are addressed by function code: 0 mute, 1 hold, 2 speaker, the same codes
		// the overflow menu uses.
		setGridButtonEnabled(0, enable);
	}

	public void enableHold(boolean enable) {
		setGridButtonEnabled(1, enable);
	}

	public void enableSpeaker(boolean enable) {
		setGridButtonEnabled(2, enable);
	}

	public void toggleMute(boolean isMuted) {
		setGridButtonSelected(0, isMuted);
	}

	public void toggleHold(boolean isOnHold) {
		setGridButtonSelected(1, isOnHold);
	}

	public void toggleSpeaker(boolean isSpeakerOn) {
		setGridButtonSelected(2, isSpeakerOn);
	}

	public void setCallClockTime(String time) {
		if (callClock != null) {
			callClock.setText(time);
		}
	}

	/**
	 * Levels 0 to 2, as CallFragment's call-quality icon.
	 */
	public void onCallQualityChanged(int level) {
		// Levels outside 0 to 2 are ignored and leave the icon as it was; level 1, for example,
		// shows call_quality_2. This method only ever makes the icon visible.
		if (callQuality != null && level >= 0 && level <= 2) {
			callQuality.setImageResource(level == 0 ? R.drawable.call_quality_1 : level == 1 ? R.drawable.call_quality_2 : R.drawable.call_quality_3);
			callQuality.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The speaker button (2) as CallFragment's grid shows it; a descriptionId of -1 clears the
	 * description.
	 */
	public void updateAudioSourceUI(int iconId, boolean sourceOptions, boolean enable, int titleId, int descriptionId) {
		if (callControlGrid != null) {
			callControlGrid.setButtonIcon(2, iconId);
			callControlGrid.setButtonTitle(2, titleId);
			callControlGrid.setButtonDescription(2, descriptionId);
			callControlGrid.setButtonEnabled(2, enable);
			callControlGrid.setButtonToggle(2, sourceOptions);
			// One rebuild follows all five button changes.
			callControlGrid.rebuild();
		}
	}

	private void setGridButtonEnabled(int function, boolean enable) {
		if (callControlGrid != null) {
			callControlGrid.setButtonEnabled(function, enable);
		}
	}

	private void setGridButtonSelected(int function, boolean selected) {
		if (callControlGrid != null) {
			callControlGrid.setButtonSelected(function, selected);
		}
	}

	@Override
	protected View getFocusPool() {
		// No view takes the focus when the keyboard hides.
		return null;
	}

	/**
	 * The overlay has no toolbar of its own to update.
	 */
	@Override
	public void updateToolbar() {
	}
}
