/*
 * Owns the status-bar notifications for calls (voicemail, missed calls, ring splash and the XSI
 * call) plus the in-call foreground service. The constructor gets the system NotificationManager
 * and, on Android O and later, creates the two channels that the builders reference by the id
 * constants. Each notification kind has its own fixed id, so showing it again replaces it and
 * cancelling removes only that kind. Voicemail and missed-call changes are also pushed to
 * registered ICallMessageNotifiable listeners. Starting and stopping the in-call service are
 * serialised on one lock, and stopping runs on a background thread that waits for the service to
 * reach the foreground.
 */
package com.belrito.android.common.notification;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.service.IncallStateNotificationForegroundService;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.calling.R;

public class CallNotificationManager {
    
    private static final String TAG=Log.getTagClient(CallNotificationManager.class);
    
    /**
     * Used by the builders and to start and stop the in-call service.
     */
    private Context ctx;
    private CallController controller;
    private Class<?> activity;

    /**
     * Fixed ids per kind; notifying again with the same id replaces the earlier notification.
     */
    private static final int NOTIFICATION_TYPE_VOICEMAIL = 7;
    private static final int NOTIFICATION_TYPE_MISSED_CALLS = 8;
    private static final int NOTIFICATION_TYPE_XSI_CALL = 9;
    private static final int NOTIFICATION_TYPE_RING_SPLASH = 10;

    /**
     * Notification Manager used for calling and message notifications.
     */
    private NotificationManager notificationManager;

    /**
     * List of objects that are notified when there are changes related to 
     * messages (regarding missed calls and voicemails).
     */
    private List<ICallMessageNotifiable> messageNotifiables = new ArrayList<ICallMessageNotifiable>();

    /** Resource that governs Call Notification resources. */
    private final Object callNotificationLock = new Object();

    /**
     * A channel's settings are tied to its id, and the builders pass these ids, so they must match
     * the channels created in the constructor.
     */
    public static final String ONGOING_CHANNEL_ID = "Ongoing call";
    public static final String CALL_CHANNEL_ID = "Call (Missed, VM, RingSplash)";
    public static final String ACTION_MISSED_CALLS = "action_missed_calls";
    public static final String ACTION_VOICEMAIL = "action_voicemail";
    public static final String ACTION_RING_SPLASH = "action_ring_splash";

    public CallNotificationManager(Context ctx, CallController controller, Class<?> activity) {
        Log.started(TAG,"CallNotificationManager()#");
        this.ctx = ctx;
        this.controller = controller;
        this.activity = activity;

        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The sound URI points at a raw resource of this package, built from the package name
            // and resource id.
            createImportantNotificationChannel(notificationManager, CALL_CHANNEL_ID,
                    ctx.getString(R.string.text_call),
                    "android.resource://" + ctx.getPackageName() + "/" + R.raw.message);

            // Low importance with no lights, vibration, badge or sound, so ongoing-call
            // notifications stay silent.
            NotificationChannel ongoingChannel = new NotificationChannel(
                    ONGOING_CHANNEL_ID,
                    ctx.getString(R.string.ongoing_call),
                    NotificationManager.IMPORTANCE_LOW);
            ongoingChannel.enableLights(false);
            ongoingChannel.enableVibration(false);
            ongoingChannel.setShowBadge(false);
            ongoingChannel.setSound(null, null);
            ongoingChannel.setVibrationPattern(null);
            ongoingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(ongoingChannel);
        }
    }

    // ****************************************************************************************************************
    // Message Notifiable
    // ****************************************************************************************************************
    
    public void addMessageNotifiable(ICallMessageNotifiable messageNotifiable) {
        // Null is ignored, but duplicates are not checked: a listener added twice is notified
        // twice.
        if (messageNotifiable != null) {
            messageNotifiables.add(messageNotifiable);
        }
    }

    public void removeMessageNotifiable(ICallMessageNotifiable messageNotifiable) {
        // Removes only one occurrence of the listener.
        messageNotifiables.remove(messageNotifiable);
    }
    
    // ****************************************************************************************************************
    // Public Methods
    // ****************************************************************************************************************
    
    /**
     * Show voicemail notification in the status bar.
     */
    public void showVoicemailNotification(int count) {
        
        // Listeners are told before the notification is posted.
        Notification vmNotification = VoicemailNotificationBuilder.build(ctx, count, activity);
        notifyVoicemailArrived(count);
        notificationManager.notify(NOTIFICATION_TYPE_VOICEMAIL, vmNotification);
    }

    /**
     * Cancels voicemail notifications from status bar.
     */
    public void cancelVoicemailNotification() {
        notificationManager.cancel(NOTIFICATION_TYPE_VOICEMAIL);
        notifyVoicemailRead();
    }

    /**
     * Starts the in-call notification service for the given call.
     * @param call
     */
    public void startCallingNotificationService(Call call) {
        // Shares the lock with the cancel thread, so a start and a stop never interleave.
        synchronized (callNotificationLock) {
            Log.d(TAG, "startCallingNotificationService");

            Intent notificationServiceIntent = new Intent(ctx, IncallStateNotificationForegroundService.class);
            notificationServiceIntent.putExtra("call_id_extra", call.getId());
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // From O on, a background start needs startForegroundService, and the platform
                // then expects the service to call startForeground promptly.
                ctx.startForegroundService(notificationServiceIntent);
            } else {
                ctx.startService(notificationServiceIntent);
            }
        }
    }

    /**
     * Cancels call notification from the status bar.
     */
    public void cancelCallingNotification() {
        Log.d(TAG, "cancelCallingNotification");
        // Runs on its own thread because it may sleep for several seconds.
        new Thread() {
            @Override
            public void run() {
                // The lock is held during the sleeps, so startCallingNotificationService blocks
                // until this finishes.
                synchronized (callNotificationLock) {
                    // wait up to 5 seconds for the service to reach the foreground before stopping it
                    for (int i = 0; i < 5; i++) {
                        // If the service is not found in the foreground after five checks, the
                        // loop ends and no stop is sent.
                        if (isServiceRunningInForeground(ctx, IncallStateNotificationForegroundService.class)) {
                            Intent stopServiceIntent = new Intent(ctx, IncallStateNotificationForegroundService.class);
                            ctx.stopService(stopServiceIntent);
                            break;
                        } else {
                            try {
                                // An interruption is swallowed and the loop moves on to the next
                                // check.
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }.start();
    }
    
    /**
     * Determines if a Service is running in foreground
     * @param context
     * @param serviceClass
     * @return true, if service is running in foreground; false otherwise
     */
    @SuppressWarnings("deprecation")
    private static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Matches on the class name and requires the foreground flag; on recent Android
            // versions this deprecated call lists only the caller's own services.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Show new XSI call notification in the Notification bar.
     */
    public synchronized void showXsiCallingNotification() {
        // Synchronised on this object, which is a different monitor from callNotificationLock.
        Log.d(TAG, "showXsiCallingNotification");
        notificationManager.notify(NOTIFICATION_TYPE_XSI_CALL, XsiCallInProgressNotificationBuilder.build(ctx));
    }

    /**
     * Cancels the XSI call notification in the NotificationBar.
     */
    public synchronized void cancelXsiCallingNotification() {
        Log.d(TAG, "cancelXsiCallingNotification");
        notificationManager.cancel(NOTIFICATION_TYPE_XSI_CALL);
    }

    public void cancelAll() {
        // Removes every notification this app posted through the system manager, without telling
        // message listeners or stopping the in-call service.
        notificationManager.cancelAll();
    }

    // ****************************************************************************************************************
    // Missed call notification
    // ****************************************************************************************************************

    /**
     * Shows missed call notification.
     * @param remoteParty
     */
    public void showMissedCallsNotification(String remoteParty) {
        Log.d(TAG, "showMissedCallsNotification");
        // The new missed call is registered before the count is read, so the count can include it.
        CallController.getInstance().notifyNewMissedCall();

        int count = controller.getNewMissedCallsCount();
        notificationManager.notify(NOTIFICATION_TYPE_MISSED_CALLS,
                MissedCallsNotificationBuilder.build(ctx, remoteParty, count, activity));

        notifyMissedCall();
    }

    /**
     * Cancels missed call notification.
     */
    public void cancelMissedCallsNotification() {
        // Order is resolve in the controller, then remove the notification, then tell the
        // listeners.
        CallController.getInstance().notifyNewMissedCallsResolved();
        notificationManager.cancel(NOTIFICATION_TYPE_MISSED_CALLS);

        notifyMissedCallRead();
    }

    // ****************************************************************************************************************
    // Incoming call notification - RingSplash
    // ****************************************************************************************************************
    /**
     * Shows RingSplash notification.
     */
    public void showRingSplashNotification() {
        // Uses a fixed id, so repeated calls replace the same notification.
        notificationManager.notify(NOTIFICATION_TYPE_RING_SPLASH,
                RingSplashNotificationBuilder.build(ctx, activity));
    }

    // ****************************************************************************************************************
    // Private Methods
    // ****************************************************************************************************************
    
    /**
     * Notifies messageNotifiables that new voicemail has arrived.
     */
    private void notifyVoicemailArrived(int count) {
        Log.d(TAG, "notifyVoicemailArrived# ");
        // Listeners run on the caller's thread in registration order; null entries are skipped.
        for (ICallMessageNotifiable messageNotifiable : messageNotifiables) {
            if (messageNotifiable != null) {
                messageNotifiable.onVoicemailArrived(count);
            }
        }
    }

    /**
     * Notifies messageNotifiables that voicemail has been read.
     */
    private void notifyVoicemailRead() {
        Log.d(TAG, "notifyVoicemailRead#started");
        for (ICallMessageNotifiable messageNotifiable : messageNotifiables) {
            if (messageNotifiable != null) {
                messageNotifiable.onVoicemailRead();
            }
        }
        Log.d(TAG, "notifyVoicemailRead#finished");
    }

    /**
     * Notifies messageNotifiables that missed call has happened.
     */
    private void notifyMissedCall() {
        Log.d(TAG, "notifyMissedCall# ");
        for (ICallMessageNotifiable messageNotifiable : messageNotifiables) {
            if (messageNotifiable != null) {
                messageNotifiable.onMissedCall();
            }
        }
    }

    /**
     * Notifies messageNotifiables that missed call is read.
     */
    private void notifyMissedCallRead() {
        Log.d(TAG, "notifyMissedCallRead#started");
        for (ICallMessageNotifiable messageNotifiable : messageNotifiables) {
            if (messageNotifiable != null) {
                messageNotifiable.onMissedCallRead();
            }
        }
        Log.d(TAG, "notifyMissedCallRead#finished");
    }

    @TargetApi(26)
    public static void createImportantNotificationChannel(NotificationManager notificationManager, String id, String name, String uriPath) {
        // High importance with lights, vibration, badge and a notification-usage sound. Creating a
        // channel whose id already exists does not override settings the user has changed.
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        channel.setSound(Uri.parse(uriPath), audioAttributes);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }
}
