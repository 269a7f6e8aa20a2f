package com.belrito.android.common.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrito.android.common.activity.fragment.CallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.util.ColorProvider;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calling library's example host: the call activity of an app (an ICallActivity) that shows
 * CallFragment, inside a fragment that gives the video call's controls their place.
 * CallScreenExample runs it.
 */
public class ExampleCallActivity extends FragmentActivity implements ICallActivity {

    /**
     * The SIP configuration the VoIP SDK reads: who this host signs in as, the security levels the
     * user may use (the assigned one first, the lowest last) and the call recording mode
     * (on-demand-user-start).
     */
    static final String SIP_CONFIG = "<config><username>alice@example.org</username><displayName>Alice</displayName>"
            + "<securityClassificationLevel>SECRET</securityClassificationLevel>"
            + "<securityClassificationLevel>RESTRICTED</securityClassificationLevel>"
            + "<securityClassificationLevel>OFFICIAL</securityClassificationLevel>"
            + "<callRecordingMode>4</callRecordingMode></config>";

    /** What the host's number picker answers when the library asks for a number (new call, transfer, conference). */
    public static volatile String chosenNumber = "sip:carol@example.org";
    /** Whether the host's account may make video calls. */
    public static volatile boolean videoEnabled = true;
    /** Whether the host uses SIP for audio, which offers transfer and conference. */
    public static volatile boolean sipAudio = true;
    static volatile ExampleCallActivity current;

    /** The ICallActivity calls the library made, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private CallUIHelper callUIHelper;
    private final int containerId = View.generateViewId();

    /**
     * Starts the calling library as a host does: a controller from CallingModule.init, configured
     * (SIP audio as sipAudio says, park, pull, video as videoEnabled says, call recording and security classification
     * on, the library's colours), and signed in to SIP.
     */
    static ICallController startCalling(Application app) {
        ICallController controller = CallingModule.init(app, callbacks());
        controller.configure("alice", sipAudio, true, true, videoEnabled, false, false, true,
                (number, listener) -> listener.onCallInfoUpdated(null, null, null), null, ExampleCallActivity.class);
        controller.updateConfiguration("alice", true, false, false, false);
        controller.setColorProvider(new ColorProvider());
        ((CallController) controller).getUCConfiguration().setCallRecordingEnabled(true);
        ((CallController) controller).getUCConfiguration().setSecurityClassificationEnabled(true);
        // ICallController has no call that hands the SIP configuration over: the VoIP manager takes it.
        VoIPManager voip = ((CallController) controller).getVoipManager();
        voip.init(SIP_CONFIG, "Example", null);
        voip.connectSip();
        return controller;
    }

    /**
     * The host's side of the library: a number picker that answers with chosenNumber, no room of
     * its own, no images, no chat, phone form factor.
     */
    private static ICallCallbacks callbacks() {
        return (ICallCallbacks) Proxy.newProxyInstance(ExampleCallActivity.class.getClassLoader(),
                new Class<?>[] {ICallCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestNumber")) {
                        new Handler(Looper.getMainLooper()).post(
                                () -> CallController.getInstance().onNumberChosen(current, chosenNumber, null));
                    } else if (method.getName().equals("getFormFactor")) {
                        return "phone";
                    } else if (method.getName().equals("getMyRoomInfoData")) {
                        return new RoomBridgeData();
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        FrameLayout content = new FrameLayout(this);
        content.setId(containerId);
        setContentView(content);
        callUIHelper = new CallUIHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        callUIHelper.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        callUIHelper.onPostResume();
    }

    @Override
    protected void onPause() {
        callUIHelper.onPause();
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        callUIHelper.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        callUIHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void showCall(Call call, boolean selected) {
        requests.add("showCall " + call.getId());
        getIntent().putExtra("EXTRA_CALL_ID", call.getId());
        showCallScreen();
    }

    /**
     * Shows the call screen; with no call yet it follows the next call placed.
     */
    void showCallScreen() {
        if (getSupportFragmentManager().findFragmentByTag("call") == null) {
            getSupportFragmentManager().beginTransaction().add(containerId, new CallHostFragment(), "call").commitNow();
        }
    }

    public CallFragment getCallFragment() {
        Fragment host = getSupportFragmentManager().findFragmentByTag("call");
        return host == null ? null : (CallFragment) host.getChildFragmentManager().findFragmentByTag("CallFragment");
    }

    @Override
    public void showXsiCall() {
        requests.add("showXsiCall");
    }

    @Override
    public void showCallLogTab() {
        requests.add("showCallLogTab");
    }

    @Override
    public void updateCurrentCalls() {
        requests.add("updateCurrentCalls");
    }

    @Override
    public void showChatTab() {
        requests.add("showChatTab");
    }

    @Override
    public void showDialpadTab() {
        requests.add("showDialpadTab");
    }

    @Override
    public void hideDialpadTab() {
        requests.add("hideDialpadTab");
    }

    /**
     * Holds CallFragment and, at the bottom, the place of the call controls it shows over a video call.
     */
    public static class CallHostFragment extends Fragment implements CallFragment.CallControlManagementEventListener {

        private final int callId = View.generateViewId();
        private final int controlId = View.generateViewId();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(getActivity());
            FrameLayout call = new FrameLayout(getActivity());
            call.setId(callId);
            root.addView(call);
            FrameLayout control = new FrameLayout(getActivity());
            control.setId(controlId);
            root.addView(control, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            return root;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            getChildFragmentManager().beginTransaction().add(callId, new CallFragment(), "CallFragment").commitNow();
        }

        @Override
        public boolean isChatFragmentVisible() {
            return false;
        }

        @Override
        public void updateCallControlVisibility() {
        }

        @Override
        public void onCallControlShown(boolean isVideoCall) {
        }

        @Override
        public void onCallControlDetached() {
        }

        @Override
        public int getCallControlViewId() {
            return controlId;
        }
    }
}
