/*
 * Runs the in-meeting screen: a control bar (call, mute, video and participants buttons), a
 * ViewPager of meeting pages, a self-video preview popup, a tablet participants popup and a left
 * drawer, all kept in step with the current meeting from MeetingsManager. The fragment registers
 * as the meeting listener in onResume and unregisters in onPause, and its callbacks wrap their
 * view work in runOnUiThreadIfAttached. The last handled call and mute states are cached so each
 * callback can tell a real transition from a repeat and announce it once. Short messages go
 * through the inner NotificationManager queue, which shows one balloon at a time and hides it on a
 * timer before showing the next. Bar, indicator and popup layouts are rebuilt for landscape or
 * portrait at creation and on every configuration change.
 */
package org.belrito.livemeeting.common.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.AccessibilityUtils;
import com.belrito.android.utils.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.activity.DialInActivity;
import org.belrito.livemeeting.common.activity.MainActivity;
import org.belrito.livemeeting.common.adapter.ViewPagerAdapter;
import org.belrito.livemeeting.common.listener.IFragmentController;
import org.belrito.livemeeting.common.listener.MeetingListener;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingParticipant;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.util.LMSharedPreference;
import org.belrito.livemeeting.common.view.CirclePageIndicator;
import org.belrito.livemeeting.common.view.ConferenceControlButton;
import org.belrito.livemeeting.common.view.NotificationView;
import org.belrito.livemeeting.common.view.contoller.DefaultViewController;
import org.belrito.livemeeting.common.view.contoller.LeftDrawerController;
import org.belrito.livemeeting.common.view.contoller.PreviewViewController;
import org.belrito.livemeeting.common.view.contoller.SharingViewController;
import org.belrito.livemeeting.common.view.contoller.VideoViewController;

@SuppressWarnings("deprecation")
public class MeetingFragment extends BaseFragment implements MeetingListener, View.OnClickListener
{
    private static final String TAG = Log.getTagClient(MeetingFragment.class);
    /**
     * Values written to latestMuteState by updateMuteButton; the code only tests them for
     * equality, so they act as three separate states, not bit flags.
     */
    private static final int MUTE_OFF = 1;
    private static final int MUTE_ON = 2;
    private static final int MUTE_REMOTE = 4;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private LeftDrawerController leftDrawerController;
    private PreviewViewController selfVideoController;
    /**
     * The inner queue class declared at the bottom of this fragment, not the Android system
     * notification service of the same name.
     */
    private NotificationManager notificationManager;
    private NotificationView participantsContainerLayout;
    private View toolbar;
    private View muteIndicator;
    private View participantsLayout;
    /**
     * Replaced with a fresh view each time showBalloon puts up a balloon, so it always holds the
     * most recent one.
     */
    private NotificationView notification_layout;
    private RelativeLayout notificationContainer;
    private LinearLayout controlLayout;
    /**
     * Shows the call-quality text pushed through updateDebugText; onResume hides it when call
     * quality info is disabled in the call preferences.
     */
    private TextView debug_txt;
    private ConferenceControlButton call;
    private ConferenceControlButton mute;
    private ConferenceControlButton video;
    private ConferenceControlButton participants;
    /**
     * -1 means no mute state recorded yet; onMuteStateChanged compares the new state against this
     * value before updateMuteButton overwrites it.
     */
    private int latestMuteState = -1;
    /**
     * -1 marks that onCallStateChanged has not handled any state yet, so the first state it sees
     * runs its switch; the value survives pause and resume.
     */
    private int latestCallState = -1;

    /**
     * Given to the preview controller; a tap asks the call business logic to switch to the other
     * camera.
     */
    private final View.OnClickListener swapCameraListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().swapCamera();
        }
    };
    /**
     * Used by the preview controller and wired into its mute-video button once the call connects
     * or drops. It flips the meeting's video-muted flag first, so the flag changes in every call
     * state; only a connected call also tells the call controller and queues a centred message,
     * while a disconnected call is reconnected instead. In NEW or CONNECTING states only the flag
     * changes. The preview is then refreshed and closed, and the video button shows selected while
     * video is being sent.
     */
    private final View.OnClickListener muteVideoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final Meeting meeting = MeetingsManager.getInstance().getCurrentMeeting();
            if (meeting != null)
            {
                boolean videoMuted = meeting.isVideoMuted();
                videoMuted = !videoMuted;
                meeting.setVideoMuted(videoMuted);
                switch (meeting.getCallState())
                {
                    case Meeting.CALL_STATE_CONNECTED:
                        LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().muteVideo(videoMuted);
                        if (videoMuted)
                        {
                            notificationManager.enqueueNotification(NotificationManager.TYPE_VIDEO, NotificationManager.CENTERED, getString(R.string.you_are_no_longer_sending_your_video), NotificationManager.NOTIFICATION_DURATION);
                        }
                        else
                        {
                            notificationManager.enqueueNotification(NotificationManager.TYPE_VIDEO, NotificationManager.CENTERED, getString(R.string.you_are_sending_your_video), NotificationManager.NOTIFICATION_DURATION);
                        }
                        break;
                    case Meeting.CALL_STATE_DISCONNECTED:
                    case Meeting.CALL_STATE_USER_DISCONNECTED:
                        MeetingsManager.getInstance().reconnectCall();
                        break;
                }
                // Refresh the preview text for the new flag before hiding it, so reopening the
                // preview shows the current state.
                selfVideoController.updateMessage();
                selfVideoController.hide();
                video.setSelected(!videoMuted);
            }
        }
    };
    /**
     * Handed to the pager adapter so a tap on a page shows or hides the control bar, or first
     * closes any open popup.
     */
    private final View.OnClickListener toggleCallBarListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View v)
        {
            toggleCallBar();
        }
    };
    /**
     * Handed to the normal page so a tap outside a popup closes it without toggling the bar.
     */
    private final View.OnClickListener onTouchOutsideListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            hidePopUpLayouts();
        }
    };
    /**
     * Video-size callbacks from the call layer; each one is posted with runOnUiThreadIfAttached
     * before it touches views.
     */
    private final VideoViewsAspectRatioListener aspectRatioListener = new VideoViewsAspectRatioListener()
    {
        @Override
        public void setLocalVideoViewAspectRatio(final float ratio)
        {
            runOnUiThreadIfAttached(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the local ratio is used, to place the preview surface so it matches the
                    // camera's shape.
                    selfVideoController.setSurfacePosition(ratio);
                }
            });
        }

        @Override
        public void setRemoteVideoViewAspectRatio(float ratio)
        {
            runOnUiThreadIfAttached(new Runnable()
            {
                @Override
                public void run()
                {
                    // The controller under VIDEO_VIEW_ID is cast to VideoViewController; its
                    // surface is made visible when the remote side reports a size, and
                    // onCallStateChanged hides it again on disconnect.
                    final VideoViewController videoViewController = (VideoViewController) adapter.getViewController(ViewPagerAdapter.VIDEO_VIEW_ID);
                    videoViewController.getSurface()
                                       .setVisibility(View.VISIBLE);

                }
            });
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.meeting_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar, bar, buttons and indicator must be bound before the adapter is built below,
        // because getViewPages writes their visibility when no sharing or video page is active.
        toolbar = view.findViewById(R.id.main_tool_bar);
        toolbar.setBackgroundResource(R.color.PrimaryBackground_90_percent);
        toolbar.findViewById(R.id.space)
               .setVisibility(View.GONE);
        muteIndicator = view.findViewById(R.id.mute_indicator);
        notificationContainer = (RelativeLayout) view.findViewById(R.id.notification_layout);

        controlLayout = (LinearLayout) view.findViewById(R.id.conference_control_bar_layout);
        call = (ConferenceControlButton) view.findViewById(R.id.conference_control_call_button);
        call.setOnClickListener(this);
        mute = (ConferenceControlButton) view.findViewById(R.id.conference_control_mute_button);
        mute.setOnClickListener(this);
        video = (ConferenceControlButton) view.findViewById(R.id.conference_control_video_button);
        video.setOnClickListener(this);
        participants = (ConferenceControlButton) view.findViewById(R.id.conference_control_participants_button);
        participants.setOnClickListener(this);

        // The preview controller is built before handleOrientation runs at the end of this method,
        // since handleOrientation calls into it.
        final NotificationView selfPreviewContainer = (NotificationView) view.findViewById(R.id.self_preview_container);
        selfPreviewContainer.init(1);
        selfVideoController = new PreviewViewController(selfPreviewContainer, getActivity(), swapCameraListener, muteVideoListener);

        // Created here because it loads its fade animations from getContext(), which is available
        // once the view exists; the tutorial thread and every listener use this instance.
        notificationManager = new NotificationManager();

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The first page list comes from the meeting's current sharing and video state; later
        // changes go through adapter.updateAdapterViews.
        adapter = new ViewPagerAdapter(getActivity(), getViewPages(), aspectRatioListener, toggleCallBarListener);
        viewPager.setAdapter(adapter);

        CirclePageIndicator indicatorView = (CirclePageIndicator) view.findViewById(R.id.communication_circle_page_indicator);
        indicatorView.setViewPager(viewPager);

        // The host activity is cast to AppCompatActivity, so this fragment only works inside one.
        leftDrawerController = new LeftDrawerController((AppCompatActivity) getActivity(), view);

        participantsContainerLayout = (NotificationView) view.findViewById(R.id.tablet_participants_container);
        participantsContainerLayout.setLargeView(true);
        participantsContainerLayout.init(2);
        // The tablet participants popup starts hidden; the participants button and
        // hideParticipantsLayout toggle it.
        participantsContainerLayout.setVisibility(View.GONE);
        participantsLayout = view.findViewById(R.id.tablet_participants_view);
        debug_txt = (TextView) view.findViewById(R.id.debug_txt);
        // Makes the framework call onCreateOptionsMenu so the leave-meeting item is added.
        setHasOptionsMenu(true);
        handleOrientation(getResources().getConfiguration().orientation);
        // The tutorial hint is posted one second after the view is created from a plain thread;
        // the preference is marked only inside the posted runnable, so it is recorded just when
        // that runnable actually runs and queues the hint.
        if (LMSharedPreference.shouldShowVideoTutorial())
        {
            final Thread videoTutorialThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        // An interrupt only cuts the delay short; the hint is still posted.
                        Thread.sleep(1000);
                    }
                    catch (final InterruptedException e)
                    {
                        // NOP
                    }
                    runOnUiThreadIfAttached(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            notificationManager.enqueueNotification(NotificationManager.TYPE_VIDEO, NotificationManager.CENTERED, getString(R.string.tap_to_start_your_video), NotificationManager.NOTIFICATION_DURATION);
                            LMSharedPreference.markVideoTutorialShown();
                        }
                    });
                }
            };

            videoTutorialThread.start();
        }

    }

    /**
     * Builds the page ids in a fixed order: sharing first, then video, then the normal page only
     * when neither is active or there is no meeting. Example: sharing active and video off gives
     * [SHARING_VIEW_ID]; sharing and video both active give [SHARING_VIEW_ID, VIDEO_VIEW_ID];
     * nothing active gives [NORMAL_VIEW_ID].
     */
    private ArrayList<Integer> getViewPages()
    {
        final ArrayList<Integer> result = new ArrayList<Integer>();
        final Meeting currentMeeting = MeetingsManager.getInstance()
                                                      .getCurrentMeeting();
        if (currentMeeting != null)
        {
            if (currentMeeting.isActiveSharing())
            {
                result.add(ViewPagerAdapter.SHARING_VIEW_ID);
            }

            if (currentMeeting.isActiveVideo())
            {
                Log.d(TAG, "add video");
                result.add(ViewPagerAdapter.VIDEO_VIEW_ID);
            }
        }

        // Side effect: falling back to the normal page also shows the control bar and toolbar and
        // hides the mute indicator, so every caller that rebuilds pages can reveal a hidden bar.
        if (result.isEmpty())
        {
            result.add(ViewPagerAdapter.NORMAL_VIEW_ID);
            controlLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            muteIndicator.setVisibility(View.INVISIBLE);
        }
        return result;
    }

    /**
     * Runs when the activity stays alive through a configuration change; the bar is laid out again
     * for the new orientation and the video surfaces are handed to the call manager again.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        handleOrientation(newConfig.orientation);
        reinitVideoViews();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void handleOrientation(final int orientation)
    {
        // Guards calls made before onViewCreated has bound the views.
        if (controlLayout != null)
        {
            // Landscape puts the bar as a vertical column on the right edge; portrait puts it as a
            // horizontal row above the page indicator. The same two dimensions swap roles between
            // the branches, which is why the name-combination warning is suppressed.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                controlLayout.setOrientation(LinearLayout.VERTICAL);

                // Width is viewListItemHeight and height viewCallBarSize here; the portrait branch
                // uses them the other way round.
                RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.viewListItemHeight), (int) getResources().getDimension(R.dimen.viewCallBarSize));
                parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                parentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                parentLayoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.viewOffsetLarge), 0);
                controlLayout.setLayoutParams(parentLayoutParams);

                parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                parentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // The mute indicator sits at the right edge level with the top of the bar, where
                // it shows while the bar is hidden.
                parentLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.conference_control_bar_layout);
                parentLayoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.viewOffsetLarge), 0);
                muteIndicator.setLayoutParams(parentLayoutParams);

                // The notification area fills the bar's height just to its left; showBalloon then
                // places each balloon along that height with vertical gravity.
                parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                parentLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.conference_control_bar_layout);
                parentLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.conference_control_bar_layout);
                parentLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.conference_control_bar_layout);
                notificationContainer.setLayoutParams(parentLayoutParams);

                // Buttons share the bar's height by weight in landscape, and its width by weight
                // in portrait (below).
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0f);
                call.setLayoutParams(params);
                // Call and mute get the same background position; updateMuteButton shows only one
                // of the two at a time.
                call.setBackgroundPosition(3);

                mute.setLayoutParams(params);
                mute.setBackgroundPosition(3);

                video.setLayoutParams(params);
                video.setBackgroundPosition(0);

                participants.setLayoutParams(params);
                participants.setBackgroundPosition(4);

                // Height dimension first, then width: the participants popup is turned sideways
                // compared with portrait and sits left of the bar.
                parentLayoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.participantsViewHeight), (int) getResources().getDimension(R.dimen.participantsViewWidth));
                parentLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.conference_control_bar_layout);
                parentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                participantsContainerLayout.setLayoutParams(parentLayoutParams);

                // The phone participants view is pinned to the left edge, centred vertically.
                parentLayoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.participantsViewHeight), (int) getResources().getDimension(R.dimen.participantsViewWidth));
                parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                parentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                participantsLayout.setLayoutParams(parentLayoutParams);
            }
            else
            {
                controlLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Portrait bar: width viewCallBarSize, height viewListItemHeight, centred above
                // the page indicator.
                RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.viewCallBarSize), (int) getResources().getDimension(R.dimen.viewListItemHeight));
                parentLayoutParams.addRule(RelativeLayout.ABOVE, R.id.communication_circle_page_indicator);
                parentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                controlLayout.setLayoutParams(parentLayoutParams);

                parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                parentLayoutParams.addRule(RelativeLayout.ABOVE, R.id.communication_circle_page_indicator);
                parentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                parentLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.conference_control_bar_layout);
                muteIndicator.setLayoutParams(parentLayoutParams);

                // The notification area spans the bar's width and is lifted by viewStandardHeight,
                // converted to pixels, so balloons sit above the bar; showBalloon uses horizontal
                // gravity here.
                parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                parentLayoutParams.addRule(RelativeLayout.ABOVE, R.id.communication_circle_page_indicator);
                parentLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.conference_control_bar_layout);
                parentLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.conference_control_bar_layout);
                parentLayoutParams.bottomMargin = SipUtils.translateDimensionToPixels(getActivity(), R.dimen.viewStandardHeight);
                notificationContainer.setLayoutParams(parentLayoutParams);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                call.setLayoutParams(params);
                // Call and mute again share one position, since only one of them is visible at a
                // time.
                call.setBackgroundPosition(1);

                mute.setLayoutParams(params);
                mute.setBackgroundPosition(1);

                video.setLayoutParams(params);
                video.setBackgroundPosition(0);

                participants.setLayoutParams(params);
                participants.setBackgroundPosition(2);

                // Width first, then height: the participants popup stands upright above the bar.
                parentLayoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.participantsViewWidth), (int) getResources().getDimension(R.dimen.participantsViewHeight));
                parentLayoutParams.addRule(RelativeLayout.ABOVE, R.id.conference_control_bar_layout);
                parentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                participantsContainerLayout.setLayoutParams(parentLayoutParams);

                parentLayoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.participantsViewWidth), (int) getResources().getDimension(R.dimen.participantsViewHeight));
                parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                parentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                participantsLayout.setLayoutParams(parentLayoutParams);
            }

            // Runs for both orientations so the preview is placed relative to the bar in its new
            // position.
            selfVideoController.handleOrientation(orientation, R.id.conference_control_bar_layout);
        }
    }



    @Override
    public void onResume()
    {
        Log.d(TAG, "MeetingFragment::onResume()");
        super.onResume();
        // Registering before reading the meeting means later changes arrive as callbacks while the
        // refresh below brings the screen up to date with what happened during the pause.
        MeetingsManager.getInstance()
                       .registerCallListener(this);
        final Meeting currentMeeting = MeetingsManager.getInstance()
                                                      .getCurrentMeeting();
        // Without a current meeting nothing is refreshed and the views keep their last content.
        if (currentMeeting != null)
        {
            if (!CallSharedPreferences.isCallQualityInfoEnabled())
            {
                debug_txt.setVisibility(View.GONE);
            }
            updateNormalView();
            // The controller under NORMAL_VIEW_ID can be null, so it is checked before refreshing
            // the participant count.
            DefaultViewController viewController = (DefaultViewController) adapter.getViewController(ViewPagerAdapter.NORMAL_VIEW_ID);
            if (viewController != null)
            {
                viewController.updateParticipantCountMessage();
            }
            leftDrawerController.setTitle(MeetingsManager.getInstance()
                                                         .getMeetingName());
            if (getActivity() != null && !isDetached())
            {
                leftDrawerController.initAccessibility((AppCompatActivity) getActivity());
            }
            // Called directly to sync the screen; because latestCallState is kept across pauses,
            // its switch only runs if the state changed while the fragment was paused, but the
            // mute button is refreshed either way.
            onCallStateChanged();
            updateProfile();

            // Pages are rebuilt from current state and the surfaces bound again, since video or
            // sharing may have started or stopped while paused.
            adapter.updateAdapterViews(getViewPages());
            reinitVideoViews();
        }
    }

    /**
     * Hands the preview surface and the remote video surface to the SIP call manager three times,
     * 500 ms apart, from a background thread. Each pass is posted to the UI thread; with the
     * sleeps the passes are queued at about 0, 500 and 1000 ms and the thread ends after about
     * 1500 ms. An exception in one pass, for example from a cast or a missing controller, is
     * logged and the next pass still runs. Each call starts its own thread, so quick repeated
     * calls can overlap.
     */
    private void reinitVideoViews()
    {
        final Thread reinitVideoViewsThread = new Thread()
        {
            public void run()
            {
                for (int i = 0; i < 3; i++)
                {
                    runOnUiThreadIfAttached(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                ((CallController) LiveMeetingApplication.getInstance()
                                                                        .getCallControllerBusinessLogic()).getSipCallManager()
                                                                                                          .setVideoViews(selfVideoController.getSurface(), ((VideoViewController) adapter.getViewController(ViewPagerAdapter.VIDEO_VIEW_ID)).getSurface(), null);
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "reinitVideoViews() failed");
                            }
                        }
                    });
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (final InterruptedException e)
                    {
                        // NOP
                    }
                }
            }
        };

        reinitVideoViewsThread.start();
    }

    /**
     * Fills the normal page: a coloured dial-in label, the PSTN number with a leading space in the
     * button colour, a welcome line, the meeting id and an optional dial-in tap handler. The
     * current meeting is read without a null check, so callers must have one; onResume checks for
     * it before calling.
     */
    private void updateNormalView()
    {
        final Meeting currentMeeting = MeetingsManager.getInstance()
                                                      .getCurrentMeeting();
        final Spannable dialInNumberString = new SpannableString(getString(R.string.dial_in_number));
        dialInNumberString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.MeetingText)), 0, dialInNumberString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The default number comes from the meeting, chosen with the number saved in the app's
        // preferences.
        final String pstnDefaultNumber = currentMeeting.getPstnDefaultNumber(getContext(), LMSharedPreference.getDefaultNumber());
        final Spannable actualNumber = new SpannableString(" " + pstnDefaultNumber);
        actualNumber.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.PrimaryButton)), 0, actualNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String displayName = currentMeeting.getDisplayName();
        // A blank display name gives the nameless welcome text; otherwise the name is put into the
        // welcome_name format.
        if (TextUtils.isEmpty(displayName))
        {
            displayName = getString(R.string.welcome_no_name);
        }
        else
        {
            displayName = getString(R.string.welcome_name, displayName);
        }
        final String confId = currentMeeting.getConfId();
        final String meetingLabel = getString(R.string.meeting_id, confId);
        // Stays null when there is no PSTN number, and the adapter receives null in that case.
        View.OnClickListener dialInClickListener = null;
        if (!TextUtils.isEmpty(pstnDefaultNumber))
        {
            dialInClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // The activity is read when the number is tapped, not when the page is built,
                    // so the dialog uses the host that is current at that moment.
                    final Activity activity = getActivity();
                    ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(activity).setTitle(pstnDefaultNumber)
                                                                                      .setCancelable(true)
                                                                                      .setCanceledOnTouchOutside(true)
                                                                                      .setPositiveButton(R.string.dialog_call, new DialogInterface.OnClickListener()
                                                                                      {
                                                                                          @Override
                                                                                          public void onClick(DialogInterface dialog, int which)
                                                                                          {
                                                                                              dialog.dismiss();
                                                                                              // Dials the number, a comma, the conference id and
                                                                                              // #. Android dialers treat the comma as a pause, so
                                                                                              // with number 5550100 and id 12345 the string is
                                                                                              // "5550100,12345#", which enters the id after the
                                                                                              // call connects.
                                                                                              DialInActivity.dialInViaPstn(activity, pstnDefaultNumber + "," + confId + "#");
                                                                                          }
                                                                                      })
                                                                                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                                                                      {
                                                                                          @Override
                                                                                          public void onClick(DialogInterface dialog, int which)
                                                                                          {
                                                                                              dialog.dismiss();
                                                                                          }
                                                                                      })
                                                                                      .build();
                    dialog.show();
                }
            };
        }
        adapter.updateNormalView(dialInNumberString, actualNumber, displayName, meetingLabel, dialInClickListener, onTouchOutsideListener);
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "MeetingFragment::onPause()");
        // Unregisters before the superclass pause so no meeting callback reaches this fragment
        // once it is paused; onResume registers it again.
        MeetingsManager.getInstance()
                       .unregisterCallListener();
        super.onPause();
    }

    /**
     * Listener hook: invalidating the options menu makes the framework run onCreateOptionsMenu
     * again; skipped when there is no activity or the fragment is detached.
     */
    @Override
    public void updateToolbar()
    {
        if (getActivity() != null && !isDetached())
        {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        inflater.inflate(R.menu.meetings_menu, menu);
        // The leave icon is tinted with the primary text colour through a reusable tinted drawable
        // from SipUtils.
        menu.findItem(R.id.menu_leave_meeting)
            .setIcon(SipUtils.generateReusableTintedDrawable(getContext(), R.drawable.leave_meeting, R.color.PrimaryText));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean retVal;
        // Only the leave item is handled here; it opens the host's leave dialog and consumes the
        // event, while other items go to the superclass.
        if (R.id.menu_leave_meeting == item.getItemId())
        {
            MainActivity.showLeaveMeetingDialog(getActivity());
            retVal = true;
        }
        else
        {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    private void updateProfile()
    {
        leftDrawerController.updateProfile();
    }

    /**
     * Maps the call state onto the call and mute buttons and records latestMuteState. NEW or
     * CONNECTING show a disabled call button; CONNECTED shows the mute button; DISCONNECTED or
     * USER_DISCONNECTED show an enabled call button so a tap reconnects. latestMuteState is
     * written only in the connected branch, so onMuteStateChanged always compares against the last
     * connected value.
     */
    private void updateMuteButton()
    {
        final Meeting meeting = MeetingsManager.getInstance()
                                               .getCurrentMeeting();
        if (meeting != null)
        {
            switch (meeting.getCallState())
            {
                case Meeting.CALL_STATE_NEW:
                case Meeting.CALL_STATE_CONNECTING:
                    mute.setVisibility(View.GONE);
                    call.setVisibility(View.VISIBLE);
                    call.setEnabled(false);
                    break;
                case Meeting.CALL_STATE_CONNECTED:
                    mute.setVisibility(View.VISIBLE);
                    call.setVisibility(View.GONE);
                    // Remote mute wins over local mute. The button stays enabled and selected, and
                    // its content description explains that unmuting is blocked; onClick then
                    // shows the same text instead of toggling.
                    if (meeting.isRemoteMute())
                    {
                        mute.setEnabled(true);
                        mute.setSelected(true);
                        mute.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        mute.setContentDescription(getString(R.string.unable_to_unmute_when_muted_by_the_meeting_owner));
                        latestMuteState = MUTE_REMOTE;
                        // The floating mute indicator is shown only when the bar is hidden; with
                        // the bar visible the selected mute button already shows the state.
                        if (controlLayout.getVisibility() == View.VISIBLE)
                        {
                            muteIndicator.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            muteIndicator.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (meeting.isLocalMute())
                    {
                        mute.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        mute.setContentDescription(getString(R.string.accessibility_unmute_button));
                        mute.setEnabled(true);
                        mute.setSelected(true);
                        latestMuteState = MUTE_ON;
                        if (controlLayout.getVisibility() == View.VISIBLE)
                        {
                            muteIndicator.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            muteIndicator.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        mute.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        mute.setContentDescription(getString(R.string.accessibility_mute_button));
                        mute.setEnabled(true);
                        mute.setSelected(false);
                        latestMuteState = MUTE_OFF;
                        // Not muted, so the indicator is hidden regardless of the bar.
                        muteIndicator.setVisibility(View.INVISIBLE);
                    }
                    break;
                case Meeting.CALL_STATE_DISCONNECTED:
                case Meeting.CALL_STATE_USER_DISCONNECTED:
                    mute.setVisibility(View.GONE);
                    call.setVisibility(View.VISIBLE);
                    call.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * A tap on the page first closes any open popup; only when nothing was open does it flip the
     * bar and toolbar. Example: preview open, tap closes the preview and the bar stays as it is;
     * second tap hides the bar.
     */
    private void toggleCallBar()
    {
        if (!hidePopUpLayouts())
        {
            if (controlLayout.getVisibility() == View.VISIBLE)
            {
                controlLayout.setVisibility(View.INVISIBLE);
                toolbar.setVisibility(View.INVISIBLE);
                final Meeting meeting = MeetingsManager.getInstance().getCurrentMeeting();
                if (meeting != null)
                {
                    // While the bar is hidden, the indicator appears only for a connected call
                    // that is locally or remotely muted.
                    if (meeting.getCallState() == Meeting.CALL_STATE_CONNECTED && (meeting.isLocalMute() || meeting.isRemoteMute()))
                    {
                        muteIndicator.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        muteIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else
            {
                controlLayout.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                // With the bar back, the mute button shows the state, so the indicator is hidden.
                muteIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Refreshes the drawer profile and availability and the normal page's texts once the meeting
     * reports it is set up.
     */
    @Override
    public void onMeetingInitialized()
    {
        leftDrawerController.updateProfile();
        leftDrawerController.updateAvailability();
        updateNormalView();
    }

    @Override
    public void onCallStateChanged()
    {
        Log.d(TAG, "onCallStateChanged");
        // Work is posted with runOnUiThreadIfAttached; the switch runs only when the meeting's
        // state differs from latestCallState, so repeated reports of the same state queue no
        // duplicate messages. Example: DISCONNECTED, then CONNECTING, then CONNECTED queues
        // "reconnecting audio" and then "audio connected".
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "onCallStateChanged UI");
                final Meeting meeting = MeetingsManager.getInstance()
                                                       .getCurrentMeeting();
                if (meeting != null && latestCallState != meeting.getCallState())
                {
                    // Read once: the call's threads may change the state while this runs.
                    final int callState = meeting.getCallState();
                    switch (callState)
                    {
                        case Meeting.CALL_STATE_NEW:
                            selfVideoController.updateMuteVideoButton(false, null);
                            break;
                        case Meeting.CALL_STATE_CONNECTING:
                            // The reconnecting message needs the previous handled state to be
                            // DISCONNECTED; coming from USER_DISCONNECTED or NEW it is not shown.
                            if (latestCallState == Meeting.CALL_STATE_DISCONNECTED)
                            {
                                notificationManager.enqueueNotification(NotificationManager.TYPE_CALL, NotificationManager.LEFT, getString(R.string.reconnecting_audio), NotificationManager.NOTIFICATION_DURATION);
                            }
                            selfVideoController.updateMuteVideoButton(false, null);
                            break;
                        case Meeting.CALL_STATE_CONNECTED:
                            notificationManager.enqueueNotification(NotificationManager.TYPE_CALL, NotificationManager.LEFT, getString(R.string.audio_connected), NotificationManager.NOTIFICATION_DURATION);
                            // A call that connects already muted gets a second message right after
                            // "audio connected"; onMuteStateChanged stays quiet until
                            // latestCallState records the connection, so this is the only place
                            // that message comes from at connect time.
                            if (meeting.isLocalMute() || meeting.isRemoteMute())
                            {
                                notificationManager.enqueueNotification(NotificationManager.TYPE_MUTE, NotificationManager.LEFT, getString(R.string.you_are_muted), NotificationManager.NOTIFICATION_DURATION);
                            }
                            // The preview's mute-video button is wired to muteVideoListener once
                            // connected, and the video button shows selected while video is being
                            // sent.
                            selfVideoController.updateMuteVideoButton(true, muteVideoListener);
                            video.setSelected(!meeting.isVideoMuted());
                            reinitVideoViews();
                            break;
                        case Meeting.CALL_STATE_DISCONNECTED:
                        case Meeting.CALL_STATE_USER_DISCONNECTED:
                            notificationManager.enqueueNotification(NotificationManager.TYPE_CALL, NotificationManager.LEFT, getString(R.string.audio_has_been_disconnected), NotificationManager.NOTIFICATION_DURATION);
                            selfVideoController.hide();
                            // The mute-video button stays wired after a disconnect because
                            // muteVideoListener reconnects a disconnected call.
                            selfVideoController.updateMuteVideoButton(true, muteVideoListener);
                            video.setSelected(false);
                            final VideoViewController videoViewController = (VideoViewController) adapter.getViewController(ViewPagerAdapter.VIDEO_VIEW_ID);
                            // The remote surface is hidden and the pages rebuilt; an empty page
                            // list brings back the normal page and the control bar.
                            videoViewController.getSurface()
                                               .setVisibility(View.INVISIBLE);
                            adapter.updateAdapterViews(getViewPages());
                            break;
                    }
                    // Stored after the switch so the CONNECTING case above can still see the
                    // previous state.
                    latestCallState = callState;
                    leftDrawerController.updateAvailability();
                }
                // These two run on every callback, whether or not the state changed.
                updateMuteButton();
                leftDrawerController.removeAudioSources();
            }
        });
    }

    @Override
    public void onMuteStateChanged()
    {
        // Posted with runOnUiThreadIfAttached; messages are queued only while the call is
        // connected and onCallStateChanged has already recorded the connection.
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public void run()
            {
                final Meeting meeting = MeetingsManager.getInstance()
                                                       .getCurrentMeeting();
                if (meeting != null && Meeting.CALL_STATE_CONNECTED == meeting.getCallState())
                {
                    if (Meeting.CALL_STATE_CONNECTED == latestCallState)
                    {
                        // Each branch compares the new mute state with latestMuteState before
                        // updateMuteButton overwrites it below. Remote mute: "muted by the owner".
                        // Local mute: "unmuted by the owner" when coming from remote mute, else
                        // "you are muted". Neither: "unmuted by the owner" from remote mute, else
                        // "you are unmuted". An unchanged state queues nothing.
                        if (meeting.isRemoteMute())
                        {
                            if (latestMuteState != MUTE_REMOTE)
                            {
                                notificationManager.enqueueNotification(NotificationManager.TYPE_MUTE, NotificationManager.LEFT, getString(R.string.you_have_been_muted_by_the_meeting_owner), NotificationManager.NOTIFICATION_DURATION);
                            }
                        }
                        else if (meeting.isLocalMute())
                        {
                            if (latestMuteState != MUTE_ON)
                            {
                                if (latestMuteState == MUTE_REMOTE)
                                {
                                    notificationManager.enqueueNotification(NotificationManager.TYPE_MUTE, NotificationManager.LEFT, getString(R.string.you_have_been_unmuted_by_the_meeting_owner), NotificationManager.NOTIFICATION_DURATION);
                                }
                                else
                                {
                                    notificationManager.enqueueNotification(NotificationManager.TYPE_MUTE, NotificationManager.LEFT, getString(R.string.you_are_muted), NotificationManager.NOTIFICATION_DURATION);
                                }
                            }
                        }
                        else
                        {
                            if (latestMuteState != MUTE_OFF)
                            {
                                if (latestMuteState == MUTE_REMOTE)
                                {
                                    notificationManager.enqueueNotification(NotificationManager.TYPE_MUTE, NotificationManager.LEFT, getString(R.string.you_have_been_unmuted_by_the_meeting_owner), NotificationManager.NOTIFICATION_DURATION);
                                }
                                else
                                {
                                    notificationManager.enqueueNotification(NotificationManager.TYPE_MUTE, NotificationManager.LEFT, getString(R.string.you_are_unmuted), NotificationManager.NOTIFICATION_DURATION);
                                }
                            }
                        }
                    }
                }
                // Runs even when no message was queued, and records the new latestMuteState for
                // the next comparison.
                updateMuteButton();
            }
        });
    }

    @Override
    public void onVideoStarted()
    {
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public void run()
            {
                // Surfaces are bound again and the pages rebuilt so a video page is added when the
                // meeting reports active video.
                reinitVideoViews();
                adapter.updateAdapterViews(getViewPages());
            }
        });
    }

    @Override
    public void onVideoStopped()
    {
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public void run()
            {
                // Rebuilding may drop the video page; an empty result falls back to the normal
                // page and shows the bar.
                adapter.updateAdapterViews(getViewPages());
            }
        });
    }

    @Override
    public void onOwnProfileUpdated()
    {
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public void run()
            {
                updateProfile();
            }
        });
    }

    @Override
    public void onParticipantJoined(final MeetingParticipant participant)
    {
        // Joins and leaves share one path that queues a right-side message and refreshes the
        // participant count.
        onParticipantsUpdated(participant, R.string.has_joined);
    }

    @Override
    public void onParticipantLeft(final MeetingParticipant participant)
    {
        onParticipantsUpdated(participant, R.string.has_left);
    }

    /**
     * Lets the host activity close the drawer, for example on back navigation.
     */
    public void closeLeftDrawer()
    {
        leftDrawerController.closeDrawer();
    }

    @Override
    public void onSharingStarted(final String name)
    {
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public void run()
            {
                // Right-side messages are dropped by the NotificationManager while the self
                // preview is showing.
                notificationManager.enqueueNotification(NotificationManager.TYPE_OTHER, NotificationManager.RIGHT, getString(R.string.is_sharing, name), NotificationManager.NOTIFICATION_DURATION);
            }
        });
    }

    /**
     * Picks a label in order: profile name, then phone number, then the PSTN role text for PSTN
     * participants. A non-PSTN participant with neither name nor phone ends up with an empty or
     * null name.
     */
    private String extractParticipantName(final MeetingParticipant participant)
    {
        String name = participant.getProfile().getName();
        if (TextUtils.isEmpty(name))
        {
            name = participant.getProfile().getPhoneNumber();
        }
        if (TextUtils.isEmpty(name) && MeetingParticipant.TYPE_PSTN.equals(participant.getType()))
        {
            name = getString(R.string.role_pstn);
        }
        return name;
    }

    private void onParticipantsUpdated(final MeetingParticipant participant, final int resId)
    {
        final String name = extractParticipantName(participant);
        // resId is a format string that takes the name, such as has_joined or has_left.
        notificationManager.enqueueNotification(NotificationManager.TYPE_OTHER, NotificationManager.RIGHT, getString(resId, name), NotificationManager.NOTIFICATION_DURATION);
        // The normal page controller may be null, so the count is refreshed only when it exists.
        DefaultViewController viewController = (DefaultViewController) adapter.getViewController(ViewPagerAdapter.NORMAL_VIEW_ID);
        if (viewController != null)
        {
            viewController.updateParticipantCountMessage();
        }
    }

    @Override
    public void onClick(final View v)
    {
        if (v == call)
        {
            // While a native phone call is running the reconnect is refused and a left-side
            // message is shown instead.
            if(LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isNativeCallInProgress())
            {
                notificationManager.enqueueNotification(NotificationManager.TYPE_CALL, NotificationManager.LEFT, getString(R.string.mobile_call_in_progress), NotificationManager.NOTIFICATION_DURATION);
            }
            else
            {
                MeetingsManager.getInstance().reconnectCall();
            }
        }
        else if (v == mute)
        {
            // The current meeting is read without a null check, so the mute button must only be
            // tappable while a meeting exists; updateMuteButton shows it only for a connected
            // meeting.
            if (MeetingsManager.getInstance()
                               .getCurrentMeeting()
                               .isRemoteMute())
            {
                notificationManager.enqueueNotification(NotificationManager.TYPE_MUTE, NotificationManager.LEFT, getString(R.string.unable_to_unmute_when_muted_by_the_meeting_owner), NotificationManager.NOTIFICATION_DURATION);
            }
            else
            {
                MeetingsManager.getInstance()
                               .executeLocalMute();
            }
        }
        else if (v == participants)
        {
            // On tablets the participants list is an in-place popup toggled here; opening it
            // closes the preview first so only one popup is visible. Phones hand off to the host
            // activity, which must implement IFragmentController.
            if(LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isTablet())
            {
                if (participantsContainerLayout.getVisibility() == View.VISIBLE)
                {
                    participantsContainerLayout.setVisibility(View.GONE);
                }
                else
                {
                    hideSelfVideoPreview();
                    participantsContainerLayout.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                ((IFragmentController)getActivity()).showParticipantsList();
            }
        }
        else if (v == video)
        {
            if(LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isNativeCallInProgress())
            {
                notificationManager.enqueueNotification(NotificationManager.TYPE_VIDEO, NotificationManager.CENTERED, getString(R.string.mobile_call_in_progress), NotificationManager.NOTIFICATION_DURATION);
            }
            else
            {
                // Tapping video on a dropped call also starts a reconnect before toggling the
                // preview.
                if (MeetingsManager.getInstance().getCurrentMeeting().getCallState() == Meeting.CALL_STATE_DISCONNECTED || MeetingsManager.getInstance().getCurrentMeeting().getCallState() == Meeting.CALL_STATE_USER_DISCONNECTED)
                {
                    MeetingsManager.getInstance().reconnectCall();
                }

                if(LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isTablet())
                {
                    // On tablets the participants popup is closed so it does not overlap the
                    // preview.
                    hideParticipantsLayout();
                }
                // The surfaces are bound again after the preview toggles so the call manager draws
                // into the current preview surface.
                selfVideoController.toggleVisibility();
                reinitVideoViews();
            }
        }
    }

    @Override
    public void onRatioUpdated(final double ratio)
    {
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public void run()
            {
                // Forwards the shared content's ratio to the sharing page controller, cast from
                // the adapter's SHARING_VIEW_ID entry.
                final SharingViewController sharingViewController = (SharingViewController) adapter.getViewController(ViewPagerAdapter.SHARING_VIEW_ID);
                sharingViewController.onRatioUpdated(ratio);

            }
        });
    }

    @Override
    public void onSharingError(final int errorCode)
    {
        // Sharing errors are only logged; the screen does not change.
        Log.d(TAG, "onSharingError: " + errorCode);
    }

    @Override
    public void onSharingStateUpdated()
    {
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public void run()
            {
                final Meeting currentMeeting = MeetingsManager.getInstance()
                                                              .getCurrentMeeting();
                if (currentMeeting != null)
                {
                    // When sharing ends, the sharing surface is hidden before the pages are
                    // rebuilt.
                    if (!currentMeeting.isActiveSharing())
                    {
                        final SharingViewController sharingViewController = (SharingViewController) adapter.getViewController(ViewPagerAdapter.SHARING_VIEW_ID);
                        sharingViewController.hideSurface();
                    }
                    adapter.updateAdapterViews(getViewPages());
                    // Jumps to the first page, which getViewPages puts first as sharing when it is
                    // active.
                    viewPager.setCurrentItem(0);
                }
            }
        });
    }

    @Override
    public void updateDebugText(final String txt)
    {
        Log.d(TAG, "updateDebugText()");
        runOnUiThreadIfAttached(new Runnable()
        {

            @Override
            public void run()
            {
                // Non-empty text is rendered as HTML and shown; empty or null text hides the view.
                if (!TextUtils.isEmpty(txt))
                {
                    final Spanned text = Html.fromHtml(txt, null, null);
                    debug_txt.setText(text);
                    debug_txt.setVisibility(View.VISIBLE);
                }
                else
                {
                    debug_txt.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns true when something was hidden. The || short-circuits, so when the preview was open
     * only it is closed and the participants popup stays open until the next call.
     */
    private boolean hidePopUpLayouts()
    {
        return hideSelfVideoPreview() || hideParticipantsLayout();
    }

    /**
     * Returns whether the preview was showing and has now been closed.
     */
    private boolean hideSelfVideoPreview()
    {
        boolean retVal = false;
        if (selfVideoController.isShowing())
        {
            selfVideoController.hide();
            retVal = true;
        }
        return retVal;
    }

    /**
     * Returns whether the participants popup was visible and has now been hidden.
     */
    private boolean hideParticipantsLayout()
    {
        boolean retVal = false;
        if (participantsContainerLayout.getVisibility() == View.VISIBLE)
        {
            participantsContainerLayout.setVisibility(View.GONE);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Queue of short messages shown one at a time in notificationContainer. enqueueNotification
     * adds an item and calls showNextNotification, which shows the head if no balloon is on
     * screen; showBalloon starts a hide timer, and when it fires hideBalloon clears the flag and
     * shows the next item, or fades the container out when the queue is empty. LEFT, CENTERED and
     * RIGHT become gravity values in showBalloon, and every caller passes NOTIFICATION_DURATION,
     * so each balloon lasts 3200 ms unless replaced.
     */
    private class NotificationManager
    {
        private static final int LEFT = 0;
        private static final int CENTERED = 1;
        private static final int RIGHT = 2;
        private static final int NOTIFICATION_DURATION = 3200;
        private static final int TYPE_MUTE = 0;
        private static final int TYPE_CALL = 1;
        private static final int TYPE_VIDEO = 2;
        private static final int TYPE_OTHER = 3;
        private final ArrayDeque<NotificationItem> queue;
        private final Animation showAnimation;
        private final Animation hideAnimation;
        private final Handler hideHandler;
        private final Runnable hideRunnable;
        /**
         * last_location is the position of the balloon last shown and is reset to -1 when the
         * queue empties; last_type is its type and lets a newer message of the same type replace
         * it at once.
         */
        private int last_location;
        private int last_type;
        /**
         * True while a balloon is on screen with a hide pending; set in showBalloon and cleared in
         * hideBalloon.
         */
        boolean hasHideTimer;

        public NotificationManager()
        {
            queue = new ArrayDeque<NotificationManager.NotificationItem>();
            // The Handler binds to the looper of the thread that builds this object; onViewCreated
            // builds it on the UI thread, so the hide runnable runs there.
            hideHandler = new Handler();
            hideRunnable = new Runnable()
            {

                @Override
                public void run()
                {
                    hideBalloon();
                }
            };
            last_location = -1;
            last_type = -1;

            showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        }

        public synchronized void enqueueNotification(final int type, final int position, final String message, final int length)
        {
            final NotificationItem item = new NotificationItem(type, position, message, length);
            // NotificationItem.equals compares only the type, so for MUTE, CALL and VIDEO the
            // older waiting item of that type is removed and the new one goes to the back.
            // Example: queue [CALL "reconnecting", OTHER "joined"] plus CALL "audio connected"
            // becomes [OTHER "joined", CALL "audio connected"]. OTHER items are all kept.
            switch (type)
            {
                case TYPE_MUTE:
                case TYPE_CALL:
                case TYPE_VIDEO:
                    queue.removeFirstOccurrence(item);
                    queue.add(item);
                    break;
                case TYPE_OTHER:
                default:
                    queue.add(item);
                    break;
            }
            showNextNotification();
        }

        public synchronized void showNextNotification()
        {
            // Nothing left: cancel any pending hide, fade the container out and forget the last
            // position so the next balloon starts fresh.
            if (this.queue.isEmpty())
            {
                stopHideTimer();
                notificationContainer.startAnimation(hideAnimation);
                notificationContainer.setVisibility(View.GONE);
                last_location = -1;
            }
            else
            {
                final NotificationItem notification = this.queue.peek();
                // The head is shown when no balloon is on screen, or when it has the same
                // non-OTHER type as the one showing, which it then replaces. Otherwise it waits
                // for hideBalloon. Example: "audio connected" showing and a MUTE item arrives: it
                // waits; a CALL item arrives: it replaces at once.
                if (!hasHideTimer || (notification.getType() == last_type && notification.getType() != TYPE_OTHER))
                {
                    // A balloon at a different position first fades the container out, since
                    // gravity moves the balloon to another edge.
                    if (last_location != notification.getPosition())
                    {
                        notificationContainer.startAnimation(hideAnimation);
                        notificationContainer.setVisibility(View.GONE);
                    }
                    // Right-side items are dropped without showing while the self preview is open,
                    // which would cover them.
                    if (RIGHT == notification.getPosition() && selfVideoController.isShowing())
                    {
                        this.queue.remove(notification);
                    }
                    else
                    {
                        // showBalloon may decline (no activity, finishing activity, or hidden
                        // control bar); the item is still removed and its position and type still
                        // recorded, so messages queued while the bar is hidden are lost.
                        showBalloon(notification.getPosition(), notification.getMessage(), notification.getLength());
                        last_location = notification.getPosition();
                        last_type = notification.getType();
                        // remove uses the type-only equals, but the head is the first element of
                        // its own type, so the head itself is removed.
                        this.queue.remove(notification);
                    }
                }
            }
        }

        /**
         * Any pending hide is cancelled first so only one is ever queued; a new one is posted only
         * while a balloon is on screen and the fragment has an activity.
         */
        private void startHideTimer(final int length)
        {
            stopHideTimer();
            if (getActivity() != null && hasHideTimer)
            {
                hideHandler.postDelayed(hideRunnable, length);
            }
        }

        public void stopHideTimer()
        {
            hideHandler.removeCallbacks(hideRunnable);
        }

        /**
         * showBalloon calls this with true and the item's length, which restarts the countdown for
         * the new balloon.
         */
        public void setHasHideTimer(boolean hasHideTimer, final int length)
        {
            this.hasHideTimer = hasHideTimer;
            startHideTimer(length);
        }

        /**
         * Timer expiry: clearing the flag lets showNextNotification show the next head whatever
         * its type.
         */
        public void hideBalloon()
        {
            hasHideTimer = false;
            stopHideTimer();
            showNextNotification();
        }

        @SuppressWarnings("deprecation")
        public void showBalloon(final int position, final CharSequence text, final int length)
        {
            final Activity activity = getActivity();

            // A balloon is built only with a live activity, no right-side item under an open
            // preview, and a visible control bar.
            if (activity != null && !activity.isFinishing() && (!(RIGHT == position && selfVideoController.isShowing())) && controlLayout.getVisibility() == View.VISIBLE)
            {
                // Each balloon gets a fresh TextView inside a new NotificationView, and
                // removeAllViews drops the previous balloon.
                final TextView notificationTextView = new TextView(activity);
                notificationTextView.setText(text);
                notification_layout = new NotificationView(activity);
                notification_layout.addView(notificationTextView);

                notification_layout.init(position);
                setHasHideTimer(true, length);
                notificationContainer.removeAllViews();
                notificationContainer.addView(notification_layout);

                // The fade-in runs only when the container was hidden, so back-to-back balloons
                // swap without fading again.
                if (notificationContainer.getVisibility() != View.VISIBLE)
                {
                    notificationContainer.startAnimation(showAnimation);
                }
                notificationContainer.setVisibility(View.VISIBLE);

                final int orientation = activity.getResources()
                                                .getConfiguration().orientation;

                // Portrait lays the container out as a row above the bar, so positions map to
                // left, centre and right; landscape puts it in a column beside the vertical bar,
                // so they map to top, centre and bottom.
                switch (position)
                {
                    case LEFT:
                        notificationContainer.setGravity(orientation == Configuration.ORIENTATION_PORTRAIT ? Gravity.LEFT : Gravity.TOP);
                        break;
                    case CENTERED:
                        notificationContainer.setGravity(orientation == Configuration.ORIENTATION_PORTRAIT ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
                        break;
                    case RIGHT:
                        notificationContainer.setGravity(orientation == Configuration.ORIENTATION_PORTRAIT ? Gravity.RIGHT : Gravity.BOTTOM);
                        break;
                    default:
                        break;
                }
                // The text is also announced for accessibility services, since the balloon appears
                // without focus.
                AccessibilityUtils.announceForAccessibilityCompat(activity, notificationContainer, text);
            }
        }

        /**
         * One queued message; its position, text and display length in milliseconds travel with it
         * to showBalloon.
         */
        private class NotificationItem
        {
            final int type;
            final int position;
            final String message;
            final int length;

            public NotificationItem(final int type, final int position, final String message, final int length)
            {
                super();
                this.type = type;
                this.position = position;
                this.message = message;
                this.length = length;

            }

            /**
             * Equality is by type alone, which is what lets enqueueNotification drop an older
             * waiting item of the same type; message and position are ignored.
             */
            @Override
            public boolean equals(final Object object)
            {
                boolean retVal = false;
                if (object instanceof NotificationItem)
                {
                    final NotificationItem item = (NotificationItem) object;
                    if (item.getType() == this.getType())
                    {
                        retVal = true;
                    }
                    else
                    {
                        retVal = false;
                    }
                }
                return retVal;
            }

            public int getType()
            {
                return type;
            }

            public String getMessage()
            {
                return message;
            }

            public int getPosition()
            {
                return position;
            }

            public int getLength()
            {
                return length;
            }

        }
    }

}
