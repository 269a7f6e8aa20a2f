package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * A new call push: its data go to the VoIP client, its sender names a missed call.
 */
public class NewCallPushNotification extends PushNotification {

  private HashMap<String, String> data;
  private String sender;

  public NewCallPushNotification() {
    super(TYPE_NEW_CALL);
  }

  @Override
  public void extractInfo(HashMap<String, String> data) {
    this.data = data;
    sender = getValue(data, "sender", "");
  }

  public HashMap<String, String> getData() {
    return data;
  }

  public String getSender() {
    return sender;
  }
}
