package com.belrito.android.common.notification;

/**
 * Told by CallNotificationManager of voice mail and missed call changes.
 */
public interface ICallMessageNotifiable {

  void onVoicemailArrived(int count);

  void onVoicemailRead();

  void onMissedCall();

  void onMissedCallRead();
}
