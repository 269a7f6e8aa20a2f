package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import org.belrito.android.calling.R;

/**
 * An image view that recolors its drawable with a color filter, either picked from a
 * ColorStateList for the current drawable state or a single color. The color state list wins when
 * it is stateful; otherwise a nonzero single color is used. drawableStateChanged reapplies the
 * chosen filter on every state change such as press or select. The one-argument constructor reads
 * no attributes, so it starts with neither tint.
 */
public class TintableImageView extends AppCompatImageView {

	private ColorStateList tintColorStateList;
	/**
	 * 0, no single color, until the tintColor attribute or setSingleColorFilter gives one.
	 */
	private int tintColor = 0;

	public TintableImageView(Context ctx) {
		super(ctx);
	}

	public TintableImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		initialize(ctx, attrs, 0);
	}

	public TintableImageView(Context ctx, AttributeSet attrs, int defaultStyle) {
		super(ctx, attrs, defaultStyle);
		initialize(ctx, attrs, defaultStyle);
	}

	private void initialize(Context ctx, AttributeSet attrs, int defaultStyle) {
		
		TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defaultStyle, 0);
		tintColorStateList = attributes.getColorStateList(R.styleable.TintableImageView_tintRef);
		tintColor = attributes.getColor(R.styleable.TintableImageView_tintColor, 0);

		attributes.recycle();
		
	}

	public void setColorFilter(ColorStateList tintColorStateList) {
		this.tintColorStateList = tintColorStateList;
		updateColorFilterWithTintStateList();
	}

	public void setSingleColorFilter(int tintColor) {
		
		this.tintColor = tintColor;
		updateColorFilterWithTintSingleColor();
	}

	@Override
	protected void drawableStateChanged() {
		
		// A non-stateful list is not reapplied here; it takes effect only through setColorFilter.
		if (this.tintColorStateList != null && this.tintColorStateList.isStateful()) {
			updateColorFilterWithTintStateList();
		}
		else if (tintColor != 0) {
			updateColorFilterWithTintSingleColor();
		}
		
		super.drawableStateChanged();
	}

	private void updateColorFilterWithTintStateList() {
		// The color matching the current drawable state is used, or 0 when no state matches.
		super.setColorFilter(this.tintColorStateList.getColorForState(getDrawableState(), 0));
	}

	private void updateColorFilterWithTintSingleColor() {
		// The int overload of ImageView.setColorFilter tints with SRC_ATOP mode.
		super.setColorFilter(this.tintColor);
	}
	
}
