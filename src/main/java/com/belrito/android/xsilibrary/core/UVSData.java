/*
 * A serializable bean with one string, the room id, which stays null until set.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * The user's collaboration room.
 */
public class UVSData implements Serializable {
	private static final long serialVersionUID = -309440573233934685L;

	private String roomId;

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}
}
