/*
 * Shows one horizontal row of call-function buttons: the functions of the map given to initView,
 * then button 9 while transferTalkFirst is set. Each button is built once per function from the
 * BUTTONS table and then cached. Calls to setButtonEnabled, setButtonCount and the other setters
 * before or between rebuilds therefore change the same view that rebuild() adds later. rebuild()
 * clears the row and adds buttons in the map's ascending key order. A click sends the button's
 * function code to the listener.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallFunctionEventListener;

import java.util.HashMap;
import java.util.TreeMap;

import org.belrito.android.calling.R;

/**
 * The one-row button grid of the call-control overlay. It shows the functions of a position to
 * function map (the manager's live map, read again on every rebuild()), followed by the
 * transfer-complete button (9) while a talk-first transfer waits. A click sends the button's
 * function to the CallFunctionEventListener.
 */
public class PhoneCallControlGrid extends LinearLayout implements View.OnClickListener {

    /** Function code, icon, title, and 1 for a toggle, of each button the overlay can show. */
    private static final int[][] BUTTONS = {
            {0, R.drawable.call_btn_mute, R.string.btn_call_mute_value, 1},
            {1, R.drawable.call_btn_hold, R.string.btn_call_hold_value, 0},
            {2, R.drawable.call_btn_speaker, R.string.btn_call_speaker_value, 1},
            {3, R.drawable.call_btn_addvideo, R.string.btn_call_add_video, 0},
            {9, R.drawable.call_btn_transfer, R.string.transfer, 0},
            {12, R.drawable.call_btn_addvideo, R.string.video_menu_title_voiceonly, 0},
            {13, R.drawable.call_btn_overflow, R.string.btn_call_more, 0},
            {18, R.drawable.call_btn_chat, R.string.btn_call_chat, 0}};

    /**
     * initView keeps the caller's map itself rather than a copy. Iterating its values follows
     * ascending keys, so a function's key sets its place in the row.
     */
    private TreeMap<Integer, Integer> functions = new TreeMap<Integer, Integer>();
    /**
     * Cache of buttons by function code. It lives across rebuild(), so enabled, selected, icon and
     * badge state survive removeAllViews().
     */
    private final HashMap<Integer, IncallGridButton> buttons = new HashMap<Integer, IncallGridButton>();
    /**
     * Badge TextView per function, made by the first setButtonCount for that function and added
     * inside the button.
     */
    private final HashMap<Integer, TextView> counts = new HashMap<Integer, TextView>();
    /**
     * When true, rebuild() adds button 9 after all mapped functions.
     */
    private boolean transferTalkFirst;
    private CallFunctionEventListener callFunctionEventListener;

    public PhoneCallControlGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Horizontal orientation with the weighted LayoutParams in addButton splits the width
        // evenly among the buttons.
        setOrientation(HORIZONTAL);
    }

    public void initView(TreeMap<Integer, Integer> functions) {
        this.functions = functions;
    }

    /**
     * A function with no entry in BUTTONS gets no button here, because addButton skips the null it
     * gets back.
     */
    public void rebuild() {
        removeAllViews();
        for (Integer function : functions.values()) {
            addButton(function);
        }
        // Button 9 is added last, whatever positions the map holds.
        if (transferTalkFirst) {
            addButton(9);
        }
    }

    private void addButton(int function) {
        IncallGridButton button = button(function);
        if (button != null) {
            // Width 0 with weight 1 gives every button an equal share. With four buttons, each
            // takes a quarter of the row.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * The button of a function, made on first use so states set before rebuild() are kept; null for
     * a function the overlay has no button for.
     */
    private IncallGridButton button(int function) {
        IncallGridButton button = buttons.get(function);
        // The button == null condition ends the search once a cached or newly made button exists,
        // so each function is built at most once.
        for (int i = 0; button == null && i < BUTTONS.length; i++) {
            if (BUTTONS[i][0] == function) {
                // The last column equal to 1 makes a toggle button, which in the table applies to
                // mute (0) and speaker (2).
                button = new IncallGridButton(getContext(), BUTTONS[i][1], BUTTONS[i][2], function, BUTTONS[i][3] == 1);
                button.setTag(Integer.valueOf(function));
                button.setOnClickListener(this);
                buttons.put(function, button);
            }
        }
        return button;
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped while no listener is set.
        if (callFunctionEventListener != null) {
            // The cast holds because this class registers itself as click listener only on
            // IncallGridButton views.
            callFunctionEventListener.onCallFunctionEvent(((IncallGridButton) view).getFunction());
        }
    }

    public void setButtonEnabled(int function, boolean isEnabled) {
        IncallGridButton button = button(function);
        if (button != null) {
            button.setEnabled(isEnabled);
            // Focusability follows the enabled state, so a disabled button cannot take key focus.
            button.setFocusable(isEnabled);
        }
    }

    public void setButtonSelected(int function, boolean isSelected) {
        IncallGridButton button = button(function);
        if (button != null) {
            button.setSelected(isSelected);
        }
    }

    /**
     * A badge with the count in the button's corner; hidden at 0.
     */
    public void setButtonCount(int function, int count) {
        IncallGridButton button = button(function);
        if (button == null) {
            return;
        }
        // One badge per function is reused across calls, so repeated counts only change its text.
        TextView badge = counts.get(function);
        if (badge == null) {
            badge = new TextView(getContext());
            badge.setTextColor(ContextCompat.getColor(getContext(), R.color.call_white));
            badge.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.CallSymbolicRed));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The two rules place the badge in the button's top-right corner.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            button.addView(badge, params);
            counts.put(function, badge);
        }
        badge.setText(String.valueOf(count));
        // Zero or a negative count hides the badge with GONE. For example, 3 shows "3", while 0
        // hides it without removing it.
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    public void setButtonIcon(int function, int iconId) {
        IncallGridButton button = button(function);
        if (button != null) {
            button.setIcon(iconId);
        }
    }

    public void setButtonTitle(int function, int titleId) {
        IncallGridButton button = button(function);
        if (button != null) {
            button.setTitle(titleId);
        }
    }

    public void setButtonDescription(int function, int descriptionId) {
        IncallGridButton button = button(function);
        if (button != null) {
            button.setDescription(descriptionId);
        }
    }

    public void setButtonToggle(int function, boolean isToggle) {
        IncallGridButton button = button(function);
        if (button != null) {
            button.setToggle(isToggle);
        }
    }

    public void setTransferTalkFirst(boolean transferTalkFirst) {
        this.transferTalkFirst = transferTalkFirst;
        // Rebuilding at once shows or removes button 9 without waiting for the next rebuild()
        // call.
        rebuild();
    }

    public void enableTransferTalkFirst(boolean enable) {
        // This only changes button 9's enabled state. If the button was never made it is created
        // now, so the state is kept for when it is shown.
        setButtonEnabled(9, enable);
    }

    public void setCallFunctionEventListener(CallFunctionEventListener callFunctionEventListener) {
        this.callFunctionEventListener = callFunctionEventListener;
    }
}
