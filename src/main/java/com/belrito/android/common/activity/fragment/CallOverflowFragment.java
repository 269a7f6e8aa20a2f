package com.belrito.android.common.activity.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.android.common.activity.CallFunctionEventListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.module.CallFunctionManager;

import java.util.ArrayList;

import org.belrito.android.calling.R;

/**
 * The overflow menu of the call screen: the call functions that have no room in the visible grid,
 * then call park (15) and transfer to mobile (16) when enabled. Picking one sends its code to the
 * listener. "SHOW_VOICE_CONTROL" (tablets) lists the call control's overflow; otherwise the voice
 * or video grid's, by the current call. "LOC_TOP" and "LOC_OFFSET" place it, as AudioSourcesFragment.
 */
public class CallOverflowFragment extends DialogFragment {

	/** Function code and title of each function the menu can list. */
	private static final int[][] TITLES = {
			{0, R.string.btn_call_mute_value}, {1, R.string.btn_call_hold_value}, {2, R.string.btn_call_speaker_value},
			{3, R.string.btn_call_add_video}, {4, R.string.btn_call_keypad_value}, {5, R.string.new_call},
			{6, R.string.swap}, {7, R.string.btn_call_merge_value}, {8, R.string.btn_call_add_participant},
			{9, R.string.transfer}, {10, R.string.conference}, {12, R.string.video_menu_title_voiceonly},
			{15, R.string.btn_call_park}, {16, R.string.text_transfer_to_mobile}, {18, R.string.btn_call_chat}};

	private CallFunctionEventListener callFunctionListener;

	public void setCallFunctionListener(CallFunctionEventListener callFunctionListener) {
		this.callFunctionListener = callFunctionListener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ArrayList<Integer> functions = new ArrayList<Integer>(getFunctions());
		CallController controller = CallController.getInstance();
		if (controller.isCallParkEnabled()) {
			functions.add(15);
		}
		if (controller.isCircuitSwitchEnabled()) {
			functions.add(16);
		}
		ArrayList<String> titles = new ArrayList<String>();
		for (int function : functions) {
			for (int[] title : TITLES) {
				if (title[0] == function) {
					titles.add(getString(title[1]));
				}
			}
		}
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (callFunctionListener != null) {
					callFunctionListener.onCallFunctionEvent(functions.get(position));
				}
			}
		});
		return AudioSourcesFragment.createMenuDialog(this, list);
	}

	private ArrayList<Integer> getFunctions() {
		CallFunctionManager manager = CallFunctionManager.getInstance();
		Bundle args = getArguments();
		Call call = CallController.getInstance().getCurrentCall();
		if (args != null && args.getBoolean("SHOW_VOICE_CONTROL")) {
			return manager.getVisibleCallControlOverflowFunctions();
		}
		return call != null && call.isVideo() ? manager.getVisibleVideoOverflowFunctions() : manager.getVisibleVoiceOverflowFunctions();
	}
}
