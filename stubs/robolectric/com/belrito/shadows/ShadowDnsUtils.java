// Stands in for the native DNS library ("DNS", with UCLoggerCore and UCUtilsCore) behind
// com.belrito.dns.DnsUtils: its initialize/startDaemon/stopDaemon keep the daemon's state here.
package com.belrito.shadows;

import com.belrito.dns.DnsUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = DnsUtils.class, isInAndroidSdk = false)
public class ShadowDnsUtils {

    private static boolean initialized;
    private static boolean running;

    @Implementation
    protected static synchronized void initialize() {
        initialized = true;
    }

    /** Starts the daemon once the library is initialised; false when it cannot or already runs. */
    @Implementation
    protected static synchronized boolean startDaemon() {
        if (!initialized || running) {
            return false;
        }
        running = true;
        return true;
    }

    @Implementation
    protected static synchronized boolean stopDaemon() {
        boolean wasRunning = running;
        running = false;
        return wasRunning;
    }

    @Resetter
    public static synchronized void reset() {
        initialized = false;
        running = false;
    }
}
