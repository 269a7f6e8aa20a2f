package com.belrito.android.util;

import android.os.HandlerThread;

/**
 * A thread running a Looper; getLooper waits until the started thread has made it.
 */
public class LooperThread extends HandlerThread {

    public LooperThread(String name) {
        super(name);
    }
}
