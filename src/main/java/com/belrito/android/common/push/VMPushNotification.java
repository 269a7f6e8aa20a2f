package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * A voice mail push carrying the number of new messages.
 */
public class VMPushNotification extends PushNotification {

  private int newVM;

  public VMPushNotification() {
    super(TYPE_VOICE_MAIL);
  }

  @Override
  public void extractInfo(HashMap<String, String> data) {
    try {
      newVM = Integer.parseInt(getValue(data, "newMessages", "0").trim());
    } catch (NumberFormatException e) {
      newVM = 0;
    }
  }

  public int getNewVM() {
    return newVM;
  }
}
