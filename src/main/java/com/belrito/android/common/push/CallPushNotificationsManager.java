/*
 * Queues incoming push notifications addressed to this device's current registration and handles
 * them one at a time, oldest first. Voice-mail and ring-splash items are handled at once.
 * Call-related items wait until SIP is connected; until then the manager registers itself as a
 * connection listener, starts SIP from the push and resumes from the login callbacks. A deadline
 * two minutes after the last accepted push decides whether a login that is still unconnected drops
 * the queue. Processing starts only once CallController init has completed, either from the push
 * itself or from onCallControllerInitCompleted.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.common.connection.CallConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.belrito.android.calling.R;

public class CallPushNotificationsManager implements CallConnectionListener {

  private static final long TWO_MINUTES_IN_MILLIS = 2 * 60 * 1000;
  private static final String TAG = Log.getTagClient(CallPushNotificationsManager.class);

  /**
   * Each add, remove and clear holds the list's own lock, the one processNextNotification holds.
   */
  private final List<PushNotification> notifications =
          Collections.synchronizedList(new ArrayList<PushNotification>());

  /**
   * Time in milliseconds after which an unconnected login drops the queue. The value -1 is already
   * in the past, so before any accepted push an unconnected login clears the queue.
   */
  private long lastPushTimeWait = -1;

  /**
   * Returns true only when the payload's registrationId equals the stored non-empty one and its
   * type is one of the five handled here. Otherwise the data is ignored and nothing is queued.
   */
  public boolean onNewPushNotification(final HashMap<String, String> data) {
    Log.d(TAG, "[TESTING] onNewPushNotification");
    boolean result = false;
    String registrationId = InternalCallSharedPreferences.getRegistrationId();
    String pnRegId = data.get("registrationId");

    if (!TextUtils.isEmpty(registrationId)
      && registrationId.equals(pnRegId)) {
      String type = data.get("type");

      if (PushNotification.TYPE_NEW_CALL.equals(type)) {
        NewCallPushNotification notification = new NewCallPushNotification();
        notification.extractInfo(data);
        notifications.add(notification);
        result = true;

      } else if (PushNotification.TYPE_DEREGISTRATION.equals(type)) {
        DeregistrationPushNotification notification = new DeregistrationPushNotification();
        notification.extractInfo(data);
        notifications.add(notification);
        result = true;

      } else if (PushNotification.TYPE_CALL_STATUS_CHANGE.equals(type)) {
        UCCPushNotification notification = new UCCPushNotification();
        notification.extractInfo(data);
        notifications.add(notification);
        result = true;

      } else if (PushNotification.TYPE_VOICE_MAIL.equals(type)) {
        VMPushNotification notification = new VMPushNotification();
        notification.extractInfo(data);
        notifications.add(notification);
        result = true;

      } else if (PushNotification.TYPE_RING_SPLASH.equals(type)) {
        RingSplashPushNotification notification = new RingSplashPushNotification();
        notification.extractInfo(data);
        notifications.add(notification);
        result = true;
      }
      if (result) {
        // Each accepted push moves the deadline to two minutes from now. Example: a push at
        // 1,000,000 ms sets 1,120,000. A login finishing unconnected at 1,050,000 still retries
        // processing, while one at 1,130,000 clears the queue.
        lastPushTimeWait = System.currentTimeMillis() + TWO_MINUTES_IN_MILLIS;
        // Before init completes, the item only waits in the queue. Once init is done, it is
        // processed on the caller's thread.
        if (CallController.getInstance().isInitCompleted()) {
          processNextNotification();
        }
      }
    }
    return result;
  }

  public void onCallControllerInitCompleted() {
    new Thread() {
      public void run() {
        processNextNotification();
      }
    }.start();
  }

  /**
   * Handles only the head item. Branches that finish an item call this method again to continue
   * with the next one, which works because the list lock is reentrant. The branch that waits for a
   * SIP login returns with the item still queued.
   */
  private void processNextNotification() {
    Log.d(TAG, "[TESTING] processNextNotification size: " + notifications.size());
    // The network state is refreshed before the SIP connection is checked below.
    CallController.getInstance().getSipConnectionManager().forceUpdateNetworkState();
    synchronized (notifications) {
      if (!notifications.isEmpty()) {
        PushNotification notification = notifications.get(0);
        CallController controller = CallController.getInstance();
        SipConnectionManager sipCon = controller.getSipConnectionManager();
        Context ctx = controller.getContext();

        Log.d(TAG, "[TESTING] processNextNotification type: " + notification.getType());

        if (PushNotification.TYPE_DEREGISTRATION
                .equalsIgnoreCase(notification.getType())) {
          notifications.remove(notification);
          String reason = ((DeregistrationPushNotification) notification).getReason();
          // A token-limit deregistration drops every queued item. Without a UC configuration, the
          // restore info and push registration are wiped locally; otherwise the controller forces
          // a logout.
          if ("DeviceTokenLimitExceeded".equals(reason)) {
            BackgroundToast.show(ctx, ctx.getString(R.string.push_notification_deregister));
            notifications.clear();
            if (!controller.hasUCConfiguration()) {
              controller.clearRestoreInfo();
              InternalCallSharedPreferences.setToken(null);
              InternalCallSharedPreferences.setRegistrationId(null);
            } else {
              controller.onPNForceLogout();
            }
          } else if ("RegistrationFailed".equals(reason)) {
            InternalCallSharedPreferences.setToken(null);
            InternalCallSharedPreferences.setRegistrationId(null);
            if (!controller.hasUCConfiguration()) {
              controller.clearRestoreInfo();
            } else {
              controller.refreshPushToken();
            }
          }
        } else if (PushNotification.TYPE_VOICE_MAIL.equals(notification.getType())) {
          // Voice-mail and ring-splash items do not depend on SIP, so they are handled even when
          // SIP is inactive.
          notifications.remove(notification);
          controller.notifyVoiceMailMessageCountChanged(
                  ((VMPushNotification) notification).getNewVM());
          processNextNotification();

        } else if (PushNotification.TYPE_RING_SPLASH.equals(notification.getType())) {
          notifications.remove(notification);
          controller.notifyRingSplash();
          processNextNotification();

        } else if (controller.isSipActive()) {
          // The remaining types need SIP. When it is connected, the item's data goes to the SIP
          // call manager, and a new call also notifies the controller.
          if (sipCon.isSipConnected()) {
            Log.v(TAG, "[reconnectSip] handle notification");
            notifications.remove(notification);
            if (PushNotification.TYPE_NEW_CALL
                    .equalsIgnoreCase(notification.getType())) {
              controller.getSipCallManager().onPushNotification(
                      ((NewCallPushNotification) notification).getData());
              controller.onNewCallPushNotification();
            } else if (PushNotification.TYPE_UCC.equals(notification.getType())) {
              controller.getSipCallManager().onPushNotification(
                      ((UCCPushNotification) notification).getData());
            }
            processNextNotification();
          } else if (controller.hasUCConfiguration()) {
            Log.v(TAG, "[reconnectSip] initSIPFromPush ");
            // The listener is added before SIP starts so that a login callback resumes processing.
            // The item stays at the head of the queue until then.
            sipCon.addCallConnectionListener(this);
            sipCon.initSIPFromPush();
          } else {
            Log.e(TAG, "[reconnectSip] initSIPFromPush - there is no cached config");
            // Without a cached configuration SIP cannot be started, so the whole queue is dropped.
            notifications.clear();
          }
        } else {
          Log.e(TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");
          // With SIP not enabled, a new call can only surface as a missed-call notification naming
          // a non-empty sender, and every queued item is then discarded.
          if (PushNotification.TYPE_NEW_CALL
                  .equalsIgnoreCase(notification.getType())) {
            String displayName = ((NewCallPushNotification) notification).getSender();
            if (!TextUtils.isEmpty(displayName)) {
              controller.getAppNotificationManager()
                      .showMissedCallsNotification(displayName);
            }
          }
          notifications.clear();
        }
      }
    }
  }

  @Override
  public void onSipLoginCompleted() {
    Log.v(TAG, "[reconnectSip] onSipLoginCompleted");
    // A full login and a quick login are handled the same way.
    onSipQuickLoginCompleted();
  }

  @Override
  public void onSipQuickLoginCompleted() {
    Log.v(TAG, "[reconnectSip] onSipQuickLoginCompleted");
    SipConnectionManager connectionManager = CallController.getInstance()
            .getSipConnectionManager();
    // The listener is removed on each login result, and processNextNotification adds it again if
    // SIP still has to be started. The queue is dropped only when SIP is unconnected and the
    // deadline has passed; otherwise processing resumes on a new thread.
    connectionManager.removeCallConnectionListener(this);
    if (!connectionManager.isSipConnected()
            && System.currentTimeMillis() >= lastPushTimeWait) {
      Log.e(TAG,
              "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect "
              + "to server, do nothing");
      notifications.clear();
    } else {
      new Thread() {
        @Override
        public void run() {
          processNextNotification();
        }
      }.start();
    }
  }

  @Override
  public void onSipLogoutCompleted() {
    Log.v(TAG, "[reconnectSip] onSipLogoutCompleted");
    SipConnectionManager connectionManager = CallController.getInstance()
            .getSipConnectionManager();
    // After logout the listener is removed and the restore info cleared, while queued items stay
    // in the list.
    connectionManager.removeCallConnectionListener(this);
    CallController.getInstance().clearRestoreInfo();
  }

  @Override
  public void onCallFunctionalityAvailable() {
    Log.v(TAG, "[reconnectSip] onCallFunctionalityAvailable");
  }

  @Override
  public void onCallFunctionalityUnavailable() {
    Log.v(TAG, "[reconnectSip] onCallFunctionalityUnavailable");
  }
}
