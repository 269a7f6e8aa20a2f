/*
 * Parses a "getServicesResponse" message: a required responseCode, an optional audioVideo object
 * with two SIP strings, an optional share URL, and an optional array of PSTN dial-in entries.
 * Validity requires audioVideo to be present and valid. When the pstn array exists, every slot
 * must hold a valid entry; the share URL does not affect validity. A missing responseCode makes
 * the parser return null.
 */
package com.belrito.livemeeting;

import android.text.TextUtils;

import com.belrito.livemeeting.LiveMeetingComm.IResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetServicesResponse implements IResponse {
	
	private int m_responseCode;
	private AudioVideo m_audioVideo;
	private String m_share;
	private PSTN[] m_pstn;
	
	GetServicesResponse(JSONObject data) throws JSONException {
		
		m_responseCode = data.getInt("responseCode");
		
		// audioVideo
		JSONObject audioVideo = data.optJSONObject("audioVideo");
		if ( audioVideo != null ) {
			
			m_audioVideo = new AudioVideo();
			// Both strings come from optString, which gives an empty string for a missing key.
			m_audioVideo.m_sipRequestUri = audioVideo.optString("sipRequestUri");
			m_audioVideo.m_sipOutboundProxy = audioVideo.optString("sipOutboundProxy");
			
		}
		
		// share
		JSONObject share = data.optJSONObject("share");
		if ( share != null ) {
			
			// Only the share object's "url" field is kept; a share object without it gives an
			// empty string.
			m_share = share.optString("url");
		}
		
		// array of pstn's
		JSONArray pstn = data.optJSONArray("pstn");
		if ( pstn != null ) {
			
			int size = pstn.length();
			
			m_pstn = new PSTN[size];
			
			for ( int i = 0; i < size; i++ ) {
				
				JSONObject entry = pstn.optJSONObject(i);
				// A non-object entry becomes a null slot, so indexes stay aligned with the JSON
				// array; isValid then reports false.
				if ( entry != null ) {
					
					PSTN element = new PSTN();
					element.m_description = entry.optString("description");
					element.m_number = entry.optString("number");
					element.m_locale = entry.optString("locale");
					m_pstn[i] = element;
					
				} else {
					m_pstn[i] = null;
				}
			}
		}
		
	}
	
	public AudioVideo getAudioVieo() {
		return m_audioVideo;
	}
	
	public String getShare() {
		return m_share;
	}
	
	public PSTN[] getPstn() {
		return m_pstn;
	}

	
	@Override
	public String getCommand() {
		// Reports the name without the "Response" suffix that the parser matches.
		return "getServices";
	}
	
	@Override
	public int getResponseCode() {
		return m_responseCode;
	}

	@Override
	public boolean isValid() {
		
		boolean result = m_audioVideo != null;
		
		if ( result && m_audioVideo != null ) 
			result = m_audioVideo.isValid();
				
		if ( result && m_pstn != null ) {
			
			// Example: a pstn array of two entries whose second is a plain string leaves slot 1
			// null, so the response is invalid. A missing pstn array is allowed.
			for ( int i = 0; result && i<m_pstn.length; i++ )
				result = m_pstn[i] != null && m_pstn[i].isValid();
		}
		
		return result;
	}
	
	static class Parser implements IResponseParser {

		@Override
		public IResponse parseResponse(String cmd, JSONObject obj) {
			
			GetServicesResponse result = null;
			
			try {
				
				if ( TextUtils.equals(cmd, "getServicesResponse")) {
					result = new GetServicesResponse(obj);
				}
				
			} catch(JSONException e) { }
			
			return result;
		}
		
	}
	
	/**
	 * Fields are package-private so the enclosing constructor can fill them directly; both must be
	 * non-null for validity.
	 */
	public static class AudioVideo {
		
		String m_sipRequestUri;
		String m_sipOutboundProxy;
		
		public String getSipRequestUri() {
			return m_sipRequestUri;
		}
		
		public String getSipOutboundProxy() {
			return m_sipOutboundProxy;
		}
		
		public boolean isValid() {
			
			return m_sipRequestUri != null && m_sipOutboundProxy != null;
		}
	}

	/**
	 * Validity needs number and locale; description is not checked.
	 */
	public static class PSTN {
		
		String m_description;
		String m_number;
		String m_locale;
		
		public String getDescription() {
			return m_description;
		}
		
		public String getNumber() {
			return m_number;
		}
		
		public String getLocale() {
			return m_locale;
		}
		
		public boolean isValid() {
			return m_number != null && m_locale != null;
		}

	}

}
