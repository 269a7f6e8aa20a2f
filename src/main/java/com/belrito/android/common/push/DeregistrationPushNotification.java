package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * The server dropped the push registration; the reason tells why.
 */
public class DeregistrationPushNotification extends PushNotification {

  private String reason;

  public DeregistrationPushNotification() {
    super(TYPE_DEREGISTRATION);
  }

  @Override
  public void extractInfo(HashMap<String, String> data) {
    reason = getValue(data, "reason", "");
  }

  public String getReason() {
    return reason;
  }
}
