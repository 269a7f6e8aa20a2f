package com.belrito.android.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import org.belrito.android.calling.R;

/**
 * The colours the call screens draw with. A host sets its own subclass through
 * ICallController.setColorProvider; this one gives the library's colours.
 */
public class ColorProvider {

    public int getPrimaryButton(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
    }

    public int getSecondaryBackground(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallSecondaryBackground);
    }
}
