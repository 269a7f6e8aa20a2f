package com.belrito.android.common.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallControllerTest;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.VoIPFactory;

import org.belrito.android.calling.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The calling library's example: ExampleCallActivity places a call to bob through the VoIP SDK
 * and shows its call screen; the screen's texts are printed and its picture written to
 * target/call-screen.png. Run it with `mvn -B -q test -Dtest=CallScreenExample`. The screen tests
 * start their calls the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallScreenExample {

    @Test
    public void showsTheCallScreenOfACall() throws Exception {
        ExampleCallActivity activity = showCall("sip:bob@example.org");
        View screen = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("Call screen:" + texts);
        assertTrue(texts.toString(), texts.indexOf("bob") >= 0);

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/call-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * Starts the library and the host activity, showing the call screen; returns the activity.
     */
    public static ExampleCallActivity showCallScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ExampleCallActivity.startCalling(app);
        ExampleCallActivity activity = Robolectric.buildActivity(ExampleCallActivity.class).setup().get();
        activity.showCallScreen();
        return activity;
    }

    /**
     * Shows the call screen and places a call to the number on it, until the call is up; returns
     * the host activity.
     */
    public static ExampleCallActivity showCall(String number) throws Exception {
        ExampleCallActivity activity = showCallScreen();
        CallController controller = CallController.getInstance();
        controller.onNumberChosenNewVoiceCall(activity, number);
        await("the call to " + number, () -> controller.getCurrentCall().isAccepted()
                && activity.getCallFragment().getView().findViewById(R.id.tv_call_clock).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Signs in another user's phone on the VoIP stand-in (its configuration's elements), which
     * answers every call and keeps it in the list; quit the thread when done.
     */
    public static HandlerThread answeringPhone(String config, List<IVoIPCall> answered) {
        HandlerThread thread = new HandlerThread(config);
        thread.start();
        IVoIPDelegate delegate = IVoIPDelegate.Factory.createDelegate(thread.getLooper());
        delegate.registerHandler((IVoIPDelegate.IncomingCallHandler) (call, video) -> {
            answered.add(call);
            call.acceptCall(0);
        });
        VoIPFactory.createVoIPClient(new BSVoIPConfig(config, "Test", null, null), false, delegate, null).signIn();
        return thread;
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        CallControllerTest.await(what, condition);
        ShadowLooper.idleMainLooper();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
