/*
 * Stand-in for the VoIP SDK's (com.belrito.voipclient, a native SIP stack and media engine that can't be had here)
 * storage interface. The stand-in keeps nothing on disk, so it asks nothing of it.
 */
package com.belrito.voipclient;

/**
 * Where a VoIP client may keep its files; given to {@link VoIPFactory#createVoIPClient}.
 */
public interface IExternalStorage
{
}
