/*
 * Meeting lifecycle callbacks: initialization start and finish, end with a reason code, failed
 * actions with a status code.
 */
package org.belrito.livemeeting.common.listener;

public interface MeetingControlListener {

    void onMeetingInitializing();

    /**
     * Called after meeting initialization.
     */
    void onMeetingInitialized();

    void onMeetingEnded(int reason);

    void onActionFailed(int statusCode);

}
