package com.belrito.android.utils;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityUtils {

    /**
     * Has a screen reader speak the text through the view, when accessibility is on and both are there.
     */
    public static void announceForAccessibilityCompat(Context ctx, View view, CharSequence text) {
        if (ctx == null || view == null || text == null) {
            return;
        }
        AccessibilityManager manager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            view.announceForAccessibility(text);
        }
    }
}
