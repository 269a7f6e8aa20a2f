/*
 * Static entry points that prepare the VoIP environment and create the call controller. init and
 * initLiveMeeting run the same two steps and return the same CallController, typed as different
 * interfaces. Either one returns null when environment set-up or controller creation throws, so
 * callers must check the result.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belrito.android.utils.Log;
import com.belrito.voipclient.VoIPFactory;

/**
 * Class for SIP calling module initialisation.
 *
 */
public class CallingModule {

  /**
   * Starts false and changes only through setFipsLoaded, and loadNative does not update it.
   */
  private static boolean isFipsLoaded = false;
  private static final String TAG = Log.getTagClient(CallingModule.class);
  /**
   * Loads native libraries for calling.
   *
   * @return true if loaded successfully
   */
  public static boolean loadNative() {
    // Returns whatever enableFIPS(false) reports, without recording it in isFipsLoaded.
    return VoIPFactory.enableFIPS(false);
  }

  public static boolean isFipsLoaded() {
    return isFipsLoaded;
  }

  /**
   * Initialization of SIP calling libraries.
   *
   * @param context used for additional libraries initialization
   */
  public static ICallController init(@NonNull Context context, @NonNull ICallCallbacks callCallbacks) {
    CallController controller = null;
    try {
      VoIPFactory.initEnvironment(context);
      controller = CallController.init(context, callCallbacks);
    } catch (Exception exception) {
      Log.e(TAG, "Failed to init VoIP environment", exception);
    }
    return controller;
  }

  public static ILiveMeetingCallController initLiveMeeting(@NonNull Context context, @NonNull ICallCallbacks callCallbacks) {
    CallController controller = null;
    try {
      VoIPFactory.initEnvironment(context);
      controller = CallController.init(context, callCallbacks);
    } catch (Exception exception) {
      Log.e(TAG, "Failed to init VoIP environment", exception);
    }
    return controller;
  }

  static void setFipsLoaded(boolean result) {
    isFipsLoaded = result;
  }
}
