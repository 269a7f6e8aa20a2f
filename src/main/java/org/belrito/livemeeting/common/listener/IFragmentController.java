/*
 * One callback asking the implementer to show the participants list.
 */
package org.belrito.livemeeting.common.listener;

public interface IFragmentController {

    void showParticipantsList();

}
