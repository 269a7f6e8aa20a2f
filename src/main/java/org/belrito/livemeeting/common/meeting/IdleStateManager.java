/*
 * Leaves the current meeting with a timeout code when the app stays in the background for a minute
 * while the call is not connected. notifyBackground sets the flag and starts at most one watcher
 * thread. notifyUsage clears the flag and cancels the watcher. onCallEnded restarts the watcher if
 * the app is still in the background. Before leaving, the thread rechecks the flag and the call
 * state.
 */
package org.belrito.livemeeting.common.meeting;

import com.belrito.android.utils.Log;

public class IdleStateManager {
    /**
     * 60000 ms is counted from when the watcher starts and checked after each 10 s sleep, so the
     * leave comes after six sleeps, at roughly 60 s.
     */
    private static final int BACKGROUND_TIMEOUT = 60000;
    private static final String TAG = IdleStateManager.class.getSimpleName();

    private long lastUsageTime = -1;
    private volatile boolean isBackground;
    private IdleThread idleThread;

    public void notifyUsage() {
        if (isBackground) {
            Log.d(TAG, "[reconnect] notifyUsage");
            isBackground = false;
            cancelThread();
        }
    }

    public void notifyBackground() {
        Log.d(TAG, "[reconnect] notifyBackground");
        isBackground = true;
        startTimeoutThreadIfNeeded();
    }

    public void onCallEnded() {
        if (isBackground) {
            startTimeoutThreadIfNeeded();
        }
    }

    private synchronized void startTimeoutThreadIfNeeded() {
        Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
        // A connected call gets no watcher, so a backgrounded call keeps running until onCallEnded
        // calls here again.
        if (idleThread == null && currentMeeting != null && currentMeeting.getCallState() != Meeting.CALL_STATE_CONNECTED) {
            lastUsageTime = System.currentTimeMillis();
            idleThread = new IdleThread();
            idleThread.start();
            Log.d(TAG, "[reconnect] idleThread started");
        }
    }

    private synchronized void cancelThread() {
        if (idleThread != null) {
            idleThread.cancel();
            idleThread = null;
            Log.d(TAG, "[reconnect] idleThread canceled");
        }
    }

    private class IdleThread extends Thread {

        private boolean toCancel;

        @Override
        public void run() {
            while (System.currentTimeMillis() - lastUsageTime < BACKGROUND_TIMEOUT) {
                try {
                    sleep(10000);
                    // A cancel is noticed only after the current sleep, so it can take up to 10 s
                    // to take effect.
                    if (toCancel) return;
                } catch (InterruptedException ignored) {
                }
            }

            if (!toCancel) {
                Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
                if (isBackground && currentMeeting != null && currentMeeting.getCallState() != Meeting.CALL_STATE_CONNECTED) {
                    Log.d(TAG, "[reconnect] leaveMeeting");
                    MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_TIMEOUT);
                }
                cancelThread();
            }
        }

        public void cancel() {
            toCancel = true;
        }
    }

}
