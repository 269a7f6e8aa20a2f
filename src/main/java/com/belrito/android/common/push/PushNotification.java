package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * A push received for the calling library, typed by the push's "type" value. The types are the
 * notification events asked for at registration (CallPNRegistrationManager).
 */
public abstract class PushNotification {

  public static final String TYPE_NEW_CALL = "NEW_CALL";
  public static final String TYPE_CALL_STATUS_CHANGE = "CALL_UPD";
  /** A call update push is the UC call status change. */
  public static final String TYPE_UCC = TYPE_CALL_STATUS_CHANGE;
  public static final String TYPE_RING_SPLASH = "RNG_SPLSH";
  public static final String TYPE_VOICE_MAIL = "MWI";
  public static final String TYPE_DEREGISTRATION = "DEREGISTRATION";

  private final String type;

  public PushNotification(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public abstract void extractInfo(HashMap<String, String> data);

  protected String getValue(HashMap<String, String> data, String key, String defaultValue) {
    String value = data.get(key);
    return value != null ? value : defaultValue;
  }
}
