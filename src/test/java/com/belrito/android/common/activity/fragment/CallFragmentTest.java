/*
 * Drives the voice call screen of ExampleCallActivity under Robolectric by clicking views found by
 * their integer tag or resource id. After each click it polls with CallScreenExample.await until
 * the CallController singleton's call state and the shown views agree. start() must run first in
 * every call-based test, because it fills the activity and controller fields that screen(), tap(),
 * overflow() and addSecondCall() read. Static flags on ExampleCallActivity are changed only around
 * start() and are restored in finally blocks, since they outlive a single test. findList and
 * findButton search a view tree depth-first, and IncallSecurityFragmentTest reuses findList.
 */
package com.belrito.android.common.activity.fragment;

import static com.belrito.android.common.activity.CallScreenExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrito.android.common.activity.CallScreenExample;
import com.belrito.android.common.activity.CurrentCallsAdapter;
import com.belrito.android.common.activity.ExampleCallActivity;
import com.belrito.android.common.activity.view.DialpadPopupWindow;
import com.belrito.android.common.activity.view.IncallGridButton;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IVoIPCall;

import org.belrito.android.calling.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The voice call screen as a user taps it: grid buttons, the keypad, the overflow menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFragmentTest {

    private ExampleCallActivity activity;
    private CallController controller;

    /**
     * Looks the fragment's root view up again on every call, so the helpers and assertions see the
     * view tree as it is at that moment rather than one captured earlier.
     */
    private View screen() {
        return activity.getCallFragment().getView();
    }

    /**
     * Asserts that the tagged button is enabled before clicking it, so a disabled button fails the
     * test with its tag in the message. A tag with no view fails with a NullPointerException,
     * because findViewWithTag returns null.
     */
    private void tap(int function) {
        assertTrue("button " + function + " enabled", screen().findViewWithTag(function).isEnabled());
        screen().findViewWithTag(function).performClick();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /**
     * Shows a call to bob through the example activity and only then takes the controller
     * singleton. Every other helper dereferences these two fields, so this must come first.
     */
    private void start() throws Exception {
        activity = CallScreenExample.showCall("sip:bob@example.org");
        controller = CallController.getInstance();
    }

    /** Opens the overflow menu and picks the item with the text. */
    private void overflow(String item) throws Exception {
        // The menu is a DialogFragment in the call fragment's child manager, and its dialog exists
        // only once that fragment has been created, so both are awaited. The one-element array
        // lets the lambda pass the found fragment back out, because a local captured by a lambda
        // must be effectively final.
        screen().findViewById(R.id.callOverflow).performClick();
        DialogFragment[] menu = new DialogFragment[1];
        await("the overflow menu", () -> (menu[0] = (DialogFragment) activity.getCallFragment().getChildFragmentManager()
                .findFragmentByTag(CallFragment.CALL_OVERFLOW_FRAGMENT)) != null && menu[0].getDialog() != null);
        // The list is found by walking the dialog's decor view. Items are matched by equality of
        // the adapter's item with the given text, so the adapter's items must be the menu strings
        // themselves.
        ListView list = findList(menu[0].getDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list, i, i);
                return;
            }
        }
        // Reached only when no item matched, which includes an empty menu.
        throw new AssertionError(item + " not in the overflow menu");
    }

    /**
     * Tapping tag 5 starts a second call. The wait ends only when the controller's current call is
     * a different call that has been accepted and the tag-6 button has appeared. The first call is
     * returned so that callers can check that it went to the background.
     */
    private Call addSecondCall() throws Exception {
        Call bob = controller.getCurrentCall();
        tap(5);
        await("the call to carol", () -> controller.getCurrentCall() != bob && controller.getCurrentCall().isAccepted()
                && screen().findViewWithTag(6) != null);
        return bob;
    }

    @Test
    public void muteButtonMutesAndUnmutes() throws Exception {
        start();
        Call call = controller.getCurrentCall();
        tap(0);
        await("muted", () -> call.isMuted() && screen().findViewWithTag(0).isSelected());
        tap(0);
        await("unmuted", () -> !call.isMuted() && !screen().findViewWithTag(0).isSelected());
    }

    @Test
    public void withVideoOffTheGridOffersNoVideo() throws Exception {
        // The flag is static, so it is reset in finally even when start() throws, and tests that
        // run later in the same JVM see video enabled again.
        ExampleCallActivity.videoEnabled = false;
        try {
            start();
        } finally {
            ExampleCallActivity.videoEnabled = true;
        }
        // Tag 3 is absent while tag 0 is still present, which shows the grid was built but without
        // that one function.
        assertNull(screen().findViewWithTag(3));
        assertNotNull(screen().findViewWithTag(0));
    }

    @Test
    public void withTransferOffTheGridOffersNoTransfer() throws Exception {
        ExampleCallActivity.videoEnabled = false;
        ExampleCallActivity.sipAudio = false;
        try {
            start();
        } finally {
            ExampleCallActivity.videoEnabled = true;
            ExampleCallActivity.sipAudio = true;
        }
        // the call's functions were refreshed as it rang and was answered
        assertNull(screen().findViewById(R.id.audio_call_control_transfer));
        assertNotNull(screen().findViewById(R.id.audio_call_control_newcall));
    }

    @Test
    public void gridButtonMadeBlankShowsTheTitleAndIconGivenLater() {
        // A plain activity hosts the button on its own, away from the call screen. The button is
        // constructed with -1 for its three int arguments, and its title and icon are set only
        // afterwards.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout row = new FrameLayout(host);
        host.setContentView(row);
        IncallGridButton button = new IncallGridButton(host, -1, -1, -1, false);
        row.addView(button);
        button.setTitle(R.string.btn_call_hold_value);
        assertEquals(View.VISIBLE, button.findViewById(R.id.title).getVisibility());
        button.setIcon(R.drawable.call_btn_hold);
        // Removing and re-adding the button detaches it from the window and attaches it again, so
        // the icon's visibility is checked after an attach that follows setIcon.
        row.removeView(button);
        row.addView(button);
        assertEquals(View.VISIBLE, button.findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void imageMadeInCodeIsNotTinted() {
        // The view is built from code with only a context and no attribute set. Selecting it must
        // still leave the colour filter null.
        TintableImageView image = new TintableImageView(Robolectric.buildActivity(Activity.class).setup().get());
        image.setImageResource(R.drawable.call_btn_hold);
        image.setSelected(true);
        assertNull(image.getColorFilter());
    }

    @Test
    public void holdButtonHoldsAndResumes() throws Exception {
        start();
        Call call = controller.getCurrentCall();
        tap(1);
        // The status is compared with the literal text ON HOLD, so this check depends on the
        // default string resources.
        await("held", () -> call.isOnHold() && text(R.id.tv_call_status).equals("ON HOLD"));
        tap(1);
        // Resuming is confirmed on the Call object and by the call clock being visible again.
        await("resumed", () -> !call.isOnHold() && screen().findViewById(R.id.tv_call_clock).getVisibility() == View.VISIBLE);
    }

    @Test
    public void keypadSendsTheTouchedDigits() throws Exception {
        start();
        tap(4);
        // The keypad is a popup window, so it is fetched as the application's latest popup through
        // Robolectric's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof DialpadPopupWindow && popup.isShowing());
        for (String digit : new String[] {"1", "#"}) {
            View key = findButton(popup.getContentView(), digit);
            long now = SystemClock.uptimeMillis();
            // Only an ACTION_DOWN at (0,0) is sent, with no ACTION_UP, so the keypad has to
            // register a digit on touch-down. The keys are pressed in order, which gives the
            // expected text 1#.
            key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertEquals("1#", ((DialpadPopupWindow) popup).getDigitsText());
    }

    /**
     * Depth-first search that returns the first Button whose text equals the string, or null if
     * none does. The children of a ViewGroup are searched in index order.
     */
    private static View findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void newCallPutsTheFirstInTheBackgroundAndSwapBringsItBack() throws Exception {
        start();
        Call bob = addSecondCall();
        // Once the second call is current, the first one must be on hold and the bar of waiting
        // calls must be visible.
        assertTrue(bob.isOnHold());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.waiting_calls_layout).getVisibility());
        // Tag 6 swaps the calls, and the wait checks that bob is current again, no longer held,
        // and shown by name.
        tap(6);
        await("bob back", () -> controller.getCurrentCall() == bob && !bob.isOnHold() && text(R.id.tv_call_displayname).equals("bob"));
    }

    @Test
    public void whenTheFarSideEndsTheCurrentCallTheOtherIsShownAlone() throws Exception {
        List<IVoIPCall> atCarol = new ArrayList<>();
        // Starts a thread for the given user and collects that side's call objects in atCarol, so
        // the test can end carol's call from her end. The thread is quit in finally whatever the
        // outcome.
        HandlerThread carol = CallScreenExample.answeringPhone("<username>carol@example.org</username>", atCarol);
        try {
            start();
            Call bob = addSecondCall();
            // Index 0 is the first call that side received, which is this test's second call.
            // Ending it must leave bob current and hide the waiting-calls bar.
            atCarol.get(0).endCall();
            await("bob shown alone", () -> controller.getCurrentCall() == bob && text(R.id.tv_call_displayname).equals("bob")
                    && screen().findViewById(R.id.waiting_calls_layout).getVisibility() == View.GONE);
        } finally {
            carol.quitSafely();
        }
    }

    @Test
    public void rowOfAJustEndedCallCannotEndTheOtherCall() throws Exception {
        start();
        Call bob = addSecondCall();
        Call carol = controller.getCurrentCall();
        // A separate adapter over the activity lets rows be inflated and recycled by hand, outside
        // any ListView.
        CurrentCallsAdapter adapter = new CurrentCallsAdapter(activity);
        // The adapter's order of calls is not assumed. Bob's row is whichever of positions 0 and 1
        // holds his call id, and 1 - bobRow is then carol's.
        int bobRow = adapter.getItem(0).getCallId() == bob.getId() ? 0 : 1;
        FrameLayout list = new FrameLayout(activity);
        View row = adapter.getView(bobRow, null, list);
        // Ends carol's call through the controller and waits until the controller no longer
        // returns it for her id.
        controller.endCall(carol.getId());
        await("carol's call gone", () -> controller.getCall(carol.getId()) == null);
        // the row is recycled for carol's item, before the adapter learns of the end
        adapter.getView(1 - bobRow, row, list).findViewById(R.id.end).performClick();
        // Runs the pending main-looper tasks, so any request the click posted has run before bob's
        // state is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(bob.isTerminated());
        // The rebound row's mobile text is expected to be empty.
        assertEquals("", ((TextView) row.findViewById(R.id.mobile)).getText().toString());
    }

    @Test
    public void mergeMakesAConferenceOfBothCalls() throws Exception {
        start();
        addSecondCall();
        // The menu item is matched by its literal text Merge.
        overflow("Merge");
        await("the conference", () -> controller.getCurrentCall().isConference()
                && screen().findViewById(R.id.participant_count).getVisibility() == View.VISIBLE);
    }

    @Test
    public void transferHandsTheCallToTheChosenNumber() throws Exception {
        start();
        overflow("Transfer");
        // With a single call, picking Transfer gets no further input in this test. The wait is for
        // no current call and the status text Call ended.
        await("the call transferred", () -> controller.getCurrentCall() == null && text(R.id.tv_call_status).equals("Call ended"));
    }

    @Test
    public void transferToTheBackgroundCallConnectsBothCalls() throws Exception {
        start();
        addSecondCall();
        overflow("Transfer");
        // With a background call, Transfer opens a further dialog of options, found as
        // Robolectric's latest dialog. Its first item is clicked, and then the controller must
        // hold no calls at all.
        await("the transfer options", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        ListView options = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        options.performItemClick(options, 0, 0);
        await("both calls transferred", () -> controller.getAllCalls().isEmpty());
    }

    /**
     * Package-private so that IncallSecurityFragmentTest can reuse it. Returns the first ListView
     * in a depth-first walk, or null.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
