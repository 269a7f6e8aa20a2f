/*
 * Gives Java access to a native transport library and its FIPS mode switch. A static initializer
 * loads the OpenSSL wrapper and then the tp2 library, and records whether both loaded. init runs
 * native initialisation only if they did, and on success starts a dedicated thread that runs the
 * native event loop. loadCertificates copies each certificate in the Android CA store into the
 * native certificate store.
 */
package com.belrito.core;

import android.os.PowerManager;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/** Transport JNI Interface Class
 * 
 */

public final class TP {
    private static final String TAG = "TP";

    /**
     * True only when both System.loadLibrary calls succeed; init checks it first, because calling
     * a native method whose library is not loaded throws UnsatisfiedLinkError.
     */
    private static final boolean LIBS_LOADED;

    static {
        
        /*
         * Load the OpenSSL wrapper and TP native libraries.
         */

        boolean libsLoaded = false;
        try {
            Log.d(TAG, "Load OpenSSL wrapper");
            System.loadLibrary("opensslwrapper");
            Log.d(TAG, "Load TP2");
            // Runs only if the wrapper loaded; a failure on either library skips the rest and
            // leaves libsLoaded false.
            System.loadLibrary("tp2");
            libsLoaded = true;
        } catch (Throwable thr) {
            // Throwable is caught because UnsatisfiedLinkError is an Error, not an Exception;
            // catching it keeps class initialisation from failing.
            Log.e(TAG, "Failed to load library", thr);
        }
        
        LIBS_LOADED = libsLoaded;
    }
        
    /*
     * Native functions
     */

    // FIPS
    public static native boolean isFIPSEnabled();

    public static native boolean enableFIPS(boolean bEnable);

    // TP
    public static native boolean isInitialised();

    private static native boolean internalInit(PowerManager.WakeLock wakeLock);

    public static boolean init(PowerManager.WakeLock wakeLock) {
        // The && short-circuits, so with the libraries missing internalInit never runs and init
        // returns false without starting a thread.
        boolean success = LIBS_LOADED && internalInit(wakeLock);

        if (success) {
            // eventLoop gets its own named thread so init can return at once; each successful call
            // to init starts another such thread.
            new Thread(new Runnable() {
                public void run() {
                    eventLoop();
                }
            }, "TP::EventLoop").start();
        }

        return success;
    }

    public static native void uninit();

    private static native void eventLoop();

    private static native boolean addCertificate(byte[] certificate);

    /* Certificates interface */
    private static void loadCertificates() {

        /*
         * Add the Android CA certificates to the native certificate store.
         */
        Log.d(TAG, "Start certificate loading");

        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                // A KeyStore must be loaded before aliases can be enumerated; this store takes no
                // input stream.
                ks.load(null);
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();

                    X509Certificate cert = 
                        (X509Certificate)ks.getCertificate(alias);

                    // Certificates go to native code DER-encoded; the boolean result is ignored.
                    // Any exception, such as an encoding failure, ends the loop, and the remaining
                    // aliases are skipped.
                    addCertificate(cert.getEncoded());
                }
            } 
        } catch (Exception e) {
            Log.e(TAG, "Loading certificates exception", e);
        }

        Log.d(TAG, "Finished certificate loading");
    }
}
