/*
 * Builds the keypad in code: a digits line above rows of buttons laid out from KEYS, three keys to
 * a row. A touch handler on each key appends the key and calls the listener on the first touch,
 * not on release. show either replaces the digits or keeps them, and only shows the window when it
 * is not already up.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.belrito.android.calling.R;

/**
 * The in-call keypad, shown at the bottom of the anchor's window. Each key sends its digit to the
 * listener the moment it is touched (so the DTMF tone starts with the touch) and adds it to the
 * digits line.
 */
public class DialpadPopupWindow extends PopupWindow {

    public interface OnDialpadNumberEventListener {
        void onStartTouchDialpadNumber(char keyPressed);
    }

    private static final String KEYS = "123456789*0#";

    private final View anchor;
    private final TextView digits;

    public DialpadPopupWindow(Activity activity, View anchor, final OnDialpadNumberEventListener listener) {
        super(activity);
        this.anchor = anchor;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(ContextCompat.getColor(activity, R.color.CallContentBackground));
        digits = new TextView(activity);
        digits.setGravity(Gravity.CENTER);
        digits.setTextColor(ContextCompat.getColor(activity, R.color.call_white));
        digits.setTextSize(28);
        content.addView(digits);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length(); i++) {
            // A new row starts at every third key, so indexes 0, 3, 6 and 9 open the rows "123",
            // "456", "789" and "*0#".
            if (i % 3 == 0) {
                row = new LinearLayout(activity);
                content.addView(row);
            }
            final char key = KEYS.charAt(i);
            Button button = new Button(activity);
            button.setText(String.valueOf(key));
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        digits.append(String.valueOf(key));
                        // The listener is called without a null check, so the constructor needs a
                        // non-null one.
                        listener.onStartTouchDialpadNumber(key);
                    }
                    // Returning false passes the touch on to the button, so it still shows its
                    // pressed state and handles clicks.
                    return false;
                }
            });
            // Width 0 with weight 1 gives each of the three keys an equal share of the row.
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable lets the popup take key input, such as back.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public String getDigitsText() {
        return digits.getText().toString();
    }

    /**
     * Shows the keypad with the given digits (null keeps the digits typed so far).
     */
    public void show(String digitsText) {
        if (digitsText != null) {
            digits.setText(digitsText);
        }
        // The isShowing check lets show be called again just to change the digits, without showing
        // the window twice.
        if (!isShowing()) {
            showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }
}
