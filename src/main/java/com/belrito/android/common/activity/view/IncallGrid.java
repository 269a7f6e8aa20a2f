/*
 * Lays out in-call function buttons in a grid of two rows of at most three. initView must run
 * first: it asks the call function manager for its function codes and builds one IncallGridButton
 * per recognized code, keyed by the manager's ordering key. rebuild() then merges the manager's
 * visible keys with the add and remove edits, places the buttons and blank fillers in the rows,
 * and puts focus back on the button that had it. Clicks are forwarded as function codes to the
 * listener. The context must be an Activity, because rebuild and handleFocus cast it to one.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.CallFunctionEventListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.module.ICallFunctionManager;
import com.belrito.android.util.SipUtils;

import java.util.Map.Entry;
import java.util.TreeMap;

import org.belrito.android.calling.R;

public class IncallGrid extends LinearLayout implements View.OnClickListener {

	/**
	 * Six slots in all; rebuild places only the first six visible buttons in ascending key order
	 * and skips the rest.
	 */
	private final static int TOP_ROW_CAPACITY = 3;
	private final static int BOTTOM_ROW_CAPACITY = 3;
	private final static int TOTAL_CAPACITY = TOP_ROW_CAPACITY + BOTTOM_ROW_CAPACITY;

	/**
	 * Keyed by the manager's ordering key, so TreeMap iteration fixes the left-to-right,
	 * top-to-bottom order of the grid.
	 */
	private TreeMap<Integer, IncallGridButton> availableButtonsMap = new TreeMap<Integer, IncallGridButton>();
	/**
	 * The subset shown by the last rebuild; the add, remove and set methods act on this map.
	 */
	private TreeMap<Integer, IncallGridButton> visibleButtonsMap = new TreeMap<Integer, IncallGridButton>();
	/** Function to whether addButton (true) or removeButton (false) last set it; rebuild() keeps these. */
	private TreeMap<Integer, Boolean> editedFunctions = new TreeMap<Integer, Boolean>();

	private Context context;
	private ICallFunctionManager callFunctionManager;
	private CallFunctionEventListener mCallFunctionEventListener;

	private final View leftMargin;
	private final View rightMargin;
	private final View bottomMargin;

	public IncallGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Because the layout is attached to this view, inflate returns this view, so the lookups
		// search the inflated children.
		LinearLayout content = (LinearLayout) inflater.inflate(R.layout.incall_grid, this, true);
		leftMargin = content.findViewById(R.id.leftMargin);
		rightMargin = content.findViewById(R.id.rightMargin);
		bottomMargin = content.findViewById(R.id.bottomMargin);
	}

	public void initView(ICallFunctionManager callFunctionManager) {

		// The margin views show only for the tablet layout and are removed from layout otherwise.
		if (CallController.getInstance().isTabletSpecific()) {
			leftMargin.setVisibility(VISIBLE);
			rightMargin.setVisibility(VISIBLE);
			bottomMargin.setVisibility(VISIBLE);
		}
		else {
			leftMargin.setVisibility(GONE);
			rightMargin.setVisibility(GONE);
			bottomMargin.setVisibility(GONE);
		}
		
		this.callFunctionManager = callFunctionManager;
		// Each entry maps an ordering key to a function code; the key becomes the button's key in
		// availableButtonsMap.
		TreeMap<Integer, Integer> availableButtons = callFunctionManager.getVoiceFunctions();
		
		for (Entry<Integer, Integer> entry : availableButtons.entrySet()) {
			// -1 marks a resource not set by the switch.
			int iconId = -1;
			int titleId = -1;
			int resId = -1;
			boolean isToggle = false;
			Integer function = entry.getValue();
			switch (function) {
				case 12:
					iconId = R.drawable.call_btn_addvideo;
					titleId = R.string.video_menu_title_voiceonly;
					resId = R.id.audio_call_control_voiceonly;
					break;
				case 3:
					iconId = R.drawable.call_btn_addvideo;
					titleId = R.string.btn_call_add_video;
					resId = R.id.audio_call_control_addvideo;
					break;
				case 0:
					iconId = R.drawable.call_btn_mute;
					titleId = R.string.btn_call_mute_value;
					resId = R.id.audio_call_control_mute;
					isToggle = true;
					break;
				case 1:
					iconId = R.drawable.call_btn_hold;
					titleId = R.string.btn_call_hold_value;
					resId = R.id.audio_call_control_hold;
					break;
				case 2:
					iconId = R.drawable.call_btn_speaker;
					titleId = R.string.btn_call_speaker_value;
					resId = R.id.audio_call_control_speaker;
					isToggle = true;
					break;
				case 5:
					iconId = R.drawable.call_btn_add;
					titleId = R.string.new_call;
					resId = R.id.audio_call_control_newcall;
					break;
				case 4:
					iconId = R.drawable.call_btn_dialpad;
					titleId = R.string.btn_call_keypad_value;
					resId = R.id.audio_call_control_dialpad;
					break;
				case 6:
					iconId = R.drawable.call_btn_swapcall;
					titleId = R.string.swap;
					resId = R.id.audio_call_control_swapcall;
					break;
				case 7:
					iconId = R.drawable.call_btn_merge;
					titleId = R.string.btn_call_merge_value;
					resId = R.id.audio_call_control_merge;
					break;
				case 10:
					iconId = R.drawable.call_btn_conference;
					titleId = R.string.conference;
					resId = R.id.audio_call_control_conference;
					break;
				case 9:
					iconId = R.drawable.call_btn_transfer;
					titleId = R.string.transfer;
					resId = R.id.audio_call_control_transfer;
					break;
				case 8:
					iconId = R.drawable.call_btn_add_participant;
					titleId = R.string.btn_call_add_participant;
					resId = R.id.audio_call_control_add_participant;
					break;
			}
			// A code not handled by the switch leaves titleId at -1, so no button is made and its
			// key stays absent from availableButtonsMap.
			if (titleId != -1) {
				IncallGridButton button = new IncallGridButton(context, iconId, titleId, function, isToggle);
				
				if (resId != -1) {
					button.setId(resId);
				}
				
				availableButtonsMap.put(entry.getKey(), button);
			}
		}
	}

	/**
	 * Redraws both rows from the manager's current visible functions, with the functions added or
	 * removed through addButton and removeButton. The add, remove and set methods below only edit
	 * the maps or the buttons, so layout changes appear after the next rebuild().
	 */
	public void rebuild() {

		// Save the focused element.
		View view = ((Activity) context).getCurrentFocus();
		// -1 means the focused view, if any, is not a grid button, so handleFocus matches nothing.
		int focusedFunction = -1;
		if (view instanceof IncallGridButton) {
			focusedFunction = ((IncallGridButton) view).getFunction();
		}

		TreeMap<Integer, Integer> buttons = callFunctionManager.getVisibleVoiceFunctions();
		visibleButtonsMap.clear();
		for (Integer key : buttons.keySet()) {
			// Each visible key is looked up by key in availableButtonsMap.
			visibleButtonsMap.put(key, availableButtonsMap.get(key));
		}
		// Edits win over the manager and are matched by function code, not key. Example: manager
		// keys {0, 1} and an edit of true for the function at key 2 give visible keys {0, 1, 2}.
		for (Entry<Integer, IncallGridButton> entry : availableButtonsMap.entrySet()) {
			Boolean added = editedFunctions.get(entry.getValue().getFunction());
			if (added != null && added) {
				visibleButtonsMap.put(entry.getKey(), entry.getValue());
			} else if (added != null) {
				visibleButtonsMap.remove(entry.getKey());
			}
		}
		LinearLayout topRow = (LinearLayout) findViewById(R.id.gridTopRow);
		LinearLayout bottomRow = (LinearLayout) findViewById(R.id.gridBottomRow);
		// Detaching the old children lets the same button objects be added again below.
		topRow.removeAllViews();
		bottomRow.removeAllViews();
		int counter = 0;

		// Separators are a fixed 1 dp wide; the weighted buttons share the rest of the row
		// equally.
		int separatorWidth = SipUtils.translateDIPToPixels(context, 1.0);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// One params object is shared by every button in both rows, so each gets weight 1.
		params.weight = 1;

		for (int key : visibleButtonsMap.keySet()) {

			IncallGridButton button = visibleButtonsMap.get(key);
			// The tag is what setButtonEnabled and setButtonSelected find with findViewWithTag, so
			// they reach only buttons placed by a rebuild.
			button.setTag(button.getFunction());
			button.setOnClickListener(this);
			
			// Counters 0 to 2 fill the top row and 3 to 5 the bottom row; a separator goes before
			// every button except the first of its row.
			if (counter < TOP_ROW_CAPACITY) {
				if (counter > 0) {
					View separator = new View(context);
					separator.setLayoutParams(new LinearLayout.LayoutParams(separatorWidth, LayoutParams.MATCH_PARENT));
					topRow.addView(separator);
				}
				topRow.addView(button, params);
				counter++;
			}
			else if (counter < TOTAL_CAPACITY) {
				if (counter > TOP_ROW_CAPACITY) {
					View separator = new View(context);
					separator.setLayoutParams(new LinearLayout.LayoutParams(separatorWidth, LayoutParams.MATCH_PARENT));
					bottomRow.addView(separator);
				}
				bottomRow.addView(button, params);
				counter++;
			}
		}

		// If needed, fill empty spaces in the bottom row.
		if (counter > TOP_ROW_CAPACITY) {
			bottomRow.setVisibility(View.VISIBLE);

			while (counter < TOTAL_CAPACITY) {
				View separator = new View(context);
				separator.setLayoutParams(new LinearLayout.LayoutParams(separatorWidth, LayoutParams.MATCH_PARENT));
				bottomRow.addView(separator);
				// A filler has no icon, title or function and gets no click listener, so it never
				// reaches onClick.
				IncallGridButton button = new IncallGridButton(context, -1, -1, -1, false);
				bottomRow.addView(button, params);
				counter++;
			}
		}
		else {
			bottomRow.setVisibility(View.GONE);
		}

		// Restore the focused element.
		handleFocus(focusedFunction);
	}

	/**
	 * Runs at once when already on the UI thread, otherwise posts. Only a button that is enabled
	 * or selected takes focus.
	 */
	private void handleFocus(final int focusedFunction) {
		 
		((Activity) context).runOnUiThread(new Runnable() {
		        public void run(){
		    		for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet()) {
		    			IncallGridButton button = entry.getValue();
		    			if (focusedFunction == button.getFunction() && (button.isEnabled() || button.isSelected())) {
		    				button.requestFocus();
		    			}
		    		}
		        }
		    });
	}

	@Override
	public void onClick(View view) {
		
		// Views other than grid buttons are ignored, as are clicks while no listener is set.
		if (view instanceof IncallGridButton) {
			IncallGridButton button = (IncallGridButton) view;
			int function = button.getFunction();

			if (mCallFunctionEventListener != null) {
				mCallFunctionEventListener.onCallFunctionEvent(function);
			}
		}
	}

	public void setButtonEnabled(int function, boolean isEnabled) {

		// Returns null, and so does nothing, for a function not placed by rebuild.
		IncallGridButton button = (IncallGridButton) this.findViewWithTag(function);
		if (button != null) {
			button.setEnabled(isEnabled);
			// Focusability follows enabled, so disabled buttons are skipped by focus navigation.
			button.setFocusable(isEnabled);
		}
	}

	public void setButtonSelected(int function, boolean isSelected) {

		IncallGridButton button = (IncallGridButton) this.findViewWithTag(function);
		if (button != null) {
			button.setSelected(isSelected);
		}
	}

	public void addButton(int function) {
		// The edit is stored before the checks, so a later rebuild shows the function even if no
		// button exists yet or it is already visible.
		editedFunctions.put(function, true);
		for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet()) {
		    if (function == entry.getValue().getFunction()) {
		    	return;
		    }
		}
		
		for (Entry<Integer, IncallGridButton> entry : availableButtonsMap.entrySet()) {
		    if (function == entry.getValue().getFunction()) {
		    	// The button keeps its original key, so after the next rebuild it takes its usual
		    	// place in the order.
		    	visibleButtonsMap.put(entry.getKey(), entry.getValue());
		    	return;
		    }
		}
	}

	public void removeButton(int function) {
		// Stored first so the next rebuild hides the function even when the manager lists it as
		// visible.
		editedFunctions.put(function, false);
		for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet()) {
		    if (function == entry.getValue().getFunction()) {
		    	visibleButtonsMap.remove(entry.getKey());
		    	// Returning right after the remove ends the iteration before the changed map is
		    	// stepped again.
		    	return;
		    }
		}
	}

	public void setButtonIcon(int function, int iconId) {
		
		// Only a visible button is changed. The new drawable is only stored; it appears when
		// update runs as the button is next attached, for example when rebuild adds it again.
		for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet()) {
		    if (function == entry.getValue().getFunction()) {
		    	entry.getValue().setIcon(iconId);
		    	return;
		    }
		}
	}

	public void setButtonTitle(int function, int titleId) {
		
		for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet()) {
		    if (function == entry.getValue().getFunction()) {
		    	entry.getValue().setTitle(titleId);
		    	return;
		    }
		}
	}

	public void setButtonDescription(int function, int descriptionId) {
		
		for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet()) {
		    if (function == entry.getValue().getFunction()) {
		    	entry.getValue().setDescription(descriptionId);
		    	return;
		    }
		}
	}
	
	public void setButtonToggle(int function, boolean isToggle) {
		for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet()) {
		    if (function == entry.getValue().getFunction()) {
		    	// Like the icon, the toggle underbar changes only when the button is next attached
		    	// to a window.
		    	entry.getValue().setToggle(isToggle);
		    	return;
		    }
		}
	}

	/**
	 * Sets the listener notified when a grid button is clicked.
	 * 
	 * @param callFunctionEventListener
	 *            The listener.
	 */
	public void setCallFunctionEventListener(CallFunctionEventListener callFunctionEventListener) {
		
		this.mCallFunctionEventListener = callFunctionEventListener;
	}

}
