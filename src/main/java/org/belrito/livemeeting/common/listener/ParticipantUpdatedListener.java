/*
 * Single no-argument callback signalling that the participant roster has changed.
 */
package org.belrito.livemeeting.common.listener;

public interface ParticipantUpdatedListener {
    void onParticipantsUpdated();
}
