/*
 * Builds a three-row list dialog for choosing where call audio plays, and reports the tapped row's
 * position, or 3 on cancel, to a listener kept in a field. The listener is set only by newInstance
 * and is not stored in the arguments; select does nothing while it is null. createMenuDialog is
 * shared with CallOverflowFragment, which places its own menu the same way.
 */
package com.belrito.android.common.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.belrito.android.calling.R;

/**
 * The audio-source picker: speaker (0), handset (1) or Bluetooth (2). Cancelling it reports 3, back
 * to the call control. "LOC_TOP" and "LOC_OFFSET" place it that many pixels from the top, or else
 * from the bottom, of the window.
 */
public class AudioSourcesFragment extends DialogFragment {

	public interface OnAudioSourceSelectedEventListener {
		void onAudioSourceSelected(int source);
	}

	private OnAudioSourceSelectedEventListener listener;

	public static AudioSourcesFragment newInstance(OnAudioSourceSelectedEventListener listener) {
		AudioSourcesFragment fragment = new AudioSourcesFragment();
		fragment.listener = listener;
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.btn_call_speaker_value),
				getString(R.string.btn_call_handset),
				getString(R.string.btn_call_bluetooth)}));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(position);
			}
		});
		// Placement comes from the arguments that the caller set on this fragment.
		return createMenuDialog(this, list);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancel covers back and a touch outside the dialog. 3 lies past the three row positions,
		// so the listener can tell it apart from a choice.
		select(3);
	}

	private void select(int source) {
		if (listener != null) {
			listener.onAudioSourceSelected(source);
		}
	}

	/**
	 * A title-less dialog holding the menu, placed by the fragment's "LOC_TOP" and "LOC_OFFSET".
	 */
	static Dialog createMenuDialog(DialogFragment fragment, ListView menu) {
		Dialog dialog = new Dialog(fragment.getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(menu);
		dialog.setCanceledOnTouchOutside(true);
		// With no arguments, the window keeps the dialog theme's default placement.
		Bundle args = fragment.getArguments();
		if (args != null) {
			Window window = dialog.getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// END keeps the menu on the trailing edge in right-to-left layouts too. y counts from
			// the edge that the gravity picks: with LOC_TOP false and LOC_OFFSET 120, the menu
			// sits 120 px above the bottom.
			params.gravity = (args.getBoolean("LOC_TOP") ? Gravity.TOP : Gravity.BOTTOM) | Gravity.END;
			params.y = args.getInt("LOC_OFFSET");
			window.setAttributes(params);
		}
		return dialog;
	}
}
