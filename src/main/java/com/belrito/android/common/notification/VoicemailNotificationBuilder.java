/*
 * Builds a notification on the call channel that shows how many new voice mails there are. Tapping
 * it opens the given activity with ACTION_VOICEMAIL. The notification is not set to auto-cancel,
 * so it stays after a tap.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.IntentUtils;

import org.belrito.android.calling.R;

public class VoicemailNotificationBuilder {

    public static Notification build(Context ctx, int count, Class<?> activity) {
        Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, activity);
        // This action keeps its PendingIntent separate from the ring splash one, although both use
        // request code 0.
        intent.setAction(CallNotificationManager.ACTION_VOICEMAIL);
        // FLAG_UPDATE_CURRENT reuses and updates the PendingIntent when this is built again for
        // the same activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The count fills both the formatted text and the badge number, so a count of 3 puts 3 in
        // the new_voicemail_count string and sets the number to 3.
        return new NotificationCompat.Builder(ctx, CallNotificationManager.CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(CallController.getInstance().getApplicationName())
                .setContentText(ctx.getString(R.string.new_voicemail_count, count))
                .setNumber(count)
                .setContentIntent(pendingIntent)
                .build();
    }
}
