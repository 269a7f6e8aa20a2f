package com.belrito.android.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler of the thread it is made on (a screen's UI thread) that keeps the messages it gets
 * while paused, those shouldStoreMessage accepts, and handles them in order on resume. Others
 * arriving while paused are dropped.
 */
public abstract class OnPauseHandler extends Handler {

    private final List<Message> queue = new ArrayList<Message>();

    private boolean paused;

    protected abstract boolean shouldStoreMessage(Message message);

    protected abstract void processMessage(Message message);

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        while (!paused && !queue.isEmpty()) {
            processMessage(queue.remove(0));
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (!paused) {
            processMessage(msg);
        } else if (shouldStoreMessage(msg)) {
            Message copy = new Message();
            copy.copyFrom(msg);
            queue.add(copy);
        }
    }
}
