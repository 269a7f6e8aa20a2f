/*
 * Tracks the call recording mode and the recording state in a lazily created shared instance. The
 * request methods (start, stop, pause, resume) only forward to CallController and change no state.
 * The matching onRecording callbacks are what set the recording and paused flags, and they then
 * notify the single registered listener. The mode is set either from text through setMode or from
 * a numeric code through onCallRecordingModeChanged. isCallRecordingEnabled combines that mode
 * with the UC configuration switch.
 */
package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;

public class CallRecordingManager {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static CallRecordingManager instance;
	private static final String TAG=Log.getTagClient(CallRecordingManager.class);

	/**
	 * Starts as "never", so isCallRecordingEnabled returns false until a mode is set.
	 */
	private String mode ="never";
	private CallRecordingEventListener listener=null;
	private boolean isRecording=false;
	private boolean isPaused=false;

	public static final String MODE_NEVER = "never";
	public static final String MODE_ON_DEMAND = "on-demand";
	public static final String MODE_ON_DEMAND_WITH_UI = "on-demand-user-start";
	public static final String MODE_ALWAYS = "always";
	public static final String MODE_ALWAYS_WITH_PAUSE_RESUME = "always-pause-resume";

	private CallRecordingManager() {
		Log.started(TAG,"CallRecordingManager()#");
	}

	public static CallRecordingManager getInstance() {
		if (instance == null) {
           instance = new CallRecordingManager();
        }
        return instance;
	}

	/**
	 * Resets both flags; onRecordingStopped reuses this to clear state.
	 */
	public void init(){
		isRecording = false;
		isPaused = false;
	}

	public void setMode(String mode){
		// Matching is case-insensitive and stores the canonical lowercase text, e.g. "ALWAYS" is
		// stored as "always". Null or empty input means never, and any unrecognised value leaves
		// the previous mode unchanged.
		if(TextUtils.isEmpty(mode)||mode.equalsIgnoreCase("never")) {
			this.mode = "never";
		}
		else if(mode.equalsIgnoreCase("always")) {
			this.mode = "always";
		}
		else if(mode.equalsIgnoreCase("always-pause-resume")) {
			this.mode = "always-pause-resume";
		}
		else if(mode.equalsIgnoreCase("on-demand")) {
			this.mode = "on-demand";
		}
		else if(mode.equalsIgnoreCase("on-demand-user-start")) {
			this.mode = "on-demand-user-start";
		}
	}

	public String getMode(){
		return this.mode;
	}

	public void setCallRecordingEventListener(CallRecordingEventListener listener){
		this.listener=listener;
	}

	/**
	 *  Call Recording feature is enabled only if it is enabled in the UC Configuration
	 *      and the recording mode is not set to "never".
	 * @return "true" - feature enabled, "false" - feature is not enabled.
	 */
	public boolean isCallRecordingEnabled() {

		// Both the configuration switch and a mode other than never are needed; a null
		// configuration gives false.
		UCConfiguration config = CallController.getInstance().getUCConfiguration();
		if (config != null) {
			return (config.isCallRecordingEnabled()) && !MODE_NEVER.equals(mode);
		}

		return false;
	}

	public void startRecording(){
		Log.d(TAG, "[callRecording] startRecording");
		// Only sends the request; the flags change when onRecordingStarted is called back.
		CallController.getInstance().startCallRecording();
	}

	public void onRecordingStarted(){
		Log.d(TAG, "[callRecording] onRecordingStarted");
		isRecording = true;
		// Clearing paused here means a start reported after a pause reads as active recording.
		isPaused = false;
		if(listener!=null){
			listener.onRecordingStarted();
		}
	}

	public void stopRecording(){
		Log.d(TAG, "[callRecording] stopRecording");
		CallController.getInstance().stopCallRecording();
	}

	public void onRecordingStopped(){
		Log.d(TAG, "[callRecording] onRecordingStopped");
		// Flags are reset before the listener runs, so the listener sees both as false.
		init();
		if(listener!=null){
			listener.onRecordingStopped();
		}
	}

	public void pauseRecording(){
		Log.d(TAG, "[callRecording] pauseRecording");
		CallController.getInstance().pauseCallRecording();
	}

	public void onRecordingPaused(){
		Log.d(TAG, "[callRecording] onRecordingPause");
		// A paused recording still counts as recording; only isPaused tells the two apart.
		isRecording = true;
		isPaused = true;
		if(listener!=null){
			listener.onRecordingPaused();
		}
	}

	public void resumeRecording(){
		Log.d(TAG, "[callRecording] resumeRecording");
		CallController.getInstance().resumeCallRecording();
	}

	public boolean isRecording() {
		return isRecording;
	}
	public boolean isPaused(){
		return isPaused;
	}

	/**
	 * Invoked when a change to the call recording mode is made.
	 */
	public void onCallRecordingModeChanged(int mode) {
		// Codes 0 to 4 map to the mode constants, e.g. 3 gives "on-demand"; any other value leaves
		// the mode unchanged.
		switch (mode) {
			case 0:
				this.mode = MODE_NEVER;
				break;
			case 1:
				this.mode = MODE_ALWAYS;
				break;
			case 2:
				this.mode = MODE_ALWAYS_WITH_PAUSE_RESUME;
				break;
			case 3:
				this.mode = MODE_ON_DEMAND;
				break;
			case 4:
				this.mode = MODE_ON_DEMAND_WITH_UI;
				break;
		}
	}
}
