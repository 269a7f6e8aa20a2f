/*
 * Unit tests that move a single Call through its state methods and check the predicates, answer
 * clock, hold flags, conference participants, display fields and transfer flags that result. Each
 * test builds its own Call, mostly through outgoing(), so the tests share no state. The
 * Robolectric runner supplies the Android classes that Call and ContactInfo may touch.
 */
package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Builds a ContactInfo that carries only a number, so later asserts can match participants by
     * that number.
     */
    private static ContactInfo contact(String number) {
        ContactInfo contact = new ContactInfo();
        contact.setNumber(number);
        return contact;
    }

    /**
     * An outgoing call with id 1 to "100" in STATE_CALLING. The -1 and null arguments sit where
     * the talk-first test passes a transfer id of 1 and a pin list, so this call has no talk-first
     * transfer and no waiting pins.
     */
    private static Call outgoing() {
        return new Call(1, contact("100"), Call.STATE_CALLING, false, -1, false, "low", null, false, "100");
    }

    @Test
    public void outgoingCallGoesThroughEarlyMediaToAnsweredAndEnded() {
        Call call = outgoing();
        assertTrue(call.isOutgoing());
        assertFalse(call.isAcceptedOrEarlyMedia());
        // Early media counts for isAcceptedOrEarlyMedia but not for isAccepted, so a check that
        // needs an answered call must use isAccepted.
        call.startEarlyMedia();
        assertTrue(call.isEarlyMedia() && call.isAcceptedOrEarlyMedia() && !call.isAccepted());
        call.startCall();
        assertTrue(call.isAccepted() && call.isAcceptedOrHandover() && call.isOutgoing());
        // During handover isAcceptedOrHandover stays true while isAccepted turns false.
        call.startHandover();
        assertTrue(call.isAcceptedOrHandover() && !call.isAccepted());
        call.terminateCall();
        assertTrue(call.isTerminated() && !call.isAcceptedOrHandover());

        // A ringing call built with the shorter constructor is not outgoing, and completeElsewhere
        // leaves it terminated.
        Call elsewhere = new Call(2, contact("200"), Call.STATE_RINGING, true, "low");
        assertFalse(elsewhere.isOutgoing());
        elsewhere.completeElsewhere();
        assertTrue(elsewhere.isTerminated());
    }

    @Test
    public void clockStartsAtFirstAnswerAndSurvivesHandover() throws Exception {
        Call call = outgoing();
        // Before the first answer, both the answer time and the duration read 0.
        assertEquals(0, call.getAnswerTime());
        assertEquals(0, call.getDuration());
        call.startCall();
        long answered = call.getAnswerTime();
        assertTrue(answered > 0);
        // The 20 ms sleep makes the duration measurable. After a handover and a second startCall
        // the answer time is unchanged, so the duration still counts from the first answer and is
        // at least 20.
        Thread.sleep(20);
        call.startHandover();
        call.startCall();
        assertEquals(answered, call.getAnswerTime());
        assertTrue(call.getDuration() >= 20);
        call.terminateCall();
        // Termination resets the duration to 0.
        assertEquals(0, call.getDuration());
    }

    @Test
    public void resumeEndsLocalAndRemoteHold() {
        Call call = outgoing();
        call.holdCall();
        call.remoteHoldCall();
        assertTrue(call.isOnHold() && call.isRemoteHold());
        // A single resumeCall clears both the local hold flag and the remote hold flag.
        call.resumeCall();
        assertFalse(call.isOnHold() || call.isRemoteHold());
    }

    @Test
    public void conferenceTakesNewIdAndFailedOneDropsAddedParticipants() {
        Call call = outgoing();
        call.addRemoteContactInfo(contact("sip:200@host"));
        call.initConference();
        // After the failed set-up one participant remains in the list, and the call is not a
        // conference.
        call.initConferenceFailed();
        assertEquals(1, call.getRemoteContactInfosList().size());
        assertFalse(call.isConference());

        ContactInfo second = contact("200");
        second.setDisplayName("Bob");
        call.addRemoteContactInfo(second);
        call.initConference();
        // startConference replaces the call's id with the given 9, and the participant added last
        // becomes getLastConferenceContact.
        call.startConference(9);
        assertTrue(call.isConference());
        assertEquals(9, call.getId());
        assertEquals(second, call.getLastConferenceContact());
        // The conference display name joins the participants with ", ", using the display name
        // "Bob" where one is set and the number "100" where none is.
        assertEquals("100, Bob", call.getDisplayName());
        // Removing by the sip form "sip:200@host" brings the list back to one entry.
        call.removeRemoteContactInfo("sip:200@host");
        assertEquals(1, call.getRemoteContactInfosList().size());
    }

    @Test
    public void displayPrefersContactNameThenNetworkNameThenNumber() {
        // With an empty contact number, the PAI values are the only source for the display fields
        // at first.
        ContactInfo remote = contact("");
        Call call = new Call(3, remote, Call.STATE_RINGING, false, "low");
        call.setPaiNumber("300");
        // The test re-runs updateDisplayInformation after each change before it reads the display
        // fields. With no contact name and no number, both fields fall back to the PAI number
        // "300".
        call.updateDisplayInformation();
        assertEquals("300", call.getDisplayName());
        assertEquals("300", call.getDisplayNumber());
        // A PAI name outranks the PAI number for the display name.
        call.setPaiName("Carol");
        call.updateDisplayInformation();
        assertEquals("Carol", call.getDisplayName());
        // A contact display name and number outrank both PAI values.
        remote.setDisplayName("Carol Smith");
        remote.setNumber("301");
        call.updateDisplayInformation();
        assertEquals("Carol Smith", call.getDisplayName());
        assertEquals("301", call.getDisplayNumber());
    }

    @Test
    public void talkFirstTransferAndWaitingPins() {
        ArrayList<String> pins = new ArrayList<String>();
        pins.add("1234#");
        // This call has talk-first id 1 with the flag true, one waiting pin "1234#", and the
        // number "*55", for which isFAC is true.
        Call call = new Call(4, contact("400"), Call.STATE_CALLING, false, 1, true, "low", pins, false, "*55");
        assertTrue(call.isTransferTalkFirst() && call.isFAC() && call.hasWaitingDTMFs());
        // transferCompleted clears the talk-first flag and resets its id to -1.
        call.transferCompleted();
        assertFalse(call.isTransferTalkFirst());
        assertEquals(-1, call.getTransferTalkFirstId());
        // A call built with a null pin list has no waiting DTMFs.
        assertFalse(outgoing().hasWaitingDTMFs());
    }
}
