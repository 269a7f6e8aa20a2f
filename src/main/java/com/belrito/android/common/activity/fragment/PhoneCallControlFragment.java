/*
 * Phone-call version of CallControlBase: it supplies a phone layout, leaves the grid, video,
 * voice-only and swap-camera hooks empty, and shows at most one background call. update()
 * refreshes the base state, sets the grid count for button 18 from the chat message count
 * argument, then redraws the background call views. updateBackgroundCall replaces the stored call
 * and redraws, and tapping that view forwards a swap event to the control listener.
 */
package com.belrito.android.common.activity.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.view.BackgroundCall;
import com.belrito.android.common.calls.Call;

import java.util.HashMap;

import org.belrito.android.calling.R;

public class PhoneCallControlFragment extends CallControlBase implements View.OnClickListener {
	//Background call views
	private HashMap<Integer, BackgroundCall> backgroundCallsHashMap = new HashMap<Integer, BackgroundCall>();
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//the swap camera button is only to be displayed when a device has more than one camera
		btn_swap_camera.setVisibility(hasMoreThanOneCamera ? View.VISIBLE : View.GONE);	

		//Update the UI
		update();
	}

	@Override
	protected int getViewId() {
    	return R.layout.phone_call_control_fragment;
    }
	
	@Override
	public void rebuildGrid() {
		//do nothing
	}
	
	@Override
	public void enableVideo(boolean enabled) {
		//do nothing
	}
	
	@Override
	public void enableVoiceOnly(boolean enabled) {
		//do nothing
	}		
	
	@Override
	public void update() {
		super.update();
		
		Bundle args = getArguments();
		if(args != null) {
			// getInt returns 0 when the key is absent, so a bundle without it sets a count of 0.
			int messageCount = args.getInt("EXTRA_CHAT_MESSAGE_COUNT");
			callControlGrid.setButtonCount(18, messageCount);
		}
		
		updateBackgroundCalls();
	}

	public void updateBackgroundCall(Call backgroundCall) {
		//Empty old Background Calls
		backgroundCallsHashMap.clear();
		
		if(backgroundCall != null) {
			backgroundCallsHashMap.put(Integer.valueOf(backgroundCall.getId()), createBackgroundView(backgroundCall));
		}
		
		updateBackgroundCalls();
	}

	@Override
	protected void setTransferTalkFirst(boolean hasTransferTalkFirst) {
		callControlGrid.setTransferTalkFirst(hasTransferTalkFirst);
		
	}
	
	@Override
	protected void enableTransferTalkFirst(boolean transferTalkFirst) {
		callControlGrid.enableTransferTalkFirst(transferTalkFirst);
	}

	@Override
	public void updateMessageCount(int count) {
		// Takes the count directly instead of reading it from the arguments as update() does.
		callControlGrid.setButtonCount(18, count);
	}
	
	@Override
	protected void updateSwapCameraVisibility() {
		//do nothing
	}
	
	@Override
	public void onDestroyView() {
		// Clears the background call views while getView() still returns the layout, before the
		// base class tears the view down.
		LinearLayout linearlayout = (LinearLayout)getView().findViewById(R.id.waiting_calls_layout);
		if(linearlayout != null) {
			linearlayout.removeAllViews();
		}
				
		super.onDestroyView();
	}
	
	private BackgroundCall createBackgroundView(Call backgroundCall) {
		// A new view is built on each update; the previous one is dropped when the map is cleared.
		BackgroundCall backgroundCallView = new BackgroundCall(getActivity());
		backgroundCallView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no listener set, taps on the background call are ignored.
				if(mCallControlEventListener != null) {
					mCallControlEventListener.onCallControlSwapEvent(v);
				}				
			}
		});
		backgroundCallView.setCall(backgroundCall);
		return backgroundCallView;
	}
	
	private void updateBackgroundCalls() {
		// Before the view exists nothing is drawn, but the map keeps the call, so the update()
		// from onViewCreated draws it later.
		if(this.getView() != null)
		{
			((LinearLayout)(this.getView().findViewById(R.id.waiting_calls_layout))).removeAllViews();
			this.getView().findViewById(R.id.waiting_calls_layout).setVisibility(View.GONE);
			for(Integer key : backgroundCallsHashMap.keySet())
			{
				BackgroundCall backgroundCall = backgroundCallsHashMap.get(key);
				((LinearLayout)(this.getView().findViewById(R.id.waiting_calls_layout))).addView(backgroundCall);
				// The container is visible only while there is an entry; with an empty map it is
				// hidden above.
				this.getView().findViewById(R.id.waiting_calls_layout).setVisibility(View.VISIBLE);
			}
		}
	}
}
