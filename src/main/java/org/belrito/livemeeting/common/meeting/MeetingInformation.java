/*
 * Immutable bundle of meeting details for display: the dial-in text and number as styled
 * Spannables, a display name, a meeting label, and click listeners for dialing in and for touches
 * outside.
 */
package org.belrito.livemeeting.common.meeting;

import android.text.Spannable;
import android.view.View;

public class MeetingInformation {

    private final Spannable dialInNumberString;
    private final Spannable actualNumber;
    private final String meetingLabel;
    private final String displayName;
    private final View.OnClickListener dialInClickListener;
    private final View.OnClickListener onTouchOutsideListener;

    /**
     * displayName comes before meetingLabel here, the reverse of the field order; both are
     * Strings, so swapped arguments still compile.
     */
    public MeetingInformation(Spannable dialInNumberString, Spannable actualNumber, String displayName, String meetingLabel, View.OnClickListener dialInClickListener, View.OnClickListener onTouchOutsideListener) {
        this.dialInNumberString = dialInNumberString;
        this.actualNumber = actualNumber;
        this.displayName = displayName;
        this.meetingLabel = meetingLabel;
        this.dialInClickListener = dialInClickListener;
        this.onTouchOutsideListener = onTouchOutsideListener;
    }

    public Spannable getDialInNumberString() {
        return dialInNumberString;
    }

    public Spannable getActualNumber() {
        return actualNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMeetingLabel() {
        return meetingLabel;
    }

    public View.OnClickListener getDialInClickListener() {
        return dialInClickListener;
    }

    public View.OnClickListener getOnTouchOutsideListener() {
        return onTouchOutsideListener;
    }

}
