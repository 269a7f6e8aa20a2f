/*
 * Holds the "version-control" section of a client configuration. The config is valid only when
 * that section is present and its VersionControl reports itself valid.
 */
package com.belrito.livemeeting;

import org.json.JSONObject;

public class ClientConfig {
	
	private VersionControl m_versionControl;

	ClientConfig(JSONObject data) {

		JSONObject ver = data.optJSONObject("version-control");
		if ( ver != null ) m_versionControl = new VersionControl(ver);

	}
	public boolean isValid() {

		return m_versionControl != null && m_versionControl.isValid();

	}

	public VersionControl getVersionControl() {

		return m_versionControl;

	}

}
