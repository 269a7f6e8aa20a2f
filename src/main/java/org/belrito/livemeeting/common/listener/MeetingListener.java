/*
 * Callbacks for roster, call, mute, video and screen-sharing changes in a meeting. Joins and
 * leaves carry a MeetingParticipant. Most other events are bare notifications, or carry a sharer
 * name, an error code, a ratio value or debug text.
 */
package org.belrito.livemeeting.common.listener;

import org.belrito.livemeeting.common.meeting.MeetingParticipant;

public interface MeetingListener {

    /**
     * Called after meeting initialization.
     */
    void onMeetingInitialized();

    void onParticipantJoined(MeetingParticipant participant);

    void onParticipantLeft(MeetingParticipant participant);

    void onOwnProfileUpdated();

    void onCallStateChanged();

    void onSharingStarted(String name);

    void onSharingStateUpdated();

    /**
     * The screen-sharing connection failed with errorCode.
     */
    void onSharingError(int errorCode);

    void onMuteStateChanged();

    void onVideoStarted();

    void onVideoStopped();

    void onRatioUpdated(double ratio);

    void updateDebugText(String text);
}
