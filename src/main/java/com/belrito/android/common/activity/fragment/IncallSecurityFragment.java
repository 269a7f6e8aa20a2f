/*
 * Shows the in-call security classification level and the call recording controls, and keeps them
 * in step with two managers. Once the view exists, the fragment registers itself with the security
 * classification manager and, when recording is enabled, with the call recording manager;
 * onDestroy unregisters both. Clicks send requests to the managers and show a processing state,
 * and the views only take the new state when the matching manager callback arrives. Each callback
 * that updates views checks that the activity is alive, posts the change through runOnUiThread,
 * and checks again inside the Runnable before touching views.
 */
package com.belrito.android.common.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.SpinnerListAdapter;
import com.belrito.android.common.activity.SpinnerListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.module.CallRecordingEventListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.SecurityClassificationEventListener;
import com.belrito.android.common.module.SecurityClassificationManager;

import java.util.ArrayList;

import org.belrito.android.calling.R;

public class IncallSecurityFragment extends Fragment implements View.OnClickListener, SecurityClassificationEventListener, CallRecordingEventListener {
	private LinearLayout securityControls;
	private TextView callSecurityLevelText;
	private ImageView securityOverrideSpinner;
	/**
	 * Stays null until the first click on the level picker, so every use goes through a null
	 * check.
	 */
	private ThemedAlertDialog securityOverrideSpinnerDialog = null;
	private SecurityClassificationManager securityManager;
	private LinearLayout recInfoBar;
	private TextView recInfoMessage;
	private ImageButton recBtn;
	private ImageButton stopBtn;

    /**
     * The manager is taken from the CallController singleton once, at construction, and the same
     * instance is used for registration, reads and the unregistration in onDestroy.
     */
    public IncallSecurityFragment() {
    	super();
		securityManager = CallController.getInstance().getSecurityClassificationManager();    	
	}    	
    
	@Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.incall_security_layout, container, false);
    }

	@Override
	public void onDestroy() {
		// Closes a picker dialog that is still open before the fragment goes away; it does nothing
		// if no dialog was ever built.
		dismissSecurityOverrideSpinnerDialog();
		// Pairs with the registrations in initSecurityClassification and initCallRecording, so the
		// managers stop calling back into a destroyed fragment.
		securityManager.removeSecurityClassificationEventListener();
		CallRecordingManager.getInstance().setCallRecordingEventListener(null);
		
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		// Both init methods look up views by id, so they must run after inflation; every callback
		// depends on the view fields they set.
		initSecurityClassification(view);
		initCallRecording(view);

		super.onViewCreated(view, savedInstanceState);
	}

	//Security
	private void initSecurityClassification(View v) {
		//Security Classification Level Override
    	securityControls = (LinearLayout) v.findViewById(R.id.securityControls);
		securityOverrideSpinner = (ImageView) v.findViewById(R.id.securityOverrideSpinner);
		securityOverrideSpinner.setOnClickListener(this);
		
		callSecurityLevelText = (TextView) v.findViewById(R.id.callSecurityLevelText);
		// The initial text and colour are set before registering, so the first callback starts
		// from a filled-in view.
		updateSecurityLevel();

		securityManager.setSecurityClassificationEventListener(this);
		// Registration above happens even when classification is disabled, so a later
		// onSecurityClassificationUpdated can still make the hidden controls visible.
		if(!securityManager.isSecurityClassificationEnabled()) {
			securityControls.setVisibility(View.GONE);
		}
	}		

	/**
	 * With a current call, its level is shown; without one, the manager's lowest level is shown.
	 * The colour is then recomputed against the assigned level.
	 */
	private void updateSecurityLevel() {
		String securityLevel = securityManager.getLowestSecurityLevel();
		Call currentCall = CallController.getInstance().getCurrentCall();
		if(currentCall != null) {
			securityLevel = currentCall.getSecurityLevel();	
		}
		callSecurityLevelText.setText(securityLevel);
		updateSecurityLevelTextColor();
	}
	
	/**
	 * User has modified security classification level.
	 * 
	 *  @param newSecurityClassificationLevel New security classification level.
	 */
	@Override
	public void onSecurityClassificationLevelModified(final String newSecurityClassificationLevel) {
		final Activity activity = getActivity();
		// The activity is checked here and again inside the Runnable, because it may start
		// finishing between posting and running.
		if(!isParentActivityAlive(activity)) {
			return;
		}

		// The level passed to the callback is shown as is, not read back from the current call as
		// updateSecurityLevel does.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Activity activity = getActivity();
		        if(!isParentActivityAlive(activity)) {
		        	return;
		        }
		        
		        //dismiss the spinner
		        dismissSecurityOverrideSpinnerDialog();
		        
		        //update displayed security classification level
		        callSecurityLevelText.setText(newSecurityClassificationLevel);
		        
		        //update the color for the security level text
		        updateSecurityLevelTextColor();
		    }
		});
	}

	/**
	 * Changing the security classification level has failed.
	 */
	@Override
	public void onSecurityClassificationIndicationFailed() {		
		Activity activity = getActivity();
		if(!isParentActivityAlive(activity)) {
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			@Override
		    public void run() {
		        Activity activity = getActivity();
		        if(!isParentActivityAlive(activity)) {
		        	return;
		        }
		        
		        //dismiss the spinner
		        dismissSecurityOverrideSpinnerDialog();
		        
		        //inform user
		    	Toast.makeText(getActivity(), R.string.security_classification_change_failed, Toast.LENGTH_SHORT).show();
		    }
		});
	}
	
	/**
	 * The "updated" toast appears only if the picker dialog is open at that moment; otherwise the
	 * level is refreshed without a message.
	 */
	@Override
	public void onSecurityClassificationUpdated() {
		Activity activity = getActivity();
		if(!isParentActivityAlive(activity)) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Activity activity = getActivity();
		        if(!isParentActivityAlive(activity)) {
		        	return;
		        }
		        
		    	//dismiss the spinner
		        if(securityOverrideSpinnerDialog != null && securityOverrideSpinnerDialog.isShowing()) {
		        	// Closing the dialog here is what limits the toast to the case where the
		        	// dialog was showing.
		        	dismissSecurityOverrideSpinnerDialog();
		        			        	
		        	//inform user
		        	Toast.makeText(getActivity(), R.string.security_classification_updated, Toast.LENGTH_SHORT).show();
		        }		

		        //Update the button visibility and state
		        securityControls.setVisibility(View.VISIBLE);
		        
		        //update the call's security level
		        updateSecurityLevel();
		    }
		});	
	}
	
	/**
	 * Security classification is disabled.
	 */
	@Override
	public void onSecurityClassificationDisabled() {
		Activity activity = getActivity();		
		if(!isParentActivityAlive(activity)) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Activity activity = getActivity();
		        if(!isParentActivityAlive(activity)) {
		        	return;
		        }
		        
		        //dismiss the spinner		        
		        dismissSecurityOverrideSpinnerDialog();
		        
		        //inform user
	        	Toast.makeText(getActivity(), R.string.security_classification_disabled, Toast.LENGTH_SHORT).show();
	        	
	            //Hide the security controls
		        securityControls.setVisibility(View.GONE);
		    }
		});		
	}
	
	/**
	 * Does nothing before the first dialog is built or when the dialog is already closed, so
	 * callers need no checks of their own.
	 */
	private void dismissSecurityOverrideSpinnerDialog() {
		if(securityOverrideSpinnerDialog != null && securityOverrideSpinnerDialog.isShowing()) {
			securityOverrideSpinnerDialog.dismiss();
		}
	}
	
	private void updateSecurityLevelTextColor() {
		// getContext returns null when the fragment is detached; the colour is then left as it
		// was.
		Context context = getContext();
		if(context != null) {
			// contentEquals compares the String with the displayed CharSequence by characters. If
			// the user picked a level other than the assigned one, the shown text no longer
			// matches and turns red; it returns to the secondary colour once it equals the
			// assigned level again.
			if(securityManager.getAssignedSecurityClassificationLevel().contentEquals(callSecurityLevelText.getText())) {
				callSecurityLevelText.setTextColor(ContextCompat.getColor(context, R.color.CallSecondaryText));
			} else {
				callSecurityLevelText.setTextColor(ContextCompat.getColor(context, R.color.CallSymbolicRed));		
			}
		}
	}
	
	/**
	 * Both buttons start disabled and not focusable; only onRecordingStarted, onRecordingEnabled
	 * or onRecordingPaused make them usable.
	 */
	private void initCallRecording(View v) {
		View recordingControls = v.findViewById(R.id.recordingControls);
		recInfoBar = (LinearLayout) v.findViewById(R.id.recordingInfo);
		recInfoMessage = (TextView) v.findViewById(R.id.recordingInfoMessage);

		recBtn = (ImageButton) v.findViewById(R.id.recBtn);
		recBtn.setOnClickListener(this);
		recBtn.setSelected(false);
		recBtn.setEnabled(false);
		recBtn.setFocusable(false);

		stopBtn = (ImageButton) v.findViewById(R.id.stopBtn);
		stopBtn.setOnClickListener(this);
		stopBtn.setEnabled(false);
		stopBtn.setFocusable(false);

		// When recording is disabled the listener is never registered, so no recording callback
		// reaches this fragment. The controls become INVISIBLE, keeping their layout space, while
		// the info views are GONE.
		if(!CallRecordingManager.getInstance().isCallRecordingEnabled()) {
			//Recording disabled
			recordingControls.setVisibility(View.INVISIBLE);
			recInfoBar.setVisibility(View.GONE);
			recInfoMessage.setVisibility(View.GONE);
		} else {
			//Recording enabled
			//Set the button bitmap
			recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
			recBtn.setSelected(false);
			recBtn.setFocusable(false);

			String mode = CallRecordingManager.getInstance().getMode();

			//Set the controls
			if("always".equals(mode)) {
				recordingControls.setVisibility(View.GONE);
			} else if("always-pause-resume".equals(mode)) {
				stopBtn.setVisibility(View.GONE);
			} else if("on-demand".equals(mode)) {
				stopBtn.setVisibility(View.GONE);
			} else if("on-demand-user-start".equals(mode)) {
				stopBtn.setVisibility(View.VISIBLE);
			}

			//If recording is already in progress update the UI visibility and state
			if(CallRecordingManager.getInstance().isRecording())
			{
				onRecordingStarted();
			} else {
				onRecordingEnabled();
			}

			// Registration comes after the initial state is set up, so recording callbacks always
			// find the button fields assigned.
			CallRecordingManager.getInstance().setCallRecordingEventListener(this);
		}
	}

	/**
	 * Only the two on-demand modes change anything here; in the "always" modes the buttons keep
	 * whatever state they had.
	 */
	private void onRecordingEnabled() {
		final Activity activity = getActivity();
		if(!isParentActivityAlive(activity)) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (!isParentActivityAlive(activity)) {
					return;
				}

				String mode = CallRecordingManager.getInstance().getMode();
				// In both modes the idle button uses the stopped drawable and is unselected, also
				// after a recording stops.
				if ("on-demand".equals(mode)) {
					recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
					recBtn.setSelected(false);
					recBtn.setEnabled(true);
					recBtn.setFocusable(true);
					recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));

					stopBtn.setVisibility(View.GONE);
					recInfoBar.setVisibility(View.GONE);
					recInfoMessage.setVisibility(View.GONE);
				} else if ("on-demand-user-start".equals(mode)) {
					recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
					recBtn.setSelected(false);
					recBtn.setEnabled(true);
					recBtn.setFocusable(true);
					recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));

					stopBtn.setVisibility(View.VISIBLE);
					stopBtn.setEnabled(false);
					stopBtn.setFocusable(false);
					recInfoBar.setVisibility(View.GONE);
					recInfoMessage.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * A selected recBtn with the started drawable marks active recording. The accessibility text
	 * reads "pause" in modes that can pause and "recording" in "on-demand".
	 */
	@Override
	public void onRecordingStarted() {
		final Activity activity = getActivity();
		if(!isParentActivityAlive(activity)) {
			return;
		}

		//Update the pause or resume button bitmap
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if(!isParentActivityAlive(activity)) {
					return;
				}

				String mode = CallRecordingManager.getInstance().getMode();
				if ("always".equals(mode)) {
					recBtn.setVisibility(View.GONE);
					stopBtn.setVisibility(View.GONE);
				} else if ("always-pause-resume".equals(mode)) {
					recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
					recBtn.setEnabled(true);
					recBtn.setFocusable(true);
					recBtn.setSelected(true);
					recBtn.setContentDescription(getString(R.string.accessibility_callrecording_pause));

					stopBtn.setVisibility(View.GONE);
				} else if ("on-demand".equals(mode)) {
					recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
					recBtn.setEnabled(true);
					recBtn.setFocusable(true);
					recBtn.setSelected(true);
					recBtn.setContentDescription(getString(R.string.accessibility_callrecording_recording));

					stopBtn.setVisibility(View.GONE);
				} else if ("on-demand-user-start".equals(mode)) {
					recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
					recBtn.setEnabled(true);
					recBtn.setFocusable(true);
					recBtn.setSelected(true);
					recBtn.setContentDescription(getString(R.string.accessibility_callrecording_pause));

					stopBtn.setVisibility(View.VISIBLE);
					stopBtn.setEnabled(true);
					stopBtn.setFocusable(true);
				}

				// Whatever the mode, the info bar shows the recording message, even in "always"
				// where both buttons are hidden.
				recInfoBar.setVisibility(View.VISIBLE);
				recInfoMessage.setVisibility(View.VISIBLE);
				recInfoMessage.setText(R.string.call_recording_recording);
			}
		});
	}

	/**
	 * In the two "always" modes, a stop is shown as the unavailable state; other modes return to
	 * the idle on-demand state. No activity check is needed here because both targets check for
	 * themselves.
	 */
	@Override
	public void onRecordingStopped() {
		String mode = CallRecordingManager.getInstance().getMode();
		if ("always-pause-resume".equals(mode) || "always".equals(mode)) {
			onRecordingActionFail();
		} else {
			onRecordingEnabled();
		}
	}

	/**
	 * The drawable is left unchanged; only the selected flag and the description move to the
	 * resume state. The stop button is enabled but keeps its current visibility.
	 */
	@Override
	public void onRecordingPaused() {
		final Activity activity = getActivity();
		if(!isParentActivityAlive(activity)) {
			return;
		}

		//Update the button states and show the paused message
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if(!isParentActivityAlive(activity)) {
					return;
				}
				recBtn.setSelected(false);
				recBtn.setEnabled(true);
				recBtn.setFocusable(true);
				recBtn.setContentDescription(getString(R.string.accessibility_callrecording_resume));

				stopBtn.setEnabled(true);
				stopBtn.setFocusable(true);

				recInfoBar.setVisibility(View.VISIBLE);
				recInfoMessage.setVisibility(View.VISIBLE);
				recInfoMessage.setText(R.string.call_recording_paused);
			}
		});
	}

	/**
	 * Leaves both buttons disabled until a later started, enabled or paused callback re-enables
	 * them.
	 */
	private void onRecordingActionFail() {
		final Activity activity = getActivity();
		if(!isParentActivityAlive(activity)) {
			return;
		}

		//Disable the buttons and show the unavailable message
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if(!isParentActivityAlive(activity)) {
					return;
				}

				recBtn.setEnabled(false);
				recBtn.setFocusable(false);
				recBtn.setContentDescription(getString(R.string.accessibility_callrecording_start));

				stopBtn.setEnabled(false);
				stopBtn.setFocusable(false);

				recInfoBar.setVisibility(View.VISIBLE);
				recInfoMessage.setVisibility(View.VISIBLE);
				recInfoMessage.setText(R.string.call_recording_unavailable);
			}
		});
	}
	
    /**
     * Views are matched by identity against the stored fields; clicks on any other view do
     * nothing.
     */
    @Override
    public void onClick(View v) {
    	if(v == securityOverrideSpinner) {
    		//Create the security classification spinner list
    		final ArrayList<String> items = securityManager.getAllowedSecurityClassificationLevels();
    		// With no allowed levels, no dialog is built and the field keeps its previous value.
    		if(items == null || items.isEmpty()) {
    			return;
    		}
    		
    		ArrayList<SpinnerListItem> spinnerItems = new ArrayList<SpinnerListItem>();
    		for(String item : items) {
    			SpinnerListItem spinnerItem  = new SpinnerListItem(item);
    			// The current level is marked case-insensitively, so a current level of "abc"
    			// checks an item "ABC".
    			if(securityManager.getCurrentSecurityClassificationLevel().equalsIgnoreCase(item)) {
    				spinnerItem.setChecked(true);
    			}
    			spinnerItems.add(spinnerItem);
    		}
    		
    		Activity activity = getActivity();
    		if(!isParentActivityAlive(activity)) {
    			return;
    		}
    		
    		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
    				
    		ListView list = new ListView(activity);
    		list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
    		list.setDividerHeight(1);
    		list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
    		SpinnerListAdapter adapter = new SpinnerListAdapter(activity, spinnerItems);
    		list.setAdapter(adapter);
    		builder.setTitle(R.string.change_my_classification_level)
    			   .setContentView(list)
    			   .setNegativeButton(R.string.call_cancel, null);
    		// The field is set before the item listener is attached, so the dismiss call in that
    		// listener always finds this dialog.
    		securityOverrideSpinnerDialog = builder.build();
    		
    		//Set listener to handle when an item is selected
    		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				//Close the spinner dialog
    				dismissSecurityOverrideSpinnerDialog();

    				//Set the new security classification level
    				securityManager.modifySecurityClassificationLevel(items.get(position));
    			}
    		});
    		
    		securityOverrideSpinnerDialog.show();
    	} else if(v == recBtn) {
    		// recBtn stays disabled until a recording callback re-enables it, so further taps are
    		// ignored while the request is pending.
    		recBtn.setEnabled(false);
    		recBtn.setFocusable(false);

    		recInfoBar.setVisibility(View.VISIBLE);
    		recInfoMessage.setVisibility(View.VISIBLE);
    		recInfoMessage.setText(R.string.call_recording_processing);

    		// Not recording leads to start; recording and paused leads to resume; recording and
    		// not paused leads to pause.
    		if(!CallRecordingManager.getInstance().isRecording()) {
    			CallRecordingManager.getInstance().startRecording();
    		} else if(CallRecordingManager.getInstance().isPaused()) {
    			CallRecordingManager.getInstance().resumeRecording();
			} else {
    			CallRecordingManager.getInstance().pauseRecording();
			}
    	} else if(v == stopBtn) {
    		// Only recBtn is disabled here; stopBtn stays enabled until a callback changes it.
    		recBtn.setEnabled(false);
    		recBtn.setFocusable(false);

			recInfoBar.setVisibility(View.VISIBLE);
			recInfoMessage.setVisibility(View.VISIBLE);
			recInfoMessage.setText(R.string.call_recording_processing);

			CallRecordingManager.getInstance().stopRecording();
    	}
    }

	/**
	 * Convenience method to determine if the parent activity of this fragment
	 * is still considered to be alive.
	 * 
	 * @return true if the parent activity is not finishing
	 */
	private boolean isParentActivityAlive(Activity activity) {
		// Returns false when the fragment has no activity, as before attach or after detach, or
		// when the activity is finishing.
		if(activity == null || activity.isFinishing()) {
			return false;
		}
		return true;
	}
}
