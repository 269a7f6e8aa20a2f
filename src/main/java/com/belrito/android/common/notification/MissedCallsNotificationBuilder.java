/*
 * Builds the missed-calls notification on the call channel, titled with the application name from
 * CallController. The text depends on the count and on the last caller, and tapping the
 * notification opens the given activity as single-top with ACTION_MISSED_CALLS as its action.
 * Lights, vibration and the message ringtone come from this builder.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.util.IntentUtils;

import org.belrito.android.calling.R;

public class MissedCallsNotificationBuilder {
    @SuppressWarnings("deprecation")
    public static Notification build(Context ctx, String lastMissedCallParty, int missedCalls, Class<?> activity) {
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, CallNotificationManager.CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(CallController.getInstance().getApplicationName());

        String contentText = ctx.getString(R.string.missed_calls);
        // Example: count 3 formats the count string with 3. A count of 0 or 1 with party "X" gives
        // the "from" text. A count of 1 with an empty party keeps the generic text.
        if (missedCalls > 1) {
            // Any exception while formatting falls back to the unformatted resource text.
            try {
                contentText = ctx.getString(R.string.missed_calls_count, missedCalls);
            } catch (Exception e) {
                contentText = ctx.getString(R.string.missed_calls_count);
            }
        } else if (!TextUtils.isEmpty(lastMissedCallParty)) {
            try {
                contentText = ctx.getString(R.string.missed_calls_from, lastMissedCallParty);
            } catch (Exception e) {
                contentText = ctx.getString(R.string.missed_calls_from);
            }
        }
        mBuilder.setContentText(contentText);

        Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, activity);
        intent.setAction(CallNotificationManager.ACTION_MISSED_CALLS);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every missed-calls
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);
        // These defaults and the sound apply before Android O; from O on, the call channel's own
        // settings decide.
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        mBuilder.setSound(CommonFunction.getMessageRingtoneUri(ctx));

        return mBuilder.build();
        
    }

}
