package com.belrito.livemeeting;

import org.json.JSONObject;

/**
 * Configuration for this session: name, product type, product IDs and
 * participant limit.
 */
public class SessionConfig {

	private String m_name;
	private String m_productType;
	private String m_productId1;
	private String m_productId2;
	private String m_productId3;
	private int m_participantLimit;

	SessionConfig(JSONObject data) {

		m_name = data.optString("name");
		m_productType = data.optString("productType");
		m_productId1 = data.optString("productId1");
		m_productId2 = data.optString("productId2");
		m_productId3 = data.optString("productId3");
		// A missing or non-numeric limit becomes 0, so a limit of 0 cannot be told apart from an
		// absent one.
		m_participantLimit = data.optInt("participantLimit", 0);
	}

	/**
	 * Validates this session configuration object.
	 */
	public boolean isValid() {

		// Only the name is checked. Product fields and the limit do not affect validity.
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
	 * Gets the product type.
	 */
	public String getProductType() {

		return m_productType;
	}

	/**
	 * Gets the product ID 1.
	 */
	public String getProductId1() {

		return m_productId1;
	}

	/**
	 * Gets the product ID 2.
	 */
	public String getProductId2() {

		return m_productId2;
	}

	/**
	 * Gets the product ID 3.
	 */
	public String getProductId3() {

		return m_productId3;
	}

	/**
	 * Gets the participant limit.
	 */
	public int getParticipantLimit() {

		// Returns 0 when the server sent no usable limit.
		return m_participantLimit;
	}

}
