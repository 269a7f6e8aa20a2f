/*
 * Checks dialing in by phone to meeting 123 as its owner. The test reads the dial-in number shown
 * in the participants list's heading, opens the dial-in screen, switches the country spinner and
 * checks the listed numbers, taps one and checks the call intent it starts. Back on the meeting
 * screen, the heading must show the number tapped.
 */
package org.belrito.livemeeting.common.activity;

import static org.belrito.livemeeting.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.belrito.livemeeting.AppUser;
import org.belrito.livemeeting.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dialing in by phone to meeting 123, whose numbers meetings.json gives (two in the US, one in the UK). */
@RunWith(RobolectricTestRunner.class)
public class DialInTest {
    private AppUser user;

    @Before
    public void start() throws Exception {
        // Each test gets its own server and app start; stop() after it leaves the meeting and
        // stops the server.
        user = new AppUser();
    }

    @After
    public void stop() throws Exception {
        user.stop();
    }

    @Test
    public void theChosenNumberIsCalledWithTheMeetingIdAndRemembered() throws Exception {
        user.join("p1", "owner-token");
        // Before any choice the heading shows the first United States number.
        assertEquals("+15550100", dialInNumberInParticipantsList());
        user.top().onBackPressed();

        user.tap(text(R.string.dial_in));
        assertTrue(user.runUntil(() -> user.top() instanceof DialInActivity, 5000));
        Spinner countries = user.top().findViewById(R.id.dial_in_country_spinner);
        ListView numbers = user.top().findViewById(R.id.dial_in_list_view);
        assertEquals(2, countries.getCount());
        assertEquals("United States", countries.getSelectedItem());
        assertTrue(user.runUntil(() -> items(numbers).equals(List.of("+15550100", "+15550101")), 5000));
        // Position 0 lists the UK number, so the spinner lists the UK before the United States;
        // position 1 brings the two US numbers back.
        countries.setSelection(0);
        assertTrue(user.runUntil(() -> items(numbers).equals(List.of("+442070000000")), 5000));
        countries.setSelection(1);
        assertTrue(user.runUntil(() -> items(numbers).size() == 2, 5000));

        user.tap("+15550101");
        // The call intent is read straight from the shadow application, before a runUntil could
        // pass it to Host.start, which would only print it as leaving the app.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call data holds the number, a comma, then the meeting ID ending in #.
        assertEquals("+15550101,123#", call.getData().getSchemeSpecificPart());

        user.top().onBackPressed();
        assertTrue(user.runUntil(() -> user.top() instanceof MainActivity, 5000));
        assertEquals("+15550101", dialInNumberInParticipantsList());
    }

    /** The number under DIAL-IN NUMBER in the participants list's heading, which then closes. */
    private String dialInNumberInParticipantsList() throws Exception {
        // Opens the participants list in fragment_container.
        AppUser.tap(user.top().findViewById(R.id.conference_control_participants_button));
        TextView[] heading = new TextView[1];
        // Waits until the heading holds a line starting with "+", so a number has arrived.
        assertTrue(user.runUntil(() -> (heading[0] = user.top().findViewById(R.id.fragment_container)
                .findViewById(R.id.participants_list_title)) != null && heading[0].getText().toString().contains("\n+"), 5000));
        // With label L the heading "...L\n+15550100\n..." splits after "L\n" and the first line of
        // the rest is "+15550100".
        String number = heading[0].getText().toString().split(text(R.string.dial_in_number_uppercase) + "\n")[1].split("\n")[0];
        user.top().onBackPressed();
        return number;
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        // A list with no adapter yet gives an empty list, so the wait goes on instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }
}
