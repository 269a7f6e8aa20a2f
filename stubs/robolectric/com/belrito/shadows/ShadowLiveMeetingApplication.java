// Stands in for the native lmjni library's LiveMeetingApplication.nativeInit: the app's start calls it last,
// and here it has nothing to set up. Being listed as a shadow also instruments the class, so its
// System.loadLibrary("lmjni") is a no-op. Android's key store, which a device always has and which the
// start's settings read needs, is put in place (its stand-in) before the application is made.
package com.belrito.shadows;

import com.belrito.android.xsilibrary.util.AndroidKeyStoreStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

@Implements(className = "org.belrito.livemeeting.LiveMeetingApplication", isInAndroidSdk = false)
public class ShadowLiveMeetingApplication extends ShadowApplication {
  @RealObject private android.app.Application real;

  @Implementation
  protected void __constructor__() {
    AndroidKeyStoreStandIn.install();
    Shadow.invokeConstructor(real.getClass(), real);
  }

  @Implementation
  protected void nativeInit() {}
}
