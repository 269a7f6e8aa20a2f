/*
 * Sets up the activity's toolbar as its action bar and drives the navigation drawer, which holds a
 * header with the user's name and avatar, two call-control buttons and a menu list identified by
 * integer codes. Opening the drawer refreshes the header and the button availability from
 * MeetingsManager's current meeting, then moves accessibility focus to the header. Menu clicks
 * start activities, open a help link, or ask whether to end the meeting for everyone. The
 * audio-sources button shows a dialog whose choice is sent to the application's call controller.
 * The audioSources field holds that dialog so it can be dismissed before a new one is shown or
 * from outside.
 */
package org.belrito.livemeeting.common.view.contoller;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ILiveMeetingCallController;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.BitmapUtils;
import com.belrito.android.view.DrawableGenerator;

import java.util.ArrayList;
import java.util.List;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.activity.AboutActivity;
import org.belrito.livemeeting.common.activity.DialInActivity;
import org.belrito.livemeeting.common.activity.TroubleshootingActivity;
import org.belrito.livemeeting.common.adapter.DialogListAdapter;
import org.belrito.livemeeting.common.adapter.LeftDrawerAdapter;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingsManager;

/**
 * Controller of left drawer with menu.
 */
public class LeftDrawerController {

    private final DrawerLayout drawerLayout;
    private final View drawer;
    private final Toolbar toolbar;
    private final ImageView ownAvatarImageView;
    private final TextView ownNameTextView;
    private final ListView leftDrawerListView;

    private final ActionBarDrawerToggle drawerToggle;
    private final AppCompatActivity activity;
    private final View view;
    private final LinearLayout callControls;
    private final View ownInfoLayout;
    private final LeftDrawerAdapter leftDrawerAdapter;

    /**
     * The currently shown audio-source dialog, or null when none is held; set by showAudioSources
     * and cleared by removeAudioSources.
     */
    private ThemedAlertDialog audioSources;

    public LeftDrawerController(final AppCompatActivity activity, final View view) {

        this.activity = activity;
        this.view = view;

        toolbar = (Toolbar) view.findViewById(R.id.main_tool_bar);
        toolbar.setVisibility(View.VISIBLE);

        toolbar.setNavigationIcon(SipUtils.generateReusableTintedDrawable(activity, R.drawable.sidebar_menu,
            R.color.PrimaryText));

        // Must run before getSupportActionBar, which then returns the bar built from this toolbar.
        activity.setSupportActionBar(toolbar);

        final ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        // The built-in title is hidden; setTitle writes into the toolbar's own text view instead.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawer = view.findViewById(R.id.left_drawer);

        // Each call-control button performs its action and then closes the drawer.
        view.findViewById(R.id.audio_sources).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showAudioSources();

                drawerLayout.closeDrawer(drawer);
            }
        });
        view.findViewById(R.id.end_call).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                MeetingsManager.getInstance().endCall();

                drawerLayout.closeDrawer(drawer);
            }
        });

        ownInfoLayout = view.findViewById(R.id.own_info_layout);
        callControls = (LinearLayout) view.findViewById(R.id.call_controls);

        // Must come after ownInfoLayout and callControls are assigned, because initAccessibility
        // uses both fields.
        initAccessibility(activity);

        // Initializing menu header.
        ownAvatarImageView = (ImageView) view.findViewById(R.id.avatar);
        // Placeholder avatar shown until updateProfile finds a started meeting.
        ownAvatarImageView.setImageDrawable(SipUtils.generateReusableTintedDrawable(activity,
            R.drawable.avatar_user, R.color.PrimaryButton));
        ownNameTextView = (TextView) view.findViewById(R.id.name_view);

        // Initializing drawer.
        leftDrawerListView = (ListView) view.findViewById(R.id.left_drawer_list_view);
        // Lets focusable child views inside the list rows take focus.
        leftDrawerListView.setItemsCanFocus(true);

        // The adapter gets the integer item codes built by generateLeftDrawerContent;
        // DrawerItemClickListener decides what each code does.
        leftDrawerAdapter = new LeftDrawerAdapter(activity, generateLeftDrawerContent());

        leftDrawerListView.setOnItemClickListener(new DrawerItemClickListener());
        leftDrawerListView.setAdapter(leftDrawerAdapter);

        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);

                updateProfile();
                updateAvailability();

                // Moves accessibility focus to the own info header once the drawer has settled.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The 300 ms wait runs on a background thread so the UI is not blocked
                            // while the drawer settles; an interrupt only cuts the wait short.
                            sleep(300);
                        } catch (final InterruptedException e) {}

                        // View calls must run on the UI thread, so the focus event is posted back
                        // through the activity.
                        LeftDrawerController.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ownInfoLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        });
                    }
                }.start();
            }

            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {
                // Passes 0 instead of slideOffset, so the toggle sees every slide as fully closed
                // and its indicator does not animate.
                super.onDrawerSlide(drawerView, 0);
            }
        };

        // Registering the toggle is what makes its onDrawerOpened override run.
        drawerLayout.addDrawerListener(drawerToggle);

        // The navigation icon opens the drawer directly rather than through the toggle.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                drawerLayout.openDrawer(drawer);
            }
        });

        // Fills the header and button states once at construction; later refreshes happen each
        // time the drawer opens or a caller invokes these methods.
        updateProfile();
        updateAvailability();
    }

    @SuppressLint("NewApi")
    public void initAccessibility(final AppCompatActivity activity) {

        final AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        final List<AccessibilityServiceInfo> enabledServices = am
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);

        // Any enabled spoken-feedback service, such as a screen reader, makes the header and both
        // call buttons focusable so they can be reached, and makes the header not clickable. With
        // none enabled, the header is clickable and none of them is focusable.
        ownInfoLayout.setFocusable(!enabledServices.isEmpty());
        ownInfoLayout.setClickable(enabledServices.isEmpty());

        callControls.findViewById(R.id.audio_sources).setFocusable(!enabledServices.isEmpty());
        callControls.findViewById(R.id.end_call).setFocusable(!enabledServices.isEmpty());
    }

    /**
     * Updates availability of call controls based on selected call.
     */
    public void updateAvailability() {

        final Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
        // A call counts as present only for a non-null, started meeting whose call state is none
        // of disconnecting, user-disconnected or disconnected.
        final boolean hasCall = currentMeeting != null && currentMeeting.isStarted()
            && currentMeeting.getCallState() != Meeting.CALL_STATE_DISCONNECTING && currentMeeting.getCallState() != Meeting.CALL_STATE_USER_DISCONNECTED
            && currentMeeting.getCallState() != Meeting.CALL_STATE_DISCONNECTED;

        final View audioSources = view.findViewById(R.id.audio_sources);
        final View endCall = view.findViewById(R.id.end_call);

        audioSources.setEnabled(hasCall);
        endCall.setEnabled(hasCall);

        // Disabled buttons are also removed from accessibility so screen readers skip them.
        if (hasCall) {
            audioSources.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            endCall.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            audioSources.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            endCall.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // Asks the menu list to redraw its rows after the availability change.
        leftDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the toolbar title.
     */
    public void setTitle(final String title) {

        // Looks up the custom text view inside the toolbar, because the action bar's own title
        // display is turned off.
        final TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_textview);
        toolbarTitle.setText(title);
    }

    /**
     * Updates profile information at drawer header.
     */
    public void updateProfile() {

        final Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
        // With no started meeting nothing changes, so the header keeps its previous name and
        // avatar.
        if (currentMeeting != null && currentMeeting.isStarted()) {
            final String name = currentMeeting.getDisplayName();
            ownNameTextView.setText(name);

            final Bitmap avatar = currentMeeting.getOwnAvatar();
            if (avatar != null) {
                // A bitmap avatar is shown cropped by BitmapUtils.getCroppedBitmap.
                ownAvatarImageView.setImageBitmap(BitmapUtils.getCroppedBitmap(avatar));
            } else {
                // Without a bitmap, a round image is drawn from the initials that
                // SipUtils.extractInitials returns for the name, using the separator and
                // meeting-text colors, with 2 as the last argument.
                ownAvatarImageView.setImageDrawable(new DrawableGenerator(activity).getRoundWithBorder(SipUtils.extractInitials(name),
                    ContextCompat.getColor(activity, R.color.PrimarySeparator),
                    ContextCompat.getColor(activity, R.color.MeetingText), 2));
            }
        }
    }

    /**
     * Codes in display order. DrawerItemClickListener maps 2 to dial-in, 3 to the end-meeting
     * dialog, 10 to a separator that leaves the drawer open, 4 to About, 5 to Troubleshooting and
     * 6 to the help link.
     */
    private ArrayList<Integer> generateLeftDrawerContent() {

        final ArrayList<Integer> content = new ArrayList<Integer>();
        content.add(2);
        content.add(3);
        content.add(10);
        content.add(4);
        content.add(5);
        content.add(6);

        return content;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            // Subtracts the list's header views so the position indexes the adapter's items. For
            // example, with one header, a click at position 1 reads item 0.
            int positionWithoutHeaders = position - leftDrawerListView.getHeaderViewsCount();
            Integer item = leftDrawerAdapter.getItem(positionWithoutHeaders);

            // Codes with no case fall out of the switch and only close the drawer.
            switch (item) {
            case 4:
                activity.startActivity(new Intent(activity, AboutActivity.class));
                break;
            case 6:
                String helpLink = activity.getString(R.string.help_link);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpLink));
                // Any exception from starting the viewer for the help link, for example when no
                // app handles it, is swallowed, and the drawer still closes.
                try {
                    activity.startActivity(browserIntent);
                } catch (Exception e) {}
                break;
            case 2:
                activity.startActivity(new Intent(activity, DialInActivity.class));
                break;
            case 5:
                activity.startActivity(new Intent(activity, TroubleshootingActivity.class));
                break;
            case 3:
                // Only the positive button ends the meeting. The drawer closes as soon as the
                // dialog is shown, before the user chooses.
                new ThemedAlertDialog.Builder(activity)
                    .setTitle(R.string.end_meeting_for_all_participants)
                    .setMessage(R.string.end_meeting_message)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.end_meeting, R.color.SymbolicRed,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                                // Closes the conference for everyone, dismisses the dialog, then
                                // finishes the activity.
                                MeetingsManager.getInstance().closeConference();
                                dialog.dismiss();
                                activity.finish();
                            }
                        }).build().show();

                break;
            case 10:
                // Separator item: leaves the drawer open.
                return;
            }

            // Every code except 10 ends here, including codes with no case.
            drawerLayout.closeDrawer(drawer);
        }
    }

    private void showAudioSources() {

        // Dismisses any earlier dialog first, so audioSources never loses track of a dialog that
        // is still shown.
        removeAudioSources();

        final Call currentCall = CallController.getInstance().getCurrentCall();
        // Nothing is shown when CallController has no current call.
        if (currentCall != null) {
            final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);

            builder.setTitle(R.string.audio_sources)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .setCanceledOnTouchOutside(true);

            final List<DialogListItem> list = new ArrayList<DialogListItem>();
            // Handset and speaker are always offered; Bluetooth is added only when the call
            // controller reports an available device.
            list.add(new DialogListItem(activity.getString(R.string.headset), DialogListAdapter.SOURCE_HANDSET,
                true, R.id.call_control_audio_source_handset));
            list.add(new DialogListItem(activity.getString(R.string.speaker), DialogListAdapter.SOURCE_SPEAKER, true,
                R.id.call_control_audio_source_speaker));

            if (LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isBluetoothDeviceAvailable()) {
                list.add(new DialogListItem(activity.getString(R.string.bluetooth),
                    DialogListAdapter.SOURCE_BLUETOOTH, true, R.id.call_control_audio_source_bluetooth));
            }

            final DialogListAdapter adapter = new DialogListAdapter(activity, list);
            final ListView listView = new ListView(activity);
            listView.setDividerHeight(0);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {

                    // The command stored on the tapped item selects the audio route.
                    final int source = adapter.getItem(position).getCommand();
                    final ILiveMeetingCallController callControllerBusinessLogic = LiveMeetingApplication.getInstance()
                        .getCallControllerBusinessLogic();
                    // The call is checked again at click time through the application's call
                    // controller; if there is no call, the dialog just closes.
                    if (callControllerBusinessLogic.getCurrentCall() == null) {
                        removeAudioSources();
                    } else {
                        switch (source) {
                        case DialogListAdapter.SOURCE_SPEAKER:
                            callControllerBusinessLogic.audioThroughSpeaker();
                            removeAudioSources();
                            break;
                        case DialogListAdapter.SOURCE_HANDSET:
                            callControllerBusinessLogic.audioThroughHandset();
                            removeAudioSources();
                            break;
                        case DialogListAdapter.SOURCE_BLUETOOTH:
                            callControllerBusinessLogic.audioThroughBluetooth();
                            removeAudioSources();
                        // A command matching no listed source leaves the dialog open.
                        default:
                            break;
                        }
                    }
                }
            });

            adapter.notifyDataSetChanged();
            builder.setContentView(listView);

            // Keeps the dialog so removeAudioSources can dismiss it later.
            audioSources = builder.build();
            audioSources.show();
        }
    }

    public void removeAudioSources() {

        // Does nothing when no dialog is held; clearing the field keeps a repeated call from
        // dismissing the same dialog again.
        if (this.audioSources != null) {
            audioSources.dismiss();
            audioSources = null;
        }
    }

    /**
     * Close the left drawer.
     */
    public void closeDrawer() {

        // Closes the drawer from outside the controller, for example from the activity.
        drawerLayout.closeDrawer(drawer);
    }
}
