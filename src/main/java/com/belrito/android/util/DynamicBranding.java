/*
 * Builds the call screens' backgrounds and tint lists from the library's colour resources,
 * resolving them for the given context on each call. Every method returns a new object, so no
 * drawable is shared between views.
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

import org.belrito.android.calling.R;

/**
 * The branded backgrounds and tints of the call screens, made from the library's colours.
 */
public class DynamicBranding {

    public static Drawable getCallBarBackground(Context ctx) {
        return new ColorDrawable(ContextCompat.getColor(ctx, R.color.CallBarBackground));
    }

    /**
     * Clear, and the pressed colour while pressed.
     */
    public static Drawable getCallButtonBackground(Context ctx) {
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable takes the first state set that matches, so the pressed entry must
        // come before the empty set, which matches every state.
        background.addState(new int[] {android.R.attr.state_pressed},
                new ColorDrawable(ContextCompat.getColor(ctx, R.color.CallButtonPressed)));
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return background;
    }

    public static Drawable getCallButtonUnderbar(Context ctx) {
        return new ColorDrawable(ContextCompat.getColor(ctx, R.color.CallPrimaryButton));
    }

    /**
     * The primary colour when pressed or selected, grey when disabled, the symbol colour otherwise.
     */
    public static ColorStateList getTintableStateColor(Context ctx) {
        int active = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        // Rows are tried in order and the first match wins, so a disabled view that is pressed or
        // selected still gets the primary colour. The empty last row is the fallback.
        return new ColorStateList(new int[][] {
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {-android.R.attr.state_enabled},
                {}},
                new int[] {active, active,
                        ContextCompat.getColor(ctx, R.color.CallSecondaryText),
                        ContextCompat.getColor(ctx, R.color.CallSymbol)});
    }
}
