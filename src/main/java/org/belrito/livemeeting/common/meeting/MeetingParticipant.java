/*
 * Wraps one participant's profile, type, id and services, and adds a local muted flag. type is
 * compared with the TYPE_ strings when Meeting groups the roster, and unknown types are grouped
 * with pstn.
 */
package org.belrito.livemeeting.common.meeting;

import com.belrito.livemeeting.Participant;
import com.belrito.livemeeting.Profile;

public class MeetingParticipant {

    public final static String TYPE_PARTICIPANT = "participant";
    public final static String TYPE_GUEST = "guest";
    public final static String TYPE_PSTN = "pstn";

    private final Profile profile;
    private final String type;
    private final String participantId;
    private final String[] services;
    private boolean isMuted;

    public MeetingParticipant(Profile profile, String type, String participantId, String[] services) {
        this.profile = profile;
        this.type = type;
        this.participantId = participantId;
        this.services = services;
    }

    /**
     * Copies fields from the Participant; isMuted starts false and is not taken from it.
     */
    public MeetingParticipant(Participant participant) {
        this.profile = participant.getProfile();
        this.type = participant.getType();
        this.participantId = participant.getParticipantID();
        this.services = participant.getServices();
    }

    public Profile getProfile() {
        return profile;
    }

    public String getType() {
        return type;
    }

    public String getParticipantId() {
        return participantId;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    /**
     * Any service at all counts as being in the meeting; services must be non-null.
     */
    public boolean isInMeeting() {
        return services.length != 0;
    }

    /**
     * True only if services holds exactly "audioVideo", compared case-sensitively.
     */
    public boolean isInCall() {
        boolean result = false;
        for (String service : services) {
            if ("audioVideo".equals(service)) {
                result = true;
                break;
            }
        }
        return result;
    }

}
