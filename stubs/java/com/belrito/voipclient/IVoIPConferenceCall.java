/*
 * Stand-in for the VoIP SDK's (com.belrito.voipclient, a native SIP stack and media engine that can't be had here)
 * conference call.
 */
package com.belrito.voipclient;

/**
 * A conference that the client leads. Each added participant is reported through
 * {@link IVoIPDelegate.ConferenceHandler}.
 */
public interface IVoIPConferenceCall extends IVoIPCall
{
    /** Merges these calls of the same client into the conference; each one then closes (reason 0). */
    void addParticipantToConferenceWithCalls(IVoIPCall[] calls);

    /** Invites these addresses into the conference. */
    void addParticipantToConferenceWithUris(IUri[] uris);
}
