/*
 * Hooks the calling module calls back into the host application. They cover line ports, name
 * ordering, call and push notifications, forced logout, security and logging flags, image loading,
 * stored call settings and restore data, the push token and conference room data. Every getter
 * returns its value directly, so implementations have to answer on the calling thread without a
 * later callback.
 */
package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.core.CallSettingsData;

public interface ICallCallbacks {

  void onNewCallPushNotification();

  String getScaIncomingLinePort();

  String getScaOutgoingLinePort();

  String getOwnLinePort();

  String getNameDisplayOrder();

  String getShortNameOrder();

  void onCurrentCallDurationChanged(Call currentCall, String duration);

  void onForceLogout();

  void onPNForceLogout();

  boolean hasFunctionChat();

  void notifyInCall();

  void notifyNoCall();

  // Security related callbacks
  boolean areAllHTTPCertificatesAllowed();

  boolean toShowNumberOnLogin();

  boolean areLogsDisabled();

  boolean isFipsEnabled();

  // End of security callbacks

  void requestNumber(int networkId);

  void displayImage(String imageUrl, String userId, ImageView target);

  void displayProfileImage(String imageUrl, String userId, ImageView target);

  int getMessageCount();

  Bitmap getCallNotificationDisplayImage(Call call);

  void refreshChatInfoForCall(Call activeCall);

  boolean isOldLoginProcedure();

  void storeCallSettings(CallSettingsData callSetingsObject);

  void clearRestoreInfo();

  void storeRestoreInfo(String username, CallSettingsData callSettingsObject);

  String getCallPushToken();

  String getApplicationName();

  String getBusinessPhoneNumber();

  RoomBridgeData getMyRoomInfoData();

  RoomBridgeData getConferenceData(String conferenceId, String confKey, String confPin);

  String getRoomCallName(Call currentCall);

  String getFormFactor();
}
