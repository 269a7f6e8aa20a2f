package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.util.SipUtils;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One SIP call as SipCallManager keeps it. The state is one of the int constants below; hold,
 * remote hold, mute, video and conference are kept beside it.
 */
public class Call {

    /** Outgoing call placed, not answered yet. */
    public static final int STATE_CALLING = 1;
    /** Incoming call ringing while there is no other call. */
    public static final int STATE_RINGING = 2;
    /** Outgoing call receiving early media. */
    public static final int STATE_EARLY_MEDIA = 3;
    /** Incoming call waiting beside a current call. */
    public static final int STATE_WAITING = 4;
    /** Answered call. */
    public static final int STATE_ACCEPTED = 5;
    /** Answered call moving to another network. */
    public static final int STATE_HANDOVER = 6;
    /** Ended call. */
    public static final int STATE_TERMINATED = 7;
    /** Call answered on another device. */
    public static final int STATE_COMPLETED_ELSEWHERE = 8;

    private int id;
    private int state;
    private final boolean outgoing;
    private boolean video;
    private boolean onHold;
    private boolean remoteHold;
    private boolean muted;
    private boolean conference;
    private boolean conferencePending;
    private boolean pendingParticipant;
    private final boolean fac;
    private final boolean testCall;
    private final String originalNumber;
    private final ArrayList<String> waitingDTMFs;
    /** -1 when this call is not part of a talk-first transfer. */
    private int transferTalkFirstId;
    private String securityLevel;
    private String paiName;
    private String paiNumber;
    private String displayName = "";
    private String displayNumber = "";
    /** System.currentTimeMillis() of the first answer; 0 until then. */
    private long answerTime;
    private final Vector<ContactInfo> remoteContacts = new Vector<ContactInfo>();

    public Call(int id, ContactInfo remote, int state, boolean isVideo, String securityLevel) {
        this(id, remote, state, isVideo, -1, false, securityLevel, null, false, null);
    }

    public Call(int id, ContactInfo remote, int state, boolean isVideo, int transferTalkFirstCallId,
            boolean isFAC, String securityLevel, ArrayList<String> waitingDTMF, boolean isTestCall,
            String originalNumber) {
        this.id = id;
        this.state = state;
        this.outgoing = state == STATE_CALLING;
        this.video = isVideo;
        this.transferTalkFirstId = transferTalkFirstCallId;
        this.fac = isFAC;
        this.securityLevel = securityLevel;
        this.waitingDTMFs = waitingDTMF;
        this.testCall = isTestCall;
        this.originalNumber = originalNumber;
        if (remote != null) {
            remoteContacts.add(remote);
        }
    }

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isAccepted() {
        return state == STATE_ACCEPTED;
    }

    public boolean isAcceptedOrHandover() {
        return state == STATE_ACCEPTED || state == STATE_HANDOVER;
    }

    public boolean isAcceptedOrEarlyMedia() {
        return state == STATE_ACCEPTED || state == STATE_EARLY_MEDIA;
    }

    public boolean isEarlyMedia() {
        return state == STATE_EARLY_MEDIA;
    }

    public void startEarlyMedia() {
        state = STATE_EARLY_MEDIA;
    }

    /**
     * Marks the call answered. The answer time is taken only the first time, so a call that comes
     * back from a handover keeps its clock.
     */
    public void startCall() {
        state = STATE_ACCEPTED;
        if (answerTime == 0) {
            answerTime = System.currentTimeMillis();
        }
    }

    /**
     * @return System.currentTimeMillis() when the call was first answered, 0 if it never was
     */
    public long getAnswerTime() {
        return answerTime;
    }

    /**
     * @return milliseconds since the call was first answered, 0 before the answer and after the end
     */
    public long getDuration() {
        if (answerTime == 0 || isTerminated()) {
            return 0;
        }
        return System.currentTimeMillis() - answerTime;
    }

    public void startHandover() {
        state = STATE_HANDOVER;
    }

    public boolean isTerminated() {
        return state == STATE_TERMINATED || state == STATE_COMPLETED_ELSEWHERE;
    }

    public void terminateCall() {
        state = STATE_TERMINATED;
    }

    public void completeElsewhere() {
        state = STATE_COMPLETED_ELSEWHERE;
    }

    /**
     * Local hold only; a hold by the remote party is told by isRemoteHold.
     */
    public boolean isOnHold() {
        return onHold;
    }

    public void holdCall() {
        onHold = true;
    }

    /**
     * Clears the local and the remote hold: both the local resume and the remote party's resume
     * end here.
     */
    public void resumeCall() {
        onHold = false;
        remoteHold = false;
    }

    public boolean isRemoteHold() {
        return remoteHold;
    }

    public void remoteHoldCall() {
        remoteHold = true;
    }

    public boolean isMuted() {
        return muted;
    }

    public void muteCall() {
        muted = true;
    }

    public void unmuteCall() {
        muted = false;
    }

    public boolean isConference() {
        return conference;
    }

    /**
     * A conference is being set up from this call; the participants are already added.
     */
    public void initConference() {
        conferencePending = true;
    }

    /**
     * The conference could not be set up: the participants added for it are dropped again, so the
     * call keeps only its own remote party.
     */
    public void initConferenceFailed() {
        if (conferencePending && !conference) {
            while (remoteContacts.size() > 1) {
                remoteContacts.remove(remoteContacts.size() - 1);
            }
        }
        conferencePending = false;
        updateDisplayInformation();
    }

    /**
     * The conference exists under the engine's new id, which this call takes.
     */
    public void startConference(int newConfId) {
        id = newConfId;
        conference = true;
        conferencePending = false;
        updateDisplayInformation();
    }

    public ContactInfo getLastConferenceContact() {
        return remoteContacts.isEmpty() ? null : remoteContacts.lastElement();
    }

    /**
     * Marks a background call as being merged into the current call's conference.
     */
    public void setPendingParticipant() {
        pendingParticipant = true;
    }

    public void resetPendingParticipant() {
        pendingParticipant = false;
    }

    public void addRemoteContactInfo(ContactInfo contact) {
        remoteContacts.add(contact);
    }

    /**
     * Removes the participants whose identity is the given number's (a SIP URI or a plain number).
     */
    public void removeRemoteContactInfo(String number) {
        String identity = SipUtils.getContactIdentity(number);
        for (int i = remoteContacts.size() - 1; i >= 0; i--) {
            String next = SipUtils.getContactIdentity(remoteContacts.get(i).getDefaultNumber());
            if (!TextUtils.isEmpty(identity) && identity.equals(next)) {
                remoteContacts.remove(i);
            }
        }
    }

    public Vector<ContactInfo> getRemoteContactInfosList() {
        return remoteContacts;
    }

    /**
     * @return the first remote party, or null when the call has none
     */
    public ContactInfo getCallContactInfo() {
        return remoteContacts.isEmpty() ? null : remoteContacts.firstElement();
    }

    public void setPaiName(String paiName) {
        this.paiName = paiName;
    }

    public void setPaiNumber(String paiNumber) {
        this.paiNumber = paiNumber;
    }

    /**
     * Recomputes the display strings. A conference shows its participants' names joined by ", ".
     * Otherwise the name is the looked-up contact's name, else the network's (P-Asserted-Identity)
     * name, else the number; the number is the contact's, else the network's.
     */
    public void updateDisplayInformation() {
        if (conference) {
            StringBuilder names = new StringBuilder();
            for (ContactInfo contact : remoteContacts) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(SipUtils.getDisplayName(contact));
            }
            displayName = names.toString();
            displayNumber = "";
            return;
        }
        ContactInfo contact = getCallContactInfo();
        String contactNumber = contact == null ? null : contact.getDefaultNumber();
        String number = !TextUtils.isEmpty(contactNumber) ? contactNumber : paiNumber;
        String contactName = contact == null ? null : contact.getDisplayName();
        String name;
        if (!TextUtils.isEmpty(contactName)) {
            name = contactName;
        } else if (!TextUtils.isEmpty(paiName)) {
            name = paiName;
        } else {
            name = number;
        }
        displayName = name == null ? "" : name;
        displayNumber = number == null ? "" : number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public boolean isTransferTalkFirst() {
        return transferTalkFirstId != -1;
    }

    public int getTransferTalkFirstId() {
        return transferTalkFirstId;
    }

    public void transferCompleted() {
        transferTalkFirstId = -1;
    }

    public boolean isFAC() {
        return fac;
    }

    public boolean isTestCall() {
        return testCall;
    }

    public String getOriginalDialedNumber() {
        return originalNumber;
    }

    public boolean hasWaitingDTMFs() {
        return waitingDTMFs != null && !waitingDTMFs.isEmpty();
    }

    public ArrayList<String> getWaitingDTMFs() {
        return waitingDTMFs;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    /**
     * Calls are the same call when their ids are.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Call && ((Call) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
