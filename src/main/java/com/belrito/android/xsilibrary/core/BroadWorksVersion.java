package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's version, for example 21.5 as major 21 and minor 5, with the commands patched to
 * newer versions. The patched-command list starts empty, never null.
 */
public class BroadWorksVersion implements Serializable {
	private static final long serialVersionUID = 216188038293672974L;

	private int majorVersion;
	private int minorVersion;
	private ArrayList<PatchedCommand> patchedCommands = new ArrayList<PatchedCommand>();

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public ArrayList<PatchedCommand> getPatchedCommands() {
		return patchedCommands;
	}

	public void setPatchedCommands(ArrayList<PatchedCommand> patchedCommands) {
		this.patchedCommands = patchedCommands;
	}
}
