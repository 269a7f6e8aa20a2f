/*
 * One grid tile: an icon, a title and an underbar shown for toggle buttons, tagged with the
 * function code it stands for. State is held in fields, and update() copies it to the child views;
 * update runs when the view is built from XML and on every attach to a window. The code-built
 * constructor takes resource ids where -1 means none and relies on that attach to show its icon.
 * setTitle and setDescription push text at once on the UI thread, so they need an Activity
 * context.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.util.DynamicBranding;

import org.belrito.android.calling.R;

public class IncallGridButton extends RelativeLayout {

	private Context context;
	private ImageView iconHolder;
	private TextView titleHolder;
	private StateListDrawable icon;
	private String title;
	/**
	 * Starts empty so the content description is just the title followed by a line break.
	 */
	private String description = "";
	private boolean isToggle;
	private View toggle;
	/**
	 * -1 means no function; blank filler buttons keep it.
	 */
	private int function = -1;
	
	public IncallGridButton(Context context, int iconId, int titleId, int function, boolean isToggle) {
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.incall_grid_button, this, true);
		initView();
		setIcon(iconId);
		setTitle(titleId);
		setFunction(function);
		setToggle(isToggle);
	}
	
	public IncallGridButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.incall_grid_button, this, true);
		loadAttributes(attrs);
		initView();
		update();
	}

	@Override
	protected void onAttachedToWindow() {
		// Refreshes the children from the fields before attaching, which is how icon and toggle
		// changes made while detached take effect.
		update();
		super.onAttachedToWindow();
	}

	private void loadAttributes(AttributeSet attrs) {
	    TypedArray attributes = 
	      context.obtainStyledAttributes(attrs, 
	                                     R.styleable.IncallGridButton, 
	                                     0, 0);

	    // The drawable must be a StateListDrawable or the cast throws; a missing attribute gives
	    // null, which update hides.
	    icon = (StateListDrawable) attributes.getDrawable(R.styleable.IncallGridButton_buttonIcon);
	    title = attributes.getString(R.styleable.IncallGridButton_buttonTitle);
	    isToggle = attributes.getBoolean(R.styleable.IncallGridButton_buttonIsToggle, false);
	    
	    // Returns the TypedArray to the framework; the values have already been copied into
	    // fields.
	    attributes.recycle();
	}

	private void initView() {
		
		iconHolder = (ImageView) findViewById(R.id.icon);
		titleHolder = (TextView)findViewById(R.id.title);
		toggle = findViewById(R.id.toggle);
		
		// Both backgrounds come from DynamicBranding, not from the inflated layout.
		toggle.setBackground( DynamicBranding.getCallButtonUnderbar(context) );
		this.setBackground( DynamicBranding.getCallButtonBackground(context) );
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the space of a missing icon or title. That way blank filler
	 * buttons take up the same room as real ones. An icon or title given later is shown again.
	 */
	private void update() {
		
		if (icon == null) {
			iconHolder.setVisibility(View.INVISIBLE);
		}
		else {
			iconHolder.setVisibility(View.VISIBLE);
		}

		iconHolder.setImageDrawable(icon);
		
		if (title == null) {
			titleHolder.setVisibility(View.INVISIBLE);
		}
		else {
			titleHolder.setVisibility(View.VISIBLE);
		}

		titleHolder.setText(title);
		titleHolder.setContentDescription(title + "\n" + description);
		
		if (isToggle) {
			toggle.setVisibility(View.VISIBLE);
		}
		else {
			toggle.setVisibility(View.INVISIBLE);
		}

	}
	
	public StateListDrawable getIcon() {
		return icon;
	}

	public void setIcon(int iconId) {
		if (iconId != -1) {
			// -1 keeps the current icon; otherwise the drawable must be a StateListDrawable or the
			// cast throws.
			icon = (StateListDrawable) ContextCompat.getDrawable(context, iconId);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(int titleId) {

		// A titleId of -1 keeps the current title but still reapplies it to the view. The text is
		// set on the UI thread, so the context must be an Activity. A title shows even where the
		// button was made without one.
		if (titleId != -1) {
			title = getResources().getString(titleId);
		}
		
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				if (titleHolder != null) {
					titleHolder.setText(title);
					if (title != null) {
						titleHolder.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
	}
	
	public void setDescription(int descriptionId) {
		
		if (descriptionId != -1) {
			// A valid id replaces the description and -1 clears it; the content description is the
			// title, a line break, then this text.
			description = getResources().getString(descriptionId);
		}
		else {
			description = "";
		}

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				if (titleHolder != null) {
					titleHolder.setContentDescription(title + "\n" + description);
				}
			}
		});
	}
	
	public boolean isToggle() {
		return isToggle;
	}

	public void setToggle(boolean isToggle) {
		this.isToggle = isToggle;
	}

	public int getFunction() {
		return function;
	}

	public void setFunction(int function) {
		this.function = function;
	}
	
}
