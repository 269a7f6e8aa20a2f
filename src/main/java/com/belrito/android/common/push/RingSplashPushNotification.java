/*
 * Ring-splash push notification that copies the user, sender (stored as from), asserted identity,
 * privacy flag and calling number out of the push data.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.SipUtils;

import java.util.HashMap;

import org.belrito.android.calling.R;

public class RingSplashPushNotification extends PushNotification {

  private String user;
  private String from;
  private String passertedIdentity;
  private boolean privacy;
  private String callingNumber;

  public String getUser() {
    return user;
  }

  public String getFrom() {
    return from;
  }

  public String getPassertedIdentity() {
    return passertedIdentity;
  }

  public boolean isPrivacy() {
    return privacy;
  }

  public String getCallingNumber() {
    return callingNumber;
  }

  public RingSplashPushNotification() {
    super(PushNotification.TYPE_RING_SPLASH);
  }

  @Override
  public void extractInfo(HashMap<String, String> data) {
    user = getValue(data, "user", "");
    from = getValue(data, "sender", "");
    passertedIdentity = getValue(data, "passertedIdentity", "");
    // Boolean.parseBoolean yields true only for "true" in any letter case, so any other value,
    // including the default, gives false.
    privacy = Boolean.parseBoolean(getValue(data, "privacy", "false"));
    callingNumber = getValue(data, "callingNumber", "");
    // An empty calling number becomes the call_unknown string resource, and a non-empty one is
    // passed through SipUtils.getContactIdentity.
    if (TextUtils.isEmpty(callingNumber)) {
      callingNumber = CallController.getInstance().getContext()
              .getString(R.string.call_unknown);
    } else {
      callingNumber = SipUtils.getContactIdentity(callingNumber);
    }
  }
}
