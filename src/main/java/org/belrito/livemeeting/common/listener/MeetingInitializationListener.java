package org.belrito.livemeeting.common.listener;

public interface MeetingInitializationListener {

    /**
     * Called after meeting initialization.
     */
    void onMeetingInitialized();

    /**
     * The failure counterpart of onMeetingInitialized.
     */
    void onMeetingInitializationFailed(int errorCode);

}
