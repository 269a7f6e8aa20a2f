/*
 * A serializable bean whose single flag says whether voice messaging is on, and it is false until
 * set.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * The voice messaging settings: on or off.
 */
public class BroadWorksVoiceMailData implements Serializable {
	private static final long serialVersionUID = 401175366500755013L;

	private boolean active;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
