package org.belrito.livemeeting.common.view.contoller;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingsManager;

/**
 * Controller for the local camera preview with camera controls.
 */
public class PreviewViewController extends ViewController {

    private final Button muteVideo;
    private final RelativeLayout surface;
    private final TextView title;

    public PreviewViewController(final ViewGroup mainView, final Context context,
                                 final View.OnClickListener swapCameraListener,
                                 final View.OnClickListener muteVideoListener) {

        // Starting ratio; with a layout width of 320 px the surface becomes 320 x 180.
        surfaceRatio = 16.0 / 9.0;

        // mainView is supplied by the caller and not inflated here.
        this.mainView = mainView;
        // A tap outside the inner layout hides the preview.
        this.mainView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                hide();
            }
        });

        // Consumes clicks so that they don't hide the preview.
        final View innerLayout = mainView.findViewById(R.id.video_preview_inner_layout);
        innerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            }
        });

        surface = (RelativeLayout) mainView.findViewById(R.id.video_preview_surface_view);

        title = (TextView) mainView.findViewById(R.id.video_preview_title);
        final ImageView swapCamera = (ImageView) mainView.findViewById(R.id.video_preview_swap_camera);
        muteVideo = (Button) mainView.findViewById(R.id.video_preview_start_video_button);
        muteVideo.setOnClickListener(muteVideoListener);

        // Truncated to whole pixels.
        layoutWidth = (int) context.getResources().getDimension(R.dimen.videoPreviewWidth);

        mainView.addOnLayoutChangeListener(this);

        // With a single camera the swap control keeps its inflated visibility and gets no
        // listener.
        if (Camera.getNumberOfCameras() > 1) {
            swapCamera.setVisibility(View.VISIBLE);
            swapCamera.setOnClickListener(swapCameraListener);
        }
    }

    @Override
    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                               final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        // setSurfacePosition calls requestLayout, so reacting only to changed bounds stops an
        // endless layout loop.
        if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
            setSurfacePosition(surfaceRatio);
        }
    }

    /**
     * Shows full window with preview and camera controls.
     */
    public void show() {

        // The texts are updated before the view appears, so it never shows a stale mute state.
        updateMessage();
        mainView.setVisibility(View.VISIBLE);
        getSurface().setVisibility(View.VISIBLE);
    }

    /**
     * Hides full window with preview and camera controls.
     */
    public void hide() {
        mainView.setVisibility(View.GONE);
        getSurface().setVisibility(View.GONE);
    }

    /**
     * Toggles visibility of full window with preview and camera controls.
     */
    public void toggleVisibility() {

        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Checks if full window with preview and camera controls is shown.
     *
     * @return true, if showing
     */
    public boolean isShowing() {

        // Based on mainView alone; the surface visibility is not checked.
        return mainView.getVisibility() == View.VISIBLE;
    }

    /**
     * Adjust orientation.
     *
     * @param orientation
     *        - Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT
     * @param mainScreenResId
     *        id of the view the preview is placed next to
     */
    public void handleOrientation(final int orientation, final int mainScreenResId) {

        // Fresh params replace every earlier rule, so landscape and portrait rules never mix.
        final RelativeLayout.LayoutParams selfPreviewLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            selfPreviewLayoutParams.addRule(RelativeLayout.LEFT_OF, mainScreenResId);
            selfPreviewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            selfPreviewLayoutParams.addRule(RelativeLayout.ABOVE, mainScreenResId);
            selfPreviewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        mainView.setLayoutParams(selfPreviewLayoutParams);
        // Resizes the surface for the new placement with the current ratio.
        setSurfacePosition(surfaceRatio);
    }

    /**
     * Updates on Mute Video button.
     *
     * @param enabled
     *        true, if the button is enabled
     * @param muteVideoListener
     *        listener
     */
    public void updateMuteVideoButton(final boolean enabled, final View.OnClickListener muteVideoListener) {

        muteVideo.setOnClickListener(muteVideoListener);
        // Both clickable and enabled are set, so a disabled button neither reacts nor looks
        // active.
        muteVideo.setClickable(enabled);
        muteVideo.setEnabled(enabled);
    }

    /**
     * Updates message depending on video mute state for own profile.
     */
    public void updateMessage() {

        final Meeting meeting = MeetingsManager.getInstance().getCurrentMeeting();
        if (meeting != null) {
            // The button offers the opposite of the current state: while muted it offers to start
            // video.
            if (meeting.isVideoMuted()) {
                muteVideo.setText(R.string.start_my_video);
                title.setText(R.string.preview);
            } else {
                muteVideo.setText(R.string.stop_my_video);
                title.setText(R.string.preview_sending);
            }
        }
    }

    /**
     * Sizes the surface to the layout width and the given aspect ratio.
     *
     * @param localSurfaceRatio
     *        ratio
     */
    public void setSurfacePosition(final double localSurfaceRatio) {
        // The ratio is stored before the early return, so a later call or layout change applies
        // it.
        this.surfaceRatio = localSurfaceRatio;
        if (layoutWidth == -1) {
            // Width not known yet.
            return;
        }

        final ViewGroup.LayoutParams localParams = surface.getLayoutParams();
        localParams.width = layoutWidth;
        // Height follows the width, for example 320 / (4 / 3) gives 240; the cast drops any
        // fraction.
        localParams.height = (int) (localParams.width / localSurfaceRatio);

        surface.setLayoutParams(localParams);
        mainView.requestLayout();
        // Set only after the surface has a real size.
        isSurfaceReady = true;
    }

    /**
     * Gets the relative surface.
     *
     * @return RelativeLayout the surface
     */
    public RelativeLayout getSurface() {
        return surface;
    }

}
