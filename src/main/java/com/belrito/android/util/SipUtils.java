package com.belrito.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.Locale;

/**
 * SIP identities and URIs, and small view helpers of the calling library.
 */
public class SipUtils {

    private static final String[] SCHEMES = {"sips:", "sip:", "tel:"};

    /**
     * Reduces a SIP URI, a name-addr ("Name" &lt;sip:user@host&gt;) or a tel URI to its user part:
     * the scheme, the domain and any parameters go. "sip:1234@host;user=phone" gives "1234".
     *
     * @return the identity, or "" for null
     */
    public static String getContactIdentity(String uri) {
        if (uri == null) {
            return "";
        }
        String identity = uri.trim();
        int open = identity.indexOf('<');
        int close = identity.indexOf('>', open + 1);
        if (open >= 0 && close > open) {
            identity = identity.substring(open + 1, close).trim();
        }
        identity = stripScheme(identity);
        int at = identity.indexOf('@');
        if (at >= 0) {
            identity = identity.substring(0, at);
        }
        int params = identity.indexOf(';');
        if (params >= 0) {
            identity = identity.substring(0, params);
        }
        return identity;
    }

    /**
     * XSI reports parties as tel: or sip: URIs; this gives the part shown to the user, by the same
     * rule as getContactIdentity.
     */
    public static String getXsiIdentity(String address) {
        return getContactIdentity(address);
    }

    /**
     * Makes a SIP URI of a number or address: "sip:" is put in front where no scheme is. A value
     * without a domain is left without one, so the engine completes it with its account's domain.
     *
     * @return the URI, or the value itself when it is null or empty
     */
    public static String createSipUriWithDefaultDomain(String numberOrAddress) {
        if (TextUtils.isEmpty(numberOrAddress)) {
            return numberOrAddress;
        }
        String value = numberOrAddress.trim();
        String lower = value.toLowerCase(Locale.US);
        if (lower.startsWith("sip:") || lower.startsWith("sips:")) {
            return value;
        }
        if (lower.startsWith("tel:")) {
            value = value.substring(4);
        }
        return "sip:" + value;
    }

    /**
     * @return the contact's display name, else its first and last name, else its number; "" for null
     */
    public static String getDisplayName(ContactInfo contact) {
        if (contact == null) {
            return "";
        }
        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        String first = contact.getFirstName() == null ? "" : contact.getFirstName();
        String last = contact.getLastName() == null ? "" : contact.getLastName();
        String fullName = (first + " " + last).trim();
        if (!fullName.isEmpty()) {
            return fullName;
        }
        return contact.getDefaultNumber() == null ? "" : contact.getDefaultNumber();
    }

    /**
     * @return the upper-case first letters of the name's first two words ("Ada Lovelace" gives
     *         "AL"), "" for a null or blank name
     */
    public static String extractInitials(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.appendCodePoint(word.codePointAt(0));
            }
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    public static boolean isOnUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int translateDIPToPixels(Context ctx, double dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dip,
                ctx.getResources().getDisplayMetrics()));
    }

    public static int translateDimensionToPixels(Context ctx, int dimenRes) {
        return ctx.getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * A copy of the drawable tinted with a colour resource; the shared resource keeps its colour.
     */
    public static Drawable generateReusableTintedDrawable(Context ctx, int drawableRes, int colorRes) {
        return generateReusableTintedDrawableWithColor(ctx, drawableRes, ContextCompat.getColor(ctx, colorRes));
    }

    public static Drawable generateReusableTintedDrawableWithColor(Context ctx, int drawableRes, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(ctx, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    private static String stripScheme(String value) {
        String lower = value.toLowerCase(Locale.US);
        for (String scheme : SCHEMES) {
            if (lower.startsWith(scheme)) {
                return value.substring(scheme.length());
            }
        }
        return value;
    }
}
