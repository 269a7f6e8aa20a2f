/*
 * Builds the ongoing-call notification on the ongoing channel; tapping it opens the VoIP call
 * intent from CallController. build uses the call's display name as the title (with a fallback
 * string when it is empty) and the call's image as the large icon. buildEmpty uses the fallback
 * title, call id -1 and no large icon. Both are marked ongoing, so the user cannot swipe them
 * away.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.calling.R;

public class CallInProgressNotificationBuilder {
    
    
    @SuppressWarnings("deprecation")
    public static Notification build(Context ctx, Call call) {
        // The default title is replaced only when the display name is non-empty.
        String contentTitle = ctx.getString(R.string.callingnull);
        String remoteParty = call.getDisplayName();
        if (!TextUtils.isEmpty(remoteParty)) {
            contentTitle = remoteParty;
        }
        Intent intent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());
        // With request code 0 and FLAG_UPDATE_CURRENT, an equivalent existing PendingIntent is
        // reused and its extras replaced, so the latest call's intent wins. FLAG_IMMUTABLE stops
        // the target from altering it.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        return new NotificationCompat.Builder(ctx, CallNotificationManager.ONGOING_CHANNEL_ID)
                .setSmallIcon(R.drawable.status_icon)
                .setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
                .setContentTitle(contentTitle)
                .setContentText(ctx.getString(R.string.ongoing_call))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    @SuppressWarnings("deprecation")
    public static Notification buildEmpty(Context ctx) {
        String contentTitle = ctx.getString(R.string.callingnull);
        // Passes -1 where build passes the call's real id.
        Intent intent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(-1);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

       return new NotificationCompat.Builder(ctx, CallNotificationManager.ONGOING_CHANNEL_ID)
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(contentTitle)
                .setContentText(ctx.getString(R.string.ongoing_call))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

}
