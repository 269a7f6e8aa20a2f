/*
 * Shows a call's video: a full-size remote surface and a small, draggable local preview in one
 * container, plus mute and hold indicators. Layout changes, aspect-ratio callbacks from the SIP
 * call manager, showVideo and orientation changes resize the surfaces through two position
 * methods, and each method sets a ready flag once it applies a size. Each resize starts a
 * WaitSurfacesThread that polls both flags and, when both are true, hands the views to the call
 * manager; the waiter runs only while resumed and stops on pause. The orientation listener is
 * enabled per view and disables itself once the fragment has no view.
 */
package com.belrito.android.common.activity.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;

import org.belrito.android.calling.R;

public class VideoCallFragment extends BaseFragment implements View.OnClickListener, VideoViewsAspectRatioListener {
    protected static final String TAG = Log.getTagUI(VideoCallFragment.class);
    /**
     * Width-to-height ratio assumed for both surfaces until the media listener reports real ones.
     */
    private static final double DEFAULT_RATIO = 1.2222222;
    /**
     * Static, so the last reported ratios carry over to the next instance of this fragment instead
     * of the default.
     */
    private static double remoteRatio = DEFAULT_RATIO;
    private static double localRatio = DEFAULT_RATIO;
    private OrientationEventListener mOrientationListener;
    private SipCallManager sipCallManager;
    private TextView label_video_call_hold_status;
    private ImageView video_mute_light;
    private RelativeLayout videoViews;
    private RelativeLayout remoteView;
    private RelativeLayout localView;
    private LocalSurfaceTouchListener localSurfaceTouchListener;
    /**
     * -1 matches no computed angle (always 0, 90, 180 or 270), so the first check always tries to
     * rotate the camera.
     */
    private int mRotateAngle = -1;
    /**
     * Both stay -1 until the first layout change; the position methods do nothing while either is
     * -1.
     */
    private int layoutWidth = -1;
    private int layoutHeight = -1;
    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight,
                                   int oldBottom) {
            // Only a real change of bounds stores the new size and repositions the surfaces, so
            // repeated layouts of the same size do no work.
            if ((top != oldTop) || (right != oldRight) || (bottom != oldBottom) || (left != oldLeft)) {
                Log.d(TAG, "[surfaces] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top "
                        + top + " oldTop " + oldTop + " right " + right + " oldRight " + oldRight
                        + " bottom " + bottom + " oldBottom " + oldBottom);
                layoutWidth = v.getWidth();
                layoutHeight = v.getHeight();
                setSurfacesPositions();
            }
        }
    };
    /**
     * Written on the UI thread and polled by WaitSurfacesThread, hence volatile; true means that
     * surface's size and position have been applied for the current layout and ratio.
     */
    private volatile boolean isLocalViewReady;
    private volatile boolean isRemoteViewReady;
    private WaitSurfacesThread waitForViewsThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[surfaces] onCreate");
        sipCallManager = CallController.getInstance().getSipCallManager();
        mOrientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // rotateCameraIfChanged returns false when there is no activity or view; the
                // listener then disables itself, so events stop until onViewCreated enables it
                // again.
                if (orientation != ORIENTATION_UNKNOWN) {
                    if (!rotateCameraIfChanged()) {
                        disable();
                    }
                }
            }
        };
        // Created disabled; onViewCreated turns it on once there are views to position.
        mOrientationListener.disable();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_fragment_video, container, false);
        v.addOnLayoutChangeListener(onLayoutChangeListener);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "[surfaces] onViewCreated");
        video_mute_light = view.findViewById(R.id.video_mute_light);
        Call call = sipCallManager.getCurrentCall();
        if (call != null) {
            // With no current call the mute light keeps the layout's own visibility.
            video_mute_light.setVisibility(call.isMuted() ? View.VISIBLE : View.INVISIBLE);
        }
        label_video_call_hold_status = view.findViewById(R.id.label_video_call_hold_status);
        label_video_call_hold_status.setBackgroundColor(CallController.getInstance().getColorProvider().getSecondaryBackground(label_video_call_hold_status.getContext()));
        videoViews = view.findViewById(R.id.videoViews);
        remoteView = view.findViewById(R.id.remoteVideoView);
        localView = view.findViewById(R.id.localVideoView);
        localSurfaceTouchListener = new LocalSurfaceTouchListener();
        localView.setOnTouchListener(localSurfaceTouchListener);
        // Everything starts hidden. The position methods skip a surface that is not VISIBLE, so
        // nothing is sized until showVideo or an aspect-ratio callback shows it.
        videoViews.setVisibility(View.INVISIBLE);
        localView.setVisibility(View.INVISIBLE);
        remoteView.setVisibility(View.INVISIBLE);

        // Registers this fragment for the aspect-ratio callbacks below; onDestroyView removes it.
        sipCallManager.setWebRtcMediaListener(this);
        videoViews.setOnClickListener(this);
        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startWaitForViewsThread();
    }

    private void startWaitForViewsThread() {
        // Only one waiter runs at a time. Stopping the previous one keeps a stale thread from
        // calling setVideoViews. While paused none starts: onResume starts it.
        if (waitForViewsThread != null) {
            waitForViewsThread.stopThread();
        }
        if (!isResumed()) {
            return;
        }
        waitForViewsThread = new WaitSurfacesThread();
        waitForViewsThread.start();
    }

    @Override
    public void onPause() {
        // Stopped before the fragment pauses, so a pending waiter does not pass the views to the
        // call manager while paused.
        stopWaitForViewsThread();
        super.onPause();
    }

    private void stopWaitForViewsThread() {
        if (waitForViewsThread != null) {
            waitForViewsThread.stopThread();
            waitForViewsThread = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            // Only the local preview follows the hidden state; the remote surface is left as it
            // is.
            localView.setVisibility(View.INVISIBLE);
        } else {
            localView.setVisibility(View.VISIBLE);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "[surfaces] onConfigurationChanged ");
        super.onConfigurationChanged(newConfig);
        rotateCameraIfChanged();
    }

    @Override
    public void onDestroyView() {
        // Only disabled here: onViewCreated enables it again for a new view.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        View view = getView();
        if (view != null) {
            view.removeOnLayoutChangeListener(onLayoutChangeListener);
        }
        if (localView != null) {
            localView.setOnTouchListener(null);
            localSurfaceTouchListener = null;
        }
        if (videoViews != null) {
            videoViews.setOnClickListener(null);
        }
        sipCallManager.removeWebRtcMediaListener();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mOrientationListener = null;
        super.onDestroy();
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void updateToolbar() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the container, not on the preview, toggle the parent's call controls, and only
        // when the parent is a CallFragment.
        if (v != localView) {
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof CallFragment) {
                ((CallFragment) parent).updateCallControlVisibility();
            }
        }
    }

    public void showVideo() {
        Log.d(TAG, "[surfaces] showVideo");
        // Visibility is set first because the position methods return early for surfaces that are
        // not VISIBLE.
        videoViews.setVisibility(View.VISIBLE);
        remoteView.setVisibility(View.VISIBLE);
        localView.setVisibility(View.VISIBLE);
        setSurfacesPositions();
    }

    public void setMuted(boolean muted) {
        video_mute_light.setVisibility(muted ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOnHold(boolean holdEnabled, boolean holdSelected) {
        // Three cases change the label. Hold not enabled but selected shows the remote-hold text
        // only if the other side holds the call. Enabled and selected shows the on-hold text.
        // Enabled and not selected hides the label. Not enabled and not selected leaves it
        // unchanged.
        if (!holdEnabled && holdSelected) {
            Call currentCall = sipCallManager.getCurrentCall();
            if (currentCall != null) {
                if (currentCall.isRemoteHold()) {
                    label_video_call_hold_status.setVisibility(View.VISIBLE);
                    label_video_call_hold_status.setText(R.string.btn_call_held_remote_value);
                } else {
                    label_video_call_hold_status.setVisibility(View.GONE);
                    label_video_call_hold_status.setText("");
                }
            }
        } else if (holdEnabled && holdSelected) {
            label_video_call_hold_status.setVisibility(View.VISIBLE);
            label_video_call_hold_status.setText(R.string.onhold_uppercase);
        } else if (holdEnabled && !holdSelected) {
            label_video_call_hold_status.setVisibility(View.GONE);
            label_video_call_hold_status.setText("");
        }
    }

    @Override
    public void setLocalVideoViewAspectRatio(final float ratio) {
        // The same ratio is skipped once the surface is in place. Otherwise, on the UI thread, the
        // surface is made visible before positioning, since positioning skips hidden surfaces. Its
        // flag is cleared before the waiter restarts, so the waiter waits for the new size. Only
        // the local flag is cleared; the remote one keeps its value.
        if (localRatio != ratio || !isLocalViewReady) {
            runOnUiThreadIfAttached(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "[surfaces] setLocalSurfaceAspectRatio " + ratio);
                    localView.setVisibility(View.VISIBLE);
                    localRatio = ratio;
                    isLocalViewReady = false;
                    startWaitForViewsThread();
                    setLocalSurfacePosition(ratio);
                }
            });
        }
    }

    @Override
    public void setRemoteVideoViewAspectRatio(final float ratio) {
        // Same steps as the local callback, applied to the remote surface and its flag.
        if (remoteRatio != ratio || !isRemoteViewReady) {
            runOnUiThreadIfAttached(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "[surfaces] setRemoteSurfaceAspectRatio " + ratio);
                    remoteView.setVisibility(View.VISIBLE);
                    remoteRatio = ratio;
                    isRemoteViewReady = false;
                    startWaitForViewsThread();
                    setRemoteSurfacePosition(ratio);
                }
            });
        }
    }

    private void setSurfacesPositions() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // If the layout size is still unknown, both flags stay false. The waiter then
                // keeps polling until the next layout change positions the surfaces. The flags are
                // cleared before the waiter starts, so it never sees the previous layout's.
                isRemoteViewReady = false;
                isLocalViewReady = false;
                startWaitForViewsThread();
                setRemoteSurfacePosition(remoteRatio);
                setLocalSurfacePosition(localRatio);
            }
        });
    }

    /**
     * Fits the remote surface inside the layout, keeping its ratio, and centers it. For a 1000x600
     * layout at 1.5, the width from full height is 900, which fits, giving 900x600 at x 50, y 0.
     * At 2.0 that width would be 1200, too wide, giving 1000x500 at x 0, y 50.
     */
    private void setRemoteSurfacePosition(double ratio) {
        View view = getView();
        if (view == null || remoteView.getVisibility() != View.VISIBLE) {
            return;
        }
        int viewHeight = layoutHeight;
        int viewWidth = layoutWidth;
        Log.d(TAG, "[surfaces] viewHeight: " + viewHeight + " viewWidth: " + viewWidth);
        // Returning before the flag is set keeps the waiter polling until a layout change supplies
        // the size.
        if (viewHeight == -1 || viewWidth == -1) {
            return;
        }
        ViewGroup.LayoutParams remoteParams = remoteView.getLayoutParams();
        Log.d(TAG, "[surfaces] setRemoteSurfacePosition LayoutParams before width: "
                + remoteParams.width + " height: " + remoteParams.height);

        int possibleWidth = (int) (viewHeight * ratio); //width calculated from full height
        if (possibleWidth > viewWidth) {
            remoteParams.width = viewWidth;
            remoteParams.height = (int) (viewWidth / ratio);
            remoteView.setLayoutParams(remoteParams);
            remoteView.setX(0);
            remoteView.setY((viewHeight - remoteParams.height) / 2);
        } else {
            remoteParams.width = (int) (viewHeight * ratio);
            remoteParams.height = viewHeight;
            remoteView.setLayoutParams(remoteParams);
            remoteView.setX((viewWidth - remoteParams.width) / 2);
            remoteView.setY(0);
        }
        videoViews.requestLayout();
        isRemoteViewReady = true;
        Log.d(TAG, "[surfaces] setRemoteSurfaceReady true");
    }

    /**
     * Sizes the preview to a quarter of the layout's shorter side, keeping its ratio. At 1.5, a
     * 1000x600 layout gives a 225x150 preview and a 600x1000 layout gives 150x100.
     */
    private void setLocalSurfacePosition(double ratio) {
        View view = getView();
        if (view == null || localView.getVisibility() != View.VISIBLE) {
            return;
        }
        int viewHeight = layoutHeight;
        int viewWidth = layoutWidth;
        if (viewHeight == -1 || viewWidth == -1) {
            return;
        }
        boolean isLandscape = viewHeight <= viewWidth;

        ViewGroup.LayoutParams localParams = localView.getLayoutParams();
        if (isLandscape) { //calculate width from height (quarter)
            localParams.height = viewHeight / 4;
            localParams.width = (int) (localParams.height * ratio);
            localView.setLayoutParams(localParams);
        } else { //calculate height from width (quarter)
            localParams.width = viewWidth / 4;
            localParams.height = (int) (localParams.width / ratio);
            localView.setLayoutParams(localParams);
        }

        Log.d(TAG, "[surfaces] setLocalSurfacePosition width: " + localParams.width
                + " height: " + localParams.height + " isLandscape " + isLandscape);

        // Drag limits: x runs from the medium offset to the layout width minus the preview width,
        // and y from 0 to the layout height minus both the preview height and the control bar
        // height. For the 225x150 preview in a 1000x600 layout, maxLocalX is 775.
        int minLocalX = SipUtils.translateDimensionToPixels(CallController.getInstance().getContext(), R.dimen.viewOffsetMedium);
        int maxLocalX = viewWidth - localParams.width;
        int maxLocalY = viewHeight - localParams.height
                - SipUtils.translateDimensionToPixels(CallController.getInstance().getContext(), R.dimen.video_control_height);
        localSurfaceTouchListener.setBorders(minLocalX, maxLocalX, 0, maxLocalY);

        // After a drag the preview keeps its place and is only pulled back inside the new
        // maximums. Otherwise it goes to the default corner, at the minimum x and the maximum y,
        // just above the control bar.
        if (localSurfaceTouchListener.isLocalMoved()) {
            float currentLocalX = localView.getX();
            float currentLocalY = localView.getY();
            if (currentLocalX > maxLocalX) {
                localView.setX(maxLocalX);
            }
            if (currentLocalY > maxLocalY) {
                localView.setY(maxLocalY);
            }
        } else {
            localView.setX(minLocalX);
            localView.setY(maxLocalY);
        }
        videoViews.requestLayout();
        isLocalViewReady = true;
        Log.d(TAG, "[surfaces] setLocalSurfaceReady true");
    }

    /**
     * The surfaces are repositioned first. A failing rotateCamera is logged and counts as false,
     * so mRotateAngle is not updated and the next orientation event tries again.
     */
    private boolean rotateCameraOnOrientationChange(int rotation) {
        Log.d(TAG, "[surfaces] rotateCameraOnOrientationChange " + rotation);
        setSurfacesPositions();
        boolean result = false;
        try {
            result = sipCallManager.rotateCamera(rotation);
        } catch (Exception e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
        return result;
    }

    /**
     * Maps the display rotation to degrees. On devices that are landscape by default it adds 90
     * and wraps, so ROTATION_270 gives 270 + 90 = 360, stored as 0. Returns true whenever an
     * activity and a view exist, even if nothing changed; false only tells the orientation
     * listener to disable itself.
     */
    private boolean rotateCameraIfChanged() {
        Activity activity = getActivity();
        boolean result;
        if (activity != null && !isDetached() && getView() != null) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int rotationDegrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    rotationDegrees = 0;
                    break;
                case Surface.ROTATION_90:
                    rotationDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    rotationDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    rotationDegrees = 270;
                    break;
            }
            boolean isLandscape = CallController.getInstance().isDefaultOrientationLandscape();
            if (isLandscape) {
                Log.d(TAG, "[surfaces] Device is landscape by default");
                rotationDegrees = rotationDegrees + 90;
                if (rotationDegrees >= 360) {
                    rotationDegrees = rotationDegrees - 360;
                }

            }
            if (rotationDegrees != mRotateAngle) {
                if (rotateCameraOnOrientationChange(rotationDegrees)) {
                    mRotateAngle = rotationDegrees;
                }
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Drags the preview with one finger. Each move shifts it by the change in raw screen position,
     * axis by axis, within borders set by setLocalSurfacePosition. isLocalMoved stays true from
     * the first move until a cancel.
     */
    private static class LocalSurfaceTouchListener implements View.OnTouchListener {
        private int activePointerId = -1;
        private boolean isLocalMoved;
        private float lastTouchX;
        private float lastTouchY;

        private int minLocalX;
        private int maxLocalX;
        private int minLocalY;
        private int maxLocalY;


        LocalSurfaceTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            final int action = ev.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Raw screen coordinates are used because coordinates relative to the view
                    // would shift as the view itself moves.
                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    lastTouchX = x;
                    lastTouchY = y;
                    activePointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Stops the container from taking over the drag while it lasts; this is
                    // released on up or cancel.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    isLocalMoved = true;

                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;
                    float resultX = v.getX() + dx;
                    float resultY = v.getY() + dy;

                    // A move is applied only if the new position lies strictly between the
                    // borders, with no clamping. With maxLocalX 775, x 770 and dx 10 give 780, so
                    // x stays 770. Until setBorders runs all borders are 0, so no move passes.
                    if (resultX > minLocalX && resultX < maxLocalX) {
                        v.setX(v.getX() + dx);
                    }
                    if (resultY > minLocalY && resultY < maxLocalY) {
                        v.setY(v.getY() + dy);
                    }

                    v.invalidate();
                    // Updated even when the move was rejected, so that delta is dropped rather
                    // than added later.
                    lastTouchX = x;
                    lastTouchY = y;
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    activePointerId = -1;
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = -1;
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    // Unlike up, cancel also forgets the drag, so the next positioning puts the
                    // preview back in its default corner.
                    isLocalMoved = false;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = ev.getActionIndex();
                    final int pointerId = ev.getPointerId(pointerIndex);

                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastTouchX = ev.getRawX();
                        lastTouchY = ev.getRawY();
                        activePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }
            // Every event is consumed, so touches on the preview stay with this listener.
            return true;
        }

        public boolean isLocalMoved() {
            return isLocalMoved;
        }

        public void setBorders(int minLocalX, int maxLocalX, int minLocalY, int maxLocalY) {
            this.minLocalX = minLocalX;
            this.maxLocalX = maxLocalX;
            this.minLocalY = minLocalY;
            this.maxLocalY = maxLocalY;
        }
    }

    /**
     * Polls both ready flags every 200 ms on its own thread, then passes the views and the remote
     * click listener to the call manager. stop is only checked between sleeps, so stopThread takes
     * effect within one sleep, without interrupting the thread.
     */
    private class WaitSurfacesThread extends Thread {
        /** Volatile because stopThread sets it on the UI thread while the waiter polls it. */
        private volatile boolean stop;

        public WaitSurfacesThread() {
            super("WaitSurfacesThread");
        }

        @Override
        public void run() {
            while (!isLocalViewReady || !isRemoteViewReady) { //while video config for one of surface is not applied yet
                if (stop) {
                    return;
                } else {
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Checked again so a waiter stopped just as both flags turned true does not hand over
            // the views.
            if (!stop) {
                sipCallManager.setVideoViews(localView, remoteView, remoteViewClickListener);
            }
        }

        public void stopThread() {
            stop = true;
        }
    }

    /**
     * Passed with the views to the call manager, so taps on the remote video toggle the parent's
     * call controls just like taps on the container.
     */
    View.OnClickListener remoteViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof CallFragment) {
                ((CallFragment) parent).updateCallControlVisibility();
            }
        }
    };
}
