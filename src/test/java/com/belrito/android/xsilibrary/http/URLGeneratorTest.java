/*
 * Checks the URLs that URLGenerator builds for one user on a local server. These are resource
 * paths under the actions path, with the version segment and the encoded user id, plus query
 * strings for directory searches and new calls. Each assertion compares whole strings, so any
 * change of order, separator or encoding in the generator fails here.
 */
package com.belrito.android.xsilibrary.http;

import static org.junit.Assert.assertEquals;

import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class URLGeneratorTest {

	/**
	 * Server root with no trailing slash; the actions path passed to the constructor supplies the
	 * slash after it.
	 */
	private static final String DOMAIN = "http://127.0.0.1:8080";
	/**
	 * Expected prefix of every user resource, with the @ of the user id percent-encoded as %40.
	 */
	private static final String USER_ROOT = DOMAIN + "/xsi-actions/v2.0/user/user1%40test.local";

	/**
	 * Built with the Robolectric application as context, then the user id, the domain and the
	 * actions path.
	 */
	private final URLGenerator urls = new URLGenerator(RuntimeEnvironment.getApplication(),
			"user1@test.local", DOMAIN, "/xsi-actions/");

	@Test
	public void userAndActionsPathMakeThePath() {
		assertEquals(USER_ROOT + "/profile", urls.generateProfileUrl());
		// The service segment is chosen by a numeric id: 200 gives DoNotDisturb and 206 gives
		// CallingLineIDDeliveryBlocking.
		assertEquals(USER_ROOT + "/services/DoNotDisturb", urls.generateCallSettingsServicesUrl(200));
		assertEquals(USER_ROOT + "/services/CallingLineIDDeliveryBlocking",
				urls.generateCallSettingsServicesUrl(206));
		// The location number becomes a path segment, so its + is encoded as %2B.
		assertEquals(USER_ROOT + "/services/BroadWorksAnywhere/Location/%2B4930123",
				urls.generateBroadWorksAnywhereLocServicesUrl("+4930123"));
		// URIs that the server gives are below the actions path
		assertEquals(DOMAIN + "/xsi-actions/v2.0/user/u/services/BroadWorksMobility/MobileIdentity/1",
				urls.getMobileIdentityUrl("/v2.0/user/u/services/BroadWorksMobility/MobileIdentity/1"));
		// The version URL sits under the actions path but outside the user path.
		assertEquals(DOMAIN + "/xsi-actions/v2.0/versions", urls.generateVersionUrl());
	}

	@Test
	public void searchesAndDialsPutEncodedValuesInTheQuery() {
		// the whole directory has no query, so the paging appends "?start=n"
		assertEquals(USER_ROOT + "/directories/GroupCommon", urls.generateDirectoryUrlStringBuilder(
				"", null, false, SubDirectoryTypes.GROUP_COMMON, true).toString());
		// A search over several fields joins them after searchCriteriaModeOr=true and wraps the
		// value in * on both sides, with + as %2B and space as %20. Here, for GROUP, the value
		// fills number, extension and mobileNo.
		assertEquals(USER_ROOT + "/directories/Group?searchCriteriaModeOr=true&number=*%2B49%2030*"
				+ "&extension=*%2B49%2030*&mobileNo=*%2B49%2030*", urls.generateDirectoryUrlStringBuilder(
				"+49 30", null, true, SubDirectoryTypes.GROUP, false).toString());
		// With both flags false, the Enterprise search uses firstName and lastName, and the
		// non-null sort column adds sortColumn at the end.
		assertEquals(USER_ROOT + "/directories/Enterprise?searchCriteriaModeOr=true&firstName=*Ann*"
				+ "&lastName=*Ann*&sortColumn=lastName", urls.generateDirectoryUrlStringBuilder(
				"Ann", "lastName", false, SubDirectoryTypes.ENTERPRISE, false).toString());
		// With the last argument true, the Enterprise search puts the value into the single name
		// field.
		assertEquals(USER_ROOT + "/directories/Enterprise?name=*Ann%20Lee*", urls
				.generateDirectoryUrlStringBuilder("Ann Lee", null, false, SubDirectoryTypes.ENTERPRISE, true)
				.toString());

		// Mobility as the call location adds location=BroadWorksMobility after the encoded
		// address.
		assertEquals(USER_ROOT + "/calls/new?address=%2B1%20555%200100&location=BroadWorksMobility",
				urls.generateNewCallUrl("+1 555 0100", null, null, true, false));
		// The conference id and the pin follow the address, and the # in the pin is encoded as
		// %23.
		assertEquals(USER_ROOT + "/calls/new?address=900&conferenceId=77&pin=12%2334",
				urls.generateNewCallUrl("900", "77", "12#34", false, false));
	}
}
