package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A command URI template (such as /v2.0/user/%userid%/profile) and the versions it is patched to.
 * The version list starts empty, never null.
 */
public class PatchedCommand implements Serializable {
	private static final long serialVersionUID = -4138717442644964599L;

	private String uri;
	private ArrayList<PatchedCommandVersion> commandVersions = new ArrayList<PatchedCommandVersion>();

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public ArrayList<PatchedCommandVersion> getCommandVersions() {
		return commandVersions;
	}

	public void setCommandVersions(ArrayList<PatchedCommandVersion> commandVersions) {
		this.commandVersions = commandVersions;
	}
}
