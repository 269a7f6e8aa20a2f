/*
 * Decides which in-call function ids are shown and at which display position. A fixed map from
 * position to function id is built once. A list of visible ids is recomputed from the call
 * situation and the UC configuration's conference and transfer switches, then filtered through the
 * position map into an ordered map of visible functions. The constructor reads the UC
 * configuration through CallController without a null check, so that configuration must exist when
 * getInstance is first called.
 */
package com.belrito.android.common.module;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class XsiCallFunctionManager implements ICallFunctionManager {

    private static final String TAG=Log.getTagClient(XsiCallFunctionManager.class);
    private static XsiCallFunctionManager instance=null;
    private ArrayList<Integer> visibleFunctions = new ArrayList<Integer>();
    /**
     * Positions 0 to 5, each holding one function id; this map is never changed after initDefault.
     */
    private TreeMap<Integer, Integer> possibleFunctionsMap = new TreeMap<Integer, Integer>();
    /**
     * Subset of the possible map, keyed by position so iteration follows display order.
     */
    private TreeMap<Integer, Integer> visibleFunctionsMap = new TreeMap<Integer, Integer>();

    private XsiCallFunctionManager() {
        Log.started(TAG,"CallFunctionManager()#");
        initDefault();
    }

    private void initDefault(){
        // display position -> call function id
        possibleFunctionsMap.put(0, 1);
        possibleFunctionsMap.put(1, 6);
        possibleFunctionsMap.put(2, 7);
        possibleFunctionsMap.put(3, 10);
        possibleFunctionsMap.put(4, 9);
        possibleFunctionsMap.put(5, 8);

        // The visible list must be built before the map, because the map is filtered from it.
        initDefaultVisibleFunctions();
        updateVisibleFunctionsMap();
    }

    private void initDefaultVisibleFunctions(){
        visibleFunctions.clear();
        // Default set: id 1 always, plus 10 and 9 when the conference and transfer switches allow
        // them.
        visibleFunctions.add(1);
        UCConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();
        if(ucConfiguration.isXsiConferenceCallEnabled()) {
            visibleFunctions.add(10);
        }
        if(ucConfiguration.isXsiTransferCallEnabled()) {
            visibleFunctions.add(9);
        }
    }

    public static XsiCallFunctionManager getInstance() {
        if (instance == null) {
            instance = new XsiCallFunctionManager();
        }
        return instance;
    }

    public void updateVisibleFunctions(boolean conference_exists, boolean background_calls_exist,
                                       boolean active_call_exists)
    {

        visibleFunctions.clear();
        UCConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();

        // Example: a conference with background calls, no active call and transfer enabled gives
        // ids {9,7}, which maps to positions {2:7, 4:9}. Here id 7 is not gated by the conference
        // switch, unlike in the branch below.
        if(conference_exists)//active conference
        {
            if(active_call_exists)
            {
                visibleFunctions.add(1);
            }

            if(background_calls_exist)
            {
                if(ucConfiguration.isXsiTransferCallEnabled()) {
                    visibleFunctions.add(9);
                }
                visibleFunctions.add(7);
            }
            else
                visibleFunctions.add(8);
        }
        else if (background_calls_exist){

           // Background calls without a conference; id 1 and id 6 appear only when there is also
           // an active call.
           if(active_call_exists) {
                visibleFunctions.add(1);
                visibleFunctions.add(6);
           }
           if(ucConfiguration.isXsiConferenceCallEnabled()) {
               visibleFunctions.add(7);
           }
           if(ucConfiguration.isXsiTransferCallEnabled()) {
               visibleFunctions.add(9);
           }
        }
        else
            initDefaultVisibleFunctions();

        // Refreshes the position map so getVisibleVoiceFunctions reflects the new list.
        updateVisibleFunctionsMap();
    }

    private void updateVisibleFunctionsMap() {
        visibleFunctionsMap.clear();

        for(Map.Entry<Integer, Integer> possibleFunction : possibleFunctionsMap.entrySet()) {
            // Ids in the list with no position are dropped, and duplicates cannot repeat because
            // keys are positions.
            if(visibleFunctions.contains(possibleFunction.getValue())) {
                visibleFunctionsMap.put(possibleFunction.getKey(), possibleFunction.getValue());
            }
        }
    }


    @Override
    public TreeMap<Integer, Integer> getVoiceFunctions() {
        // Both getters return the live internal maps, so changes made by callers alter this
        // manager's state.
        return possibleFunctionsMap;
    }

    @Override
    public TreeMap<Integer, Integer> getVisibleVoiceFunctions() {
        return visibleFunctionsMap;
    }
}
