package com.belrito.android.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.CallInProgressNotificationBuilder;

/**
 * Keeps the ongoing-call notification in the foreground while calls last. CallNotificationManager
 * starts it with the call's id in "call_id_extra" and stops it when the last call ends.
 */
public class IncallStateNotificationForegroundService extends Service {

    private static final int NOTIFICATION_ID = 11;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int callId = intent != null ? intent.getIntExtra("call_id_extra", -1) : -1;
        CallController controller = CallController.getInstance();
        Call call = controller != null ? controller.getCall(callId) : null;
        Notification notification = call != null
                ? CallInProgressNotificationBuilder.build(this, call)
                : CallInProgressNotificationBuilder.buildEmpty(this);
        startForeground(NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
