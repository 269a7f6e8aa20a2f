package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.belrito.android.calling.R;

/**
 * A dialog in the look of the apps: a title, a message, a content view of the caller's and up to
 * two buttons, each part shown only when it is set. A button without a listener dismisses the
 * dialog; a button with one leaves dismissing to the listener, so a dialog can stay up after a tap.
 */
public class ThemedAlertDialog extends Dialog {

	private ThemedAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View contentView;
		private boolean cancelable = true;
		private boolean canceledOnTouchOutside = true;
		private boolean incoming;
		private int positiveText;
		private int positiveColor;
		private DialogInterface.OnClickListener positiveListener;
		private int negativeText;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			return setTitle(context.getString(title));
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int message) {
			return setMessage(context.getString(message));
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View contentView) {
			this.contentView = contentView;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			this.canceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}

		/**
		 * The incoming call dialog: at least the minimum dialog width, so the call's answer and
		 * decline controls fit side by side.
		 */
		public Builder setThemeIncoming() {
			this.incoming = true;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setPositiveButton(text, 0, listener);
		}

		/**
		 * @param color a colour resource for the button's text, or 0 for the theme's
		 */
		public Builder setPositiveButton(int text, int color, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveColor = color;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
			this.cancelListener = cancelListener;
			return this;
		}

		public ThemedAlertDialog build() {
			final ThemedAlertDialog dialog = new ThemedAlertDialog(context, incoming
					? android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth
					: android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
			dialog.setContentView(R.layout.themed_alert_dialog);
			showText((TextView) dialog.findViewById(R.id.themed_dialog_title), title);
			showText((TextView) dialog.findViewById(R.id.themed_dialog_message), message);
			if (contentView != null) {
				((ViewGroup) dialog.findViewById(R.id.themed_dialog_content)).addView(contentView);
			}
			showButton(dialog, (Button) dialog.findViewById(R.id.themed_dialog_positive_button), DialogInterface.BUTTON_POSITIVE,
					positiveText, positiveColor, positiveListener);
			showButton(dialog, (Button) dialog.findViewById(R.id.themed_dialog_negative_button), DialogInterface.BUTTON_NEGATIVE,
					negativeText, 0, negativeListener);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}

		private static void showText(TextView view, CharSequence text) {
			if (text != null) {
				view.setText(text);
				view.setVisibility(View.VISIBLE);
			}
		}

		private void showButton(final ThemedAlertDialog dialog, Button button, final int which, int text, int color,
		                        final DialogInterface.OnClickListener listener) {
			if (text == 0) {
				return;
			}
			button.setText(text);
			if (color != 0) {
				button.setTextColor(ContextCompat.getColor(context, color));
			}
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener == null) {
						dialog.dismiss();
					} else {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
