/*
 * Groups participant XsiCalls under one fixed id and presents them as a single conference call.
 * The display name joins the participants' names, the display number is the conference label, and
 * call control is taken from the first participant, so list order matters.
 */
package com.belrito.android.common.calls.xsi;

import com.belrito.android.common.calls.controller.CallController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.android.calling.R;

public class XsiConference extends XsiCall 
{
	public static final String ID_CONFERENCE = "XSI_CONFERENCE";
	
	private CopyOnWriteArrayList<XsiCall> participants = new CopyOnWriteArrayList<XsiCall>();
	
	public XsiConference() {
		super(ID_CONFERENCE);
	}

	public void addParticipant(XsiCall call) {
		participants.add(call);
	}

	public void updateParticipant(XsiCall call) {
		// Removal matches by call id, so the updated call replaces the old entry and moves to the
		// end of the list.
		participants.remove(call);
		participants.add(call);
	}

	public void removeParticipant(XsiCall call) {
		participants.remove(call);
	}

	public List<XsiCall> getParticipants() {
		return participants;
	}
	
	@Override
	public boolean isConference() {
		return true;
	}

	@Override
	public String getDisplayName() {
		StringBuilder list = new StringBuilder();
		boolean isFirstContact = true;
		// Iterates a copy-on-write snapshot; participants "Ann" and "Bob" give "Ann, Bob", and no
		// participants give "".
		for (XsiCall part : participants) {
			if (isFirstContact) {
				isFirstContact = false;
			} else {
				list.append(", ");
			}
			list.append(part.getDisplayName());
		}

		return list.toString();
	}
	
	@Override
	public String getDisplayNumber() {
		return CallController.getInstance().getContext().getString(R.string.conference);
	}
	
	
	public boolean hasParticipant(XsiCall call) {
		return participants.contains(call);
	}

	@Override
	public boolean hasCallControl() {
		// One snapshot is read, so a participant removed meanwhile cannot make get(0) fail.
		XsiCall[] snapshot = participants.toArray(new XsiCall[0]);
		return snapshot.length > 0 && snapshot[0] != null && snapshot[0].hasCallControl();
	}

	@Override
	public boolean equals(Object o) {
		// Only another conference can be equal; since every conference shares ID_CONFERENCE, any
		// two conferences compare equal.
		if(o == null || !(o instanceof XsiConference)){
			return false;
		}
		
		return super.equals(o);
	}
}
