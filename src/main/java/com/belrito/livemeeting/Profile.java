package com.belrito.livemeeting;

import org.json.JSONObject;

/**
 * The profile of the user.
 *
 */
public class Profile {

	private String m_name;
	private String m_productUserId;
	private String m_phoneNumber;
	private String m_avatarUrl;
	private boolean m_isOwner;
	private String m_locale;

	/**
	 * Only the name takes part in isValid. The other fields may be absent without making the
	 * profile invalid.
	 */
	Profile(JSONObject data) {

		m_name = data.optString("name");
		m_phoneNumber = data.optString("phoneNumber");
		m_productUserId = data.optString("productUserId");
		m_avatarUrl = data.optString("avatarUrl");
		// A missing "isOwner" value counts as false.
		m_isOwner = data.optBoolean("isOwner", false);
		m_locale = data.optString("locale");
	}

	/**
	 * Validates this profile object.
	 */
	public boolean isValid() {

		// Validate  profile

		if (m_name == null) {

			return false;

		}
		else {

			return true;
		}
	}

	/**
	 * Gets the name.
	 */
	public String getName() {

		return m_name;
	}

	/**
	 * Gets the user phone number.
	 */
	public String getPhoneNumber() {

		return m_phoneNumber;
	}

	/**
	 * Gets the product user ID.
	 */
	public String getProductUserId() {

		return m_productUserId;
	}

	/**
	 * Gets the avatar URL.
	 */
	public String getAvatarUrl() {

		return m_avatarUrl;
	}

	/**
	 * If this user is owner of the meeting.
	 */
	public boolean getIsOwner() {

		// False when the server sent no "isOwner" value.
		return m_isOwner;
	}

	/**
	 * Gets the locale.
	 */
	public String getLocale() {

		return m_locale;
	}
}
