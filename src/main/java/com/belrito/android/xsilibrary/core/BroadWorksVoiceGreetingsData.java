package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * The voice mail greetings: which greeting plays when busy and which on no answer.
 */
public class BroadWorksVoiceGreetingsData implements Serializable {
	private static final long serialVersionUID = -1571325788844392665L;

	private String busyGreeting;
	private String noAnswerGreeting;

	public String getBusyGreeting() {
		return busyGreeting;
	}

	public void setBusyGreeting(String busyGreeting) {
		this.busyGreeting = busyGreeting;
	}

	public String getNoAnswerGreeting() {
		return noAnswerGreeting;
	}

	public void setNoAnswerGreeting(String noAnswerGreeting) {
		this.noAnswerGreeting = noAnswerGreeting;
	}
}
