// Stands in for the native transport libraries (tp2 and opensslwrapper) behind com.belrito.core.TP:
// keeps the FIPS switch and the initialised state, checks the certificates fed to it; the event
// loop runs until uninit().
package com.belrito.shadows;

import android.os.PowerManager;

import com.belrito.core.TP;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = TP.class, isInAndroidSdk = false)
public class ShadowTP {

    private static final Object LOCK = new Object();
    private static boolean fipsEnabled;
    private static boolean initialised;

    @Implementation
    protected static boolean isFIPSEnabled() {
        synchronized (LOCK) {
            return fipsEnabled;
        }
    }

    @Implementation
    protected static boolean enableFIPS(boolean bEnable) {
        synchronized (LOCK) {
            fipsEnabled = bEnable;
            return true;
        }
    }

    @Implementation
    protected static boolean isInitialised() {
        synchronized (LOCK) {
            return initialised;
        }
    }

    /** Fails when the transport already runs. */
    @Implementation
    protected static boolean internalInit(PowerManager.WakeLock wakeLock) {
        synchronized (LOCK) {
            if (initialised) {
                return false;
            }
            initialised = true;
            return true;
        }
    }

    @Implementation
    protected static void uninit() {
        synchronized (LOCK) {
            initialised = false;
            LOCK.notifyAll();
        }
    }

    /** Runs on TP's "TP::EventLoop" thread until uninit(). */
    @Implementation
    protected static void eventLoop() {
        synchronized (LOCK) {
            try {
                while (initialised) {
                    LOCK.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Takes a DER-encoded X.509 certificate; false when it does not parse. */
    @Implementation
    protected static boolean addCertificate(byte[] certificate) {
        try {
            CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            fipsEnabled = false;
            initialised = false;
            LOCK.notifyAll();
        }
    }
}
