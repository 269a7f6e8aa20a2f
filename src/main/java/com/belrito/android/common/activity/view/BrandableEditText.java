/*
 * Tints the field's background with the CallPrimaryButton colour in both constructors, so the same
 * tint applies whether the field is made in code or inflated from a layout.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import org.belrito.android.calling.R;

/**
 * An input field tinted with the calling library's primary colour.
 */
public class BrandableEditText extends AppCompatEditText {

    public BrandableEditText(Context context) {
        super(context);
        brand(context);
    }

    public BrandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        brand(context);
    }

    private void brand(Context context) {
        setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.CallPrimaryButton)));
    }
}
