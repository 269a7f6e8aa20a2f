/*
 * Tests that start the app as a user through AppUser, open the landing screen's drawer entries,
 * and check what each one leads to. About must show its texts and a legal page loaded into a
 * WebView, while Terms, Privacy and Help each hand a view intent to a browser, read back by
 * opened(). A fresh AppUser is made before each test and stopped after it.
 */
package org.belrito.livemeeting.common.fragment;

import static org.belrito.livemeeting.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.belrito.livemeeting.AppUser;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.activity.AboutActivity;
import org.belrito.livemeeting.common.activity.LandingActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** About and Help, opened from the landing screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private AppUser user;

    @Before
    public void start() throws Exception {
        user = new AppUser();
    }

    @After
    public void stop() throws Exception {
        user.stop();
    }

    @Test
    public void aboutShowsTheVersionTheLegalPageAndOpensTermsAndPrivacy() throws Exception {
        user.tap(text(R.string.about));
        // runUntil runs the app for up to 5 s until the About screen and its title show.
        assertTrue(user.runUntil(() -> user.top() instanceof AboutActivity && user.shown("About Live Meeting"), 5000));
        assertTrue(user.shown("Version 1.0 (mobile)"));
        assertTrue(user.shown("Belrito Live Meeting\nCopyright © Belrito\nwww.belrito.org"));

        // Each tap should start a browser with the link string; opened() reads the intents in the
        // order they were started.
        user.tap(text(R.string.terms));
        assertEquals(text(R.string.terms_link), opened());
        user.tap(text(R.string.privacy_policy));
        assertEquals(text(R.string.privacy_link), opened());

        user.tap(text(R.string.about_legal));
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so its base URL
        // and HTML can be checked without rendering.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) user.top().findViewById(R.id.legalWebView))
                .getLastLoadDataWithBaseURL();
        // A base URL under android_res/raw lets relative references in the page resolve to the
        // app's raw resources.
        assertEquals("file:///android_res/raw/", page.baseUrl);
        assertTrue(page.data.contains("<h1>Legal notices</h1>"));

        user.top().onBackPressed();
        assertTrue(user.runUntil(() -> user.top() instanceof LandingActivity, 5000));
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        user.tap(text(R.string.help));
        assertEquals(text(R.string.help_link), opened());
    }

    /** The address of the page just handed to a browser. */
    private static String opened() {
        // getNextStartedActivity takes the oldest started intent not yet read and removes it, so
        // two taps followed by two calls return the two links in order.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }
}
