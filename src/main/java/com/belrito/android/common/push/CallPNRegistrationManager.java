/*
 * Registers and removes this device's push-notification registration with the XSI server, using
 * the push token and XsiManager that CallController supplies. The public entry points start a
 * worker thread. A refresh first deletes any stored registration, and it registers again only from
 * the delete callback, so the two requests never overlap. The token and registration ID are
 * written to InternalCallSharedPreferences only after a successful registration, and each request
 * callback moves its bookkeeping to a new thread. Registration results are reported back through
 * onPNRegisterSuccesfull or onPNRegisterFailed.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.utils.Log;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class CallPNRegistrationManager {

  /**
   * Event names sent to the server. The first three are requested together for call handling, and
   * MWI is added on its own when voice mail applies.
   */
  private static final String INCOMING_CALL = "NEW_CALL";
  private static final String CALL_STATUS_UPDATE = "CALL_UPD";
  private static final String RNG_SPLSH = "RNG_SPLSH";
  private static final String MWI = "MWI";
  private static final String TAG = Log.getTagClient(CallPNRegistrationManager.class);
  private static final String ANDROID = "Android";

  /**
   * Returns at once, because the preference reads and the server request run on a new thread.
   */
  public static void register() {
    new Thread() {
      @Override
      public void run() {
        refreshXsiToken();
      }
    }.start();
  }

  public static void unregister() {
    new Thread() {
      @Override
      public void run() {
        unregisterXsi();
      }
    }.start();
  }

  /**
   * With no stored registration ID, only local state is reset. Otherwise the server registration
   * is deleted and the reset happens in the callback. Exceptions are logged and swallowed, so the
   * caller gets no failure signal.
   */
  private static void unregisterXsi() {
    try {
      final XsiManager xsiManager = CallController.getInstance().getXsiManager();
      String registrationId = InternalCallSharedPreferences.getRegistrationId();
      if (registrationId == null) {
        InternalCallSharedPreferences.setToken(null);
        CallController.getInstance().clearXsiManager();
      } else {
        xsiManager.deletePushNotificationRegistration(registrationId, null, new IResultCallback() {
          @Override
          public void onRequestFinished(final int code, final Variant data, final int httpCode,
                  final Map<String, String> httpHeaders) {

            new Thread() {
              @Override
              public void run() {
                // The token is cleared whatever the result, but the registration ID is kept unless
                // the delete returned code 0, so a later refresh will try deleting it again.
                InternalCallSharedPreferences.setToken(null);
                if (code == 0) {
                  InternalCallSharedPreferences.setRegistrationId(null);
                }
                CallController.getInstance().clearXsiManager();
                Log.d(TAG, "Request: deletePushNotificationRegistration "
                        + "Code: " + code + "--->" + data);
              }
            }.start();
          }
        });
      }
    } catch (Exception e) {
      Log.e(TAG, "sendDeregistrationToServer failed.", e);
    }
  }

  /**
   * An empty stored ID means there is nothing to delete, so registration starts directly.
   * Otherwise the push token is checked first, so a missing token fails before any server call.
   */
  private static void refreshXsiToken() {
    String registrationId = InternalCallSharedPreferences.getRegistrationId();
    if (TextUtils.isEmpty(registrationId)) {
      registerXsiPush();
    } else {
      try {
        String token = CallController.getInstance().getCallPushToken();
        if (TextUtils.isEmpty(token)) {
          CallController.getInstance().onPNRegisterFailed();
        } else {
          final XsiManager xsiManager = CallController.getInstance().getXsiManager();
          xsiManager.deletePushNotificationRegistration(registrationId, null,
                  new IResultCallback() {
            @Override
            public void onRequestFinished(final int code, final Variant data, final int httpCode,
                    final Map<String, String> httpHeaders) {
              new Thread() {
                @Override
                public void run() {
                  // The delete result code is only logged: local state is cleared and a fresh
                  // registration is sent even if the deletion failed.
                  InternalCallSharedPreferences.setToken(null);
                  InternalCallSharedPreferences.setRegistrationId(null);
                  Log.d(TAG, "Request: deletePushNotificationRegistration (as part of "
                          + "refreshXsiToken) "
                          + "Code: " + code + "--->" + data);
                  CallPNRegistrationManager.registerXsiPush();
                }
              }.start();
            }
          });
        }
      } catch (Exception e) {
        Log.e(TAG, "sendDeregistrationToServer failed.", e);
        CallController.getInstance().onPNRegisterFailed();
      }
    }
  }

  /**
   * Any exception from the token lookup or from building and sending the request, such as the
   * package lookup, is reported as a registration failure.
   */
  private static void registerXsiPush() {
    try {
      String token = CallController.getInstance().getCallPushToken();
      if (TextUtils.isEmpty(token)) {
        CallController.getInstance().onPNRegisterFailed();
      } else {
        sendRegistrationToServer(token);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to complete token refresh", e);
      CallController.getInstance().onPNRegisterFailed();
    }
  }

  private static void sendRegistrationToServer(final String token) throws Exception {
    final XsiManager.PushNotificationToken pushNotificationToken =
            new XsiManager.PushNotificationToken();
    ArrayList<String> notificationEvents = new ArrayList<String>();
    final CallController controller = CallController.getInstance();
    // Call events are requested only when audio is enabled and either VoIP mode is not enabled in
    // the configuration or VoIP mode is active. Example: audio on, VoIP mode configured but
    // inactive, and MWI enabled with a voice-mail license gives the list [MWI]. The list can also
    // end up empty and is still sent.
    if (controller.isAudioEnabled()) {
      if (!controller.getUCConfiguration().isVoipModeEnabled()
              || CallSharedPreferences.isVoipModeActive()) {
        notificationEvents.addAll(Arrays.asList(new String[] {INCOMING_CALL,
          CALL_STATUS_UPDATE, RNG_SPLSH}));
      }
    }
    if (controller.getUCConfiguration().areMWIEnabled() && controller.getCachedCallSettingsData()
            != null && controller.getCachedCallSettingsData().hasVoiceMailLicense()) {
      notificationEvents.add(MWI);
    }
    pushNotificationToken.m_name = token;
    pushNotificationToken.m_notificationEvents = notificationEvents;
    final XsiManager.PushNotificationToken[] notificationTokenList = {pushNotificationToken};
    final Context ctx = CallController.getInstance().getContext();
    // getPackageInfo throws a checked exception for an unknown package name, and it propagates to
    // registerXsiPush.
    final PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    final String version = pInfo.versionName;
    final String packageId = pInfo.packageName;

    // The ID is rebuilt from device, package and user, so the same user on the same install gets
    // the same ID each time.
    final String registrationId = generateRegistrationId();

    final String platform = ANDROID;
    // SDK level as a decimal string, for example 30 becomes "30".
    final String platformVersion = Build.VERSION.SDK_INT + "";

    final XsiManager xsiManager = controller.getXsiManager();

    xsiManager.newPushNotificationRegistration(packageId,
            version, registrationId, platform, platformVersion,
            notificationTokenList, new IResultCallback() {
              @Override
              public void onRequestFinished(final int code, final Variant data, final int httpCode,
                      final Map<String, String> httpHeaders) {
                new Thread() {
                  @Override
                  public void run() {
                    // Only code 0 stores the token and ID. On failure the stored values are left
                    // as they were and the controller is told the registration failed.
                    if (code == 0) {
                      InternalCallSharedPreferences.setToken(token);
                      InternalCallSharedPreferences.setRegistrationId(registrationId);
                      CallController.getInstance().onPNRegisterSuccesfull();
                      BWLocationUtils.handleBWServices();
                    } else {
                      CallController.getInstance().onPNRegisterFailed();
                    }
                    Log.d(TAG, "Request: newPushNotificationRegistration Code: "
                            + code + "--->" + data);
                  }
                }.start();
              }
            });
  }

  /**
   * Concatenates ANDROID_ID, the package name, "-Android-" and the current username, with no
   * separator after the device ID. For ANDROID_ID a1, package p.q and user u the result is
   * a1p.q-Android-u.
   */
  private static String generateRegistrationId() {
    return Settings.Secure.getString(CallController.getInstance().getContext()
            .getContentResolver(), Settings.Secure.ANDROID_ID)
            + CallController.getInstance().getContext().getPackageName() + "-"
            + ANDROID + "-" + CallController.getInstance().getCurrentUsername();
  }
}
