package com.belrito.android.common.module;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Which call functions the SIP call screens show, by the current call: the voice grid of
 * CallFragment (position to function maps, see ICallFunctionManager; the grid has room for the
 * first GRID_CAPACITY), the call-control overlay of video calls on phones ("video") and tablets
 * ("call control"), and the overflow menu of each. The getters return the live lists, which the
 * update methods refill.
 */
public class CallFunctionManager implements ICallFunctionManager {

    private static final String TAG = Log.getTagClient(CallFunctionManager.class);
    private static final int GRID_CAPACITY = 6;
    /** Display order of the voice functions. */
    private static final int[] VOICE_ORDER = {0, 4, 2, 3, 12, 1, 6, 5, 7, 9, 10, 8};

    private static CallFunctionManager instance;

    private final TreeMap<Integer, Integer> voiceFunctions = new TreeMap<Integer, Integer>();
    private final TreeMap<Integer, Integer> visibleVoiceFunctions = new TreeMap<Integer, Integer>();
    private final TreeMap<Integer, Integer> visibleVideoFunctions = new TreeMap<Integer, Integer>();
    private final TreeMap<Integer, Integer> visibleCallControlFunctions = new TreeMap<Integer, Integer>();
    private final ArrayList<Integer> visibleVoiceOverflowFunctions = new ArrayList<Integer>();
    private final ArrayList<Integer> visibleVideoOverflowFunctions = new ArrayList<Integer>();
    private final ArrayList<Integer> visibleCallControlOverflowFunctions = new ArrayList<Integer>();

    private CallFunctionManager() {
        Log.started(TAG, "CallFunctionManager()#");
        for (int position = 0; position < VOICE_ORDER.length; position++) {
            voiceFunctions.put(position, VOICE_ORDER[position]);
        }
        updateVoiceFunctions(null, false);
        updateVideoFunctions(null, false);
        updateTabletCallControlFunctions(null, false);
    }

    public static synchronized CallFunctionManager getInstance() {
        if (instance == null) {
            instance = new CallFunctionManager();
        }
        return instance;
    }

    /**
     * Mute, keypad, speaker, add video (voice only for a video call) and hold; then swap, merge and
     * transfer with a background call, else new call and add participant for a conference, else new
     * call, transfer and conference.
     */
    public void updateVoiceFunctions(Call call, boolean hasBackgroundCalls) {
        List<Integer> functions = new ArrayList<Integer>(Arrays.asList(0, 4, 2, isVideo(call) ? 12 : 3, 1));
        functions.addAll(callFunctions(call, hasBackgroundCalls));
        visibleVoiceFunctions.clear();
        visibleVoiceOverflowFunctions.clear();
        for (Map.Entry<Integer, Integer> entry : voiceFunctions.entrySet()) {
            if (functions.contains(entry.getValue())) {
                if (visibleVoiceFunctions.size() < GRID_CAPACITY) {
                    visibleVoiceFunctions.put(entry.getKey(), entry.getValue());
                } else {
                    visibleVoiceOverflowFunctions.add(entry.getValue());
                }
            }
        }
    }

    /**
     * Phones: mute, speaker, voice only, hold, chat (when the host has it) and the overflow menu;
     * the keypad and the call functions go to the overflow menu.
     */
    public void updateVideoFunctions(Call call, boolean hasBackgroundCalls) {
        boolean hasChat = CallController.getInstance().hasFunctionChat();
        fill(visibleVideoFunctions, hasChat ? Arrays.asList(0, 2, 12, 1, 18, 13) : Arrays.asList(0, 2, 12, 1, 13));
        visibleVideoOverflowFunctions.clear();
        visibleVideoOverflowFunctions.add(4);
        visibleVideoOverflowFunctions.addAll(callFunctions(call, hasBackgroundCalls));
    }

    /**
     * Tablets: mute, speaker, video, voice only, hold and the overflow menu, which holds the rest
     * as on phones.
     */
    public void updateTabletCallControlFunctions(Call call, boolean hasBackgroundCalls) {
        fill(visibleCallControlFunctions, Arrays.asList(0, 2, 3, 12, 1, 13));
        visibleCallControlOverflowFunctions.clear();
        visibleCallControlOverflowFunctions.add(4);
        visibleCallControlOverflowFunctions.addAll(callFunctions(call, hasBackgroundCalls));
    }

    private static boolean isVideo(Call call) {
        return call != null && call.isVideo();
    }

    private static List<Integer> callFunctions(Call call, boolean hasBackgroundCalls) {
        if (hasBackgroundCalls) {
            return Arrays.asList(6, 7, 9);
        }
        return call != null && call.isConference() ? Arrays.asList(5, 8) : Arrays.asList(5, 9, 10);
    }

    private static void fill(TreeMap<Integer, Integer> map, List<Integer> functions) {
        map.clear();
        for (int position = 0; position < functions.size(); position++) {
            map.put(position, functions.get(position));
        }
    }

    @Override
    public TreeMap<Integer, Integer> getVoiceFunctions() {
        return voiceFunctions;
    }

    @Override
    public TreeMap<Integer, Integer> getVisibleVoiceFunctions() {
        return visibleVoiceFunctions;
    }

    public TreeMap<Integer, Integer> getVisibleVideoFunctions() {
        return visibleVideoFunctions;
    }

    public TreeMap<Integer, Integer> getVisibleCallControlFunctions() {
        return visibleCallControlFunctions;
    }

    public ArrayList<Integer> getVisibleVoiceOverflowFunctions() {
        return visibleVoiceOverflowFunctions;
    }

    public ArrayList<Integer> getVisibleVideoOverflowFunctions() {
        return visibleVideoOverflowFunctions;
    }

    public ArrayList<Integer> getVisibleCallControlOverflowFunctions() {
        return visibleCallControlOverflowFunctions;
    }
}
