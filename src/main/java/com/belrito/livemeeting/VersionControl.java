package com.belrito.livemeeting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Supported application versions control.
 *
 */
public class VersionControl {

	private Map<String, UpgradeInfo> m_upgradeInfo;

	/**
	 * Keys of "upgrade" become the map keys. Entries whose value is not a JSON object are dropped
	 * without error.
	 */
	VersionControl(JSONObject data) {

		JSONObject upgrade = data.optJSONObject("upgrade");

		if (upgrade != null) {

			// The map is created only when "upgrade" exists, otherwise it stays null and isValid
			// returns false. An empty "upgrade" object yields an empty map, which is valid.
			m_upgradeInfo = new HashMap<String, UpgradeInfo>();
			Iterator<String> keys = upgrade.keys();

			while (keys.hasNext()) {

				String key = keys.next();

				JSONObject platformInfo = upgrade.optJSONObject(key);

				// Add the upgrade info for this platform

				if (platformInfo != null) {

					UpgradeInfo info = new UpgradeInfo(platformInfo);
					m_upgradeInfo.put(key, info);

				}
			}
		}
	}

	/**
	 * Validates this object.
	 */
	public boolean isValid() {

		boolean valid = m_upgradeInfo != null;

		// Check every entry until one is invalid

		if (valid) {

			Iterator<Map.Entry<String, UpgradeInfo>> entries = m_upgradeInfo.entrySet().iterator();

			// Stops at the first invalid entry. The visiting order follows the HashMap, not the
			// server's order.
			while (entries.hasNext() && valid) {

				Map.Entry<String, UpgradeInfo> entry = entries.next();

				valid = entry.getValue() != null && entry.getValue().isValid();

			}
		}

		return valid;
	}

	/**
	 * Gets upgrade information.
	 */
	public Map<String, UpgradeInfo> getUpgradeInfo() {

		// May be null when the data had no "upgrade" object.
		return m_upgradeInfo;
	}

	/**
	 * Represents the properties that are associated with platform dependent supported versions.
	 *
	 */
	public static class UpgradeInfo {

		private String m_must;
		private String m_recommended;
		private String m_download;

		UpgradeInfo(JSONObject data) {

			m_must = data.optString("must");
			m_recommended = data.optString("recommended");
			m_download = data.optString("download");

		}

		/**
		 * Validates the upgrade information.
		 */
		public boolean isValid() {

			return m_must != null & m_recommended != null & m_download != null;
		}

		/**
		 * Gets the "must" upgrade value.
		 */
		public String getMust() {

			return m_must;
		}

		/**
		 * Gets the recommended upgrade value.
		 */
		public String getRecommended() {

			return m_recommended;
		}

		/**
		 * Gets the download value.
		 */
		public String getDownload() {

			return m_download;
		}
	}
}
