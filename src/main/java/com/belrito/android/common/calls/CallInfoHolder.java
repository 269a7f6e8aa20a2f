package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The calls SipCallManager knows, by id, in the order they were added.
 */
public class CallInfoHolder {

    private final LinkedHashMap<Integer, Call> calls = new LinkedHashMap<Integer, Call>();

    /**
     * A call added under an id already held replaces the older call.
     */
    public synchronized void addCall(Call call) {
        calls.put(call.getId(), call);
    }

    public synchronized Call getCall(int id) {
        return calls.get(id);
    }

    public synchronized void removeCall(int id) {
        calls.remove(id);
    }

    /**
     * @return a copy, so a caller may walk it while calls are added or removed
     */
    public synchronized ArrayList<Call> getCallsList() {
        return new ArrayList<Call>(calls.values());
    }

    public synchronized LinkedHashMap<Integer, Call> getCallsMap() {
        return new LinkedHashMap<Integer, Call>(calls);
    }
}
