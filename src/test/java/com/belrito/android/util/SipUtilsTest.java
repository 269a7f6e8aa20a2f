/*
 * Checks SipUtils and StringUtils on address forms: taking the user part out of SIP, tel and
 * display-name forms, adding a sip scheme, choosing a contact's display name and initials, and
 * matching phone numbers across formatting. A null or empty input gives an empty string or no
 * match, never an exception.
 */
package com.belrito.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipUtilsTest {

    @Test
    public void identityIsTheUserPartOfAnyAddressForm() {
        // Drops the scheme, the host and any ";" parameters. A quoted display name in front of
        // "<...>" is also dropped, and a bare number passes through unchanged.
        assertEquals("1234", SipUtils.getContactIdentity("sip:1234@host.example;user=phone"));
        assertEquals("bob", SipUtils.getContactIdentity("\"Bob\" <sips:bob@host.example>"));
        assertEquals("+15550100", SipUtils.getContactIdentity("tel:+15550100"));
        assertEquals("5550100", SipUtils.getContactIdentity("5550100"));
        // Null input gives an empty string rather than an exception.
        assertEquals("", SipUtils.getContactIdentity(null));
        assertEquals("200", SipUtils.getXsiIdentity("sip:200@xsi.example"));
    }

    @Test
    public void sipUriGetsSchemeButKeepsWhatItHas() {
        // A sip scheme is added only when there is none. A tel scheme is replaced by sip, and an
        // empty input stays empty.
        assertEquals("sip:1234", SipUtils.createSipUriWithDefaultDomain("1234"));
        assertEquals("sip:bob@host", SipUtils.createSipUriWithDefaultDomain("bob@host"));
        assertEquals("sip:room@meet.example", SipUtils.createSipUriWithDefaultDomain("sip:room@meet.example"));
        assertEquals("sip:+15550100", SipUtils.createSipUriWithDefaultDomain("tel:+15550100"));
        assertEquals("", SipUtils.createSipUriWithDefaultDomain(""));
    }

    @Test
    public void displayNameFallsBackToFullNameThenNumber() {
        ContactInfo contact = new ContactInfo();
        contact.setNumber("300");
        assertEquals("300", SipUtils.getDisplayName(contact));
        contact.setFirstName("Ada");
        contact.setLastName("Lovelace");
        assertEquals("Ada Lovelace", SipUtils.getDisplayName(contact));
        contact.setDisplayName("Countess");
        assertEquals("Countess", SipUtils.getDisplayName(contact));
        // The result is the upper-cased first letter of the first two words; repeated spaces are
        // skipped and the third word is not used.
        assertEquals("AL", SipUtils.extractInitials(" ada  lovelace byron"));
        assertEquals("", SipUtils.extractInitials(null));
    }

    @Test
    public void phoneMatchIgnoresFormattingAndAddressForm() {
        // Punctuation, spaces and a leading "+1" are ignored. The case and the sip form on either
        // side are also ignored, and null never matches.
        assertTrue(StringUtils.isPhoneMatch("+1 (555) 010-9999", "sip:5550109999@host"));
        assertTrue(StringUtils.isPhoneMatch("sip:Echo@host", "echo"));
        assertFalse(StringUtils.isPhoneMatch("5550109999", "5550108888"));
        assertFalse(StringUtils.isPhoneMatch(null, "1234"));
    }
}
