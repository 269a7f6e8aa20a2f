/*
 * Builds the ongoing-channel notification for an XSI call in progress. Tapping it opens the VoIP
 * call intent from CallController's call intent helper, and because it is ongoing the user cannot
 * swipe it away.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.calling.R;

public class XsiCallInProgressNotificationBuilder {

    public static Notification build(Context ctx) {
        // The target comes from the helper, not from an activity class passed in as in the other
        // builders.
        Intent intent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(-1);
        // Overwrites any action the helper set, and keeps this PendingIntent separate from others
        // that use request code 0.
        intent.setAction("action_xsi_call");
        // FLAG_UPDATE_CURRENT reuses and updates the existing PendingIntent for an equal intent
        // instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(ctx, CallNotificationManager.ONGOING_CHANNEL_ID)
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(CallController.getInstance().getApplicationName())
                .setContentText(ctx.getString(R.string.ongoing_call))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
