package com.belrito.android.common.module;

import java.util.TreeMap;

/**
 * The call functions an IncallGrid shows, as position to function code maps.
 */
public interface ICallFunctionManager {

    TreeMap<Integer, Integer> getVoiceFunctions();

    TreeMap<Integer, Integer> getVisibleVoiceFunctions();
}
