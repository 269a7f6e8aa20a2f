package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * A call status update push; its data go to the VoIP client.
 */
public class UCCPushNotification extends PushNotification {

  private HashMap<String, String> data;

  public UCCPushNotification() {
    super(TYPE_UCC);
  }

  @Override
  public void extractInfo(HashMap<String, String> data) {
    this.data = data;
  }

  public HashMap<String, String> getData() {
    return data;
  }
}
