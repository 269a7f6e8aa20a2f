// Stands in for the native lmjni library's LiveMeetingApplication.nativeInit: the app's start calls it last,
// and here it has nothing to set up. Being listed as a shadow also instruments the class, so its
// System.loadLibrary("lmjni") is a no-op.
package com.belrito.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(className = "org.belrito.livemeeting.LiveMeetingApplication", isInAndroidSdk = false)
public class ShadowLiveMeetingApplication extends ShadowApplication {
  @Implementation
  protected void nativeInit() {}
}
