/*
 * Sets up the live-meeting calling stack at application start and exposes shared services to the
 * rest of the app. The static block prepares the screen-sharing library's dependencies and loads
 * the lmjni native library before any instance exists. onCreate stores the singleton, creates the
 * call controller with a mostly stubbed ICallCallbacks, registers CA certificates, configures
 * meeting naming, sets up crash reporting and analytics, and finally calls nativeInit. The
 * screen-sharing object is created on first request and reused afterwards.
 */
package org.belrito.livemeeting;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.calls.controller.ILiveMeetingCallController;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.common.module.ICallInfoLoader;
import com.belrito.android.utils.ExceptionHandler;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.uss.IUssLoggingCallbackListener;
import com.belrito.uss.UnifiedScreenSharing;
import com.belrito.websockets.WebSocket;

import org.belrito.livemeeting.common.activity.MainActivity;
import org.belrito.livemeeting.common.meeting.IdleStateManager;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.util.Analytics;

public class LiveMeetingApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static LiveMeetingApplication instance;
    private ILiveMeetingCallController callController;
    private final IdleStateManager idleStateManager = new IdleStateManager();
    private MeetingsManager manager;
    private UnifiedScreenSharing unifiedScreenSharing;

    static {
        // Runs before lmjni is loaded.
        UnifiedScreenSharing.initializeStaticDependencies();
        System.loadLibrary("lmjni");
    }

    public native void nativeInit();

    public static LiveMeetingApplication getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so code reached from the later steps can already use getInstance.
        instance = this;
        // callCallbacks is a field initializer and has already run during construction, so it is
        // non-null here.
        callController = CallingModule.initLiveMeeting(this, callCallbacks);
        WebSocket.loadSSLCertificates(); // Register CA certificates from the Android store with the native WebSocket layer.
        // Every number maps to the current meeting's name from MeetingsManager, with the other two
        // values null.
        callController.configureLiveMeeting(new ICallInfoLoader() {
            @Override
            public void extractInfoForNumber(String number, CallInfoUpdateListener listener) {
                listener.onCallInfoUpdated(MeetingsManager.getInstance().getMeetingName(), null, null);
            }
        }, MainActivity.class, getString(R.string.app_name_full));
        manager = MeetingsManager.getInstance();
        initCrashReporting();
        Analytics.init(this);
        // Called last, after the controller, certificates, crash reporting and analytics are set
        // up.
        nativeInit();
    }

    /**
     * Enables the global exception handler according to the stored preference. Returns true only
     * when reporting is enabled and the save_crashes_locally resource is false; e.g. reporting
     * enabled with local saving on gives false.
     */
    private boolean initCrashReporting() {
        boolean isCrashReportingEnabled = CallSharedPreferences.isCrashReportingEnabled();
        ExceptionHandler.getInstance().setEnabled(isCrashReportingEnabled);
        return isCrashReportingEnabled && !getResources().getBoolean(R.bool.save_crashes_locally);
    }


    /**
     * Most answers are no-ops: actions do nothing and lookups return null, false or 0; only the
     * application name, notification image and own room info return real values.
     */
    private final ICallCallbacks callCallbacks = new ICallCallbacks() {

        @Override
        public void onCurrentCallDurationChanged(Call call, String duration) {
        }

        @Override
        public void onForceLogout() {
        }

        @Override
        public void onPNForceLogout() {
        }

        @Override
        public void notifyInCall() {
        }

        @Override
        public void notifyNoCall() {
        }

        @Override
        public String getApplicationName() {
            return getString(R.string.app_name);
        }

        @Override
        public Bitmap getCallNotificationDisplayImage(final Call call) {
            // Decodes the icon anew on every call; no bitmap is cached.
            return BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
        }

        @Override
        public int getMessageCount() {
            return 0;
        }

        @Override
        public RoomBridgeData getConferenceData(String cleanNumber, String conferenceId, String pin) {
            return null;
        }

        @Override
        public String getCallPushToken() {
            return null;
        }

        @Override
        public void requestNumber(int numberRequestType) {

        }

        @Override
        public void clearRestoreInfo() {

        }

        @Override
        public void storeCallSettings(CallSettingsData allCallSettings) {
        }

        @Override
        public void storeRestoreInfo(String configurationXml, CallSettingsData allSettings) {
        }

        @Override
        public String getFormFactor() {
            return null;
        }

        @Override
        public boolean isFipsEnabled() {
            return false;
        }

        @Override
        public boolean areLogsDisabled() {
            return false;
        }

        @Override
        public boolean areAllHTTPCertificatesAllowed() {
            return false;
        }

        @Override
        public boolean hasFunctionChat() {
            return false;
        }

        @Override
        public String getRoomCallName(Call call) {
            return null;
        }

        @Override
        public RoomBridgeData getMyRoomInfoData() {
            // Returns an empty RoomBridgeData rather than null.
            return new RoomBridgeData();
        }

        @Override
        public void onNewCallPushNotification() {

        }

        @Override
        public void displayImage(String name, String number, ImageView avatarImageView) {

        }

        @Override
        public void displayProfileImage(String name, String number, ImageView avatarImageView) {

        }

        @Override
        public String getBusinessPhoneNumber() {
            return null;
        }

        public void performLogin() {

        }


        @Override
        public boolean isOldLoginProcedure() {
            return false;
        }

        @Override
        public String getScaIncomingLinePort() {
            return null;
        }

        @Override
        public String getScaOutgoingLinePort() {
            return null;
        }

        @Override
        public String getOwnLinePort() {
            return null;
        }

        @Override
        public String getShortNameOrder() {
            return null;
        }

        @Override
        public String getNameDisplayOrder() {
            return null;
        }

        @Override
        public boolean toShowNumberOnLogin() {
            return false;
        }

        @Override
        public void refreshChatInfoForCall(final Call call) {
        }

    };

    public ILiveMeetingCallController getCallControllerBusinessLogic() {
        return callController;
    }

    public IdleStateManager getIdleStateManager() {
        return idleStateManager;
    }

    /**
     * Double-checked creation under the UnifiedScreenSharing class lock, so concurrent first calls
     * build one instance; later calls return it without taking the lock.
     */
    public UnifiedScreenSharing getUnifiedScreenSharing() {
        if (unifiedScreenSharing == null) {
            synchronized (UnifiedScreenSharing.class) {
                if (unifiedScreenSharing == null) {
                    unifiedScreenSharing = new UnifiedScreenSharing();
                    // Forwards library log lines to the app log under the screen-sharing tag with
                    // severity prefixed, e.g. severity "W" and message "x" give
                    // "[screen-sharing]:W: x".
                    unifiedScreenSharing.registerUssLogingCallback(new IUssLoggingCallbackListener() {
                        @Override
                        public void onLog(String message, String severity) {
                            Log.d("screen-sharing", "[screen-sharing]:" + severity + ": " + message);
                        }
                    });
                    // Turns on delivery to the callback registered just above.
                    unifiedScreenSharing.enableLoggingCalback(true);
                }
            }
        }
        return unifiedScreenSharing;
    }
}
