package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belrito.android.util.DynamicBranding;

import org.belrito.android.calling.R;

/**
 * The mute button of a current-calls row; selected while the call is muted.
 */
public class CurrentCallMuteButton extends TintableImageView {

    public CurrentCallMuteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.call_btn_mute);
        setColorFilter(DynamicBranding.getTintableStateColor(context));
    }

    public void setToggle(boolean muted) {
        setSelected(muted);
    }
}
