/*
 * Stand-in for the VoIP SDK's (com.belrito.voipclient, a native SIP stack and media engine that can't be had here)
 * entry point. The stand-in is plain Java: there is no native library to load and no FIPS module.
 */
package com.belrito.voipclient;

import android.content.Context;

/**
 * Prepares the engine and makes clients.
 */
public final class VoIPFactory
{
    private VoIPFactory()
    {
    }

    /**
     * @return true: there is no crypto module to load, so nothing can fail
     */
    public static boolean enableFIPS(final boolean enable)
    {
        return true;
    }

    /**
     * Nothing to prepare: the stand-in needs no native environment.
     */
    public static void initEnvironment(final Context context)
    {
    }

    public static IVoIPClient createVoIPClient(final BSVoIPConfig config, final boolean enablePushNotifications,
                                               final IVoIPDelegate delegate, final IExternalStorage storage)
    {
        return new VoIPClient(config, (VoIPDelegate) delegate);
    }
}
