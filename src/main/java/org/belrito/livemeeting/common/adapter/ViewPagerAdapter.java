package org.belrito.livemeeting.common.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.VideoViewsAspectRatioListener;

import java.util.ArrayList;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.common.meeting.MeetingInformation;
import org.belrito.livemeeting.common.view.contoller.DefaultViewController;
import org.belrito.livemeeting.common.view.contoller.SharingViewController;
import org.belrito.livemeeting.common.view.contoller.VideoViewController;
import org.belrito.livemeeting.common.view.contoller.ViewController;

/**
 * Base class for providing views to be added by the UI.
 *
 * It requires the view list and initializes all supported views.
 */
public class ViewPagerAdapter extends PagerAdapter {
    /**
     * These are the page types listed in adapterViewIds, and also the keys of
     * createdViewControllers.
     */
    public static final int NORMAL_VIEW_ID = 0;
    public static final int VIDEO_VIEW_ID = 1;
    public static final int SHARING_VIEW_ID = 2;

    private final Context context;
    private final SparseArray<ViewController> createdViewControllers;
    /**
     * The ordered page types. The index of a type in this list is the page position reported by
     * getItemPosition.
     */
    private ArrayList<Integer> adapterViewIds = new ArrayList<>();
    private final VideoViewsAspectRatioListener aspectRatioListener;
    private final View.OnClickListener toggleCallBarListener;
    private MeetingInformation meetingInformation;

    /**
     * Constructor. Takes the view list as parameter, and stores it. Also stores the context argument.
     * The controllers are created lazily when the first view is requested.
     */
    public ViewPagerAdapter(Context context, ArrayList<Integer> views, VideoViewsAspectRatioListener aspectRatioListener,
                            View.OnClickListener toggleCallBarListener) {
        createdViewControllers = new SparseArray<>();
        this.context = context;
        this.adapterViewIds = views;
        this.aspectRatioListener = aspectRatioListener;
        this.toggleCallBarListener = toggleCallBarListener;
    }

    /**
     * The list is swapped by reference. notifyDataSetChanged makes the pager call getItemPosition
     * for each live page.
     */
    public void updateAdapterViews(ArrayList<Integer> adapterViews){
        adapterViewIds = adapterViews;
        notifyDataSetChanged();
    }

    /**
     * Create a new view given the type and as a child of the provided container.  This currently
     * creates all views that can exist and only displays the one needed.  This may be inefficient
     * if some of the other views are very complex in their hierarchy.
     */
    private ViewGroup createView(int type, ViewGroup container) {
        // The first request builds all three controllers in the container it was given. Later
        // calls reuse them, so each type always maps to the same main view.
        if (createdViewControllers.size() == 0) {
            initAllViews(container);
        }

        ViewGroup viewGroupToAdd;

        switch (type) {
            case ViewPagerAdapter.NORMAL_VIEW_ID:
                ViewController viewController = createdViewControllers.get(NORMAL_VIEW_ID);
                viewGroupToAdd = viewController.getMainView();
                // updateNormalView can run before the controllers exist, and then it only stores
                // the information. Reapplying it here gives the normal view the latest dial-in
                // details.
                if(meetingInformation != null) {
                    ((DefaultViewController) viewController).updateMeetingInformation(meetingInformation);
                }
                ((DefaultViewController) viewController).updateParticipantCountMessage();
                break;
            case ViewPagerAdapter.VIDEO_VIEW_ID:
                viewGroupToAdd = createdViewControllers.get(VIDEO_VIEW_ID).getMainView();
                break;
            case ViewPagerAdapter.SHARING_VIEW_ID:
                viewGroupToAdd = createdViewControllers.get(SHARING_VIEW_ID).getMainView();
                break;
            // An unknown type falls back to the normal view.
            default:
                viewController = createdViewControllers.get(NORMAL_VIEW_ID);
                viewGroupToAdd = viewController.getMainView();
                if(meetingInformation != null) {
                    ((DefaultViewController) viewController).updateMeetingInformation(meetingInformation);
                }
                ((DefaultViewController) viewController).updateParticipantCountMessage();

        }
        return viewGroupToAdd;
    }

    /**
     * Creates all the views that can be created using this adapter
     * @param container is the main container
     */
    private void initAllViews(ViewGroup container) {
        createNormalView(container);
        createVideoView(container);
        createSharingView(container);
    }

    /**
     * Creates the default view (when no content shared and there is no video)
     * @param container is the main container
     */
    private void createNormalView(ViewGroup container) {
        DefaultViewController defaultViewController = new DefaultViewController(container, context);
        createdViewControllers.put(NORMAL_VIEW_ID, defaultViewController);
    }

    /**
     * Updates the dial-in view with the information needed
     * @param dialInNumber spannable dial-in number label
     * @param rawNumber is the raw phone number
     * @param displayName the welcome text with the user's name
     * @param meetingLabel the meeting id label
     * @param onDialInListener the listener associated to the dial-in OnClick
     * @param onPressListener th listener associated to the corresponding onTouch
     */
    public void updateNormalView(Spannable dialInNumber, Spannable rawNumber, String displayName, String meetingLabel,
                                 View.OnClickListener onDialInListener, View.OnClickListener onPressListener) {

        // Stored so that a normal view created later still receives it in createView.
        meetingInformation = new MeetingInformation(dialInNumber, rawNumber, displayName, meetingLabel,
                onDialInListener, onPressListener);

        //updating current default view with new dial-in info
        ViewController defaultViewController = createdViewControllers.get(NORMAL_VIEW_ID);
        if(defaultViewController != null) {
            ((DefaultViewController) defaultViewController).updateMeetingInformation(meetingInformation);
        }
    }

    /**
     * Creates the video view. This view is used when there is video or content
     * @param container is the main container
     */
    private void createVideoView(ViewGroup container) {
        VideoViewController videoViewController =
                new VideoViewController(container, context, toggleCallBarListener);
        createdViewControllers.put(VIDEO_VIEW_ID, videoViewController);
        // Creating the video controller also registers the aspect ratio listener as the call
        // controller's media listener. This happens on the first page instantiation, whichever
        // page type it is.
        LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().setMediaListener(aspectRatioListener);
    }

    /**
     * Returns null until the first page has been instantiated.
     */
    public ViewController getViewController(int viewId){
        return createdViewControllers.get(viewId);
    }

    /**
     * Creates the content sharing view. Used when content is shared in the meeting
     * @param container is the main container
     */
    private void createSharingView(ViewGroup container) {
        SharingViewController sharingViewController = new SharingViewController(container, context,
                toggleCallBarListener);
        createdViewControllers.put(SHARING_VIEW_ID, sharingViewController);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // When a view is to be used (here), the Viewpager asks the adapter to create it
        // We simply create it and add it to the collection
        int viewType = adapterViewIds.get(position);
        // The controller's existing main view is added, not a fresh one. It is returned as the
        // page key so that isViewFromObject can compare by identity.
        ViewGroup viewToAdd = createView(viewType, container);
        container.addView(viewToAdd);
        return viewToAdd;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // Only the view is detached. Its controller stays in createdViewControllers, and the same
        // view is added again when the page comes back.
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return adapterViewIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Called on a Page when the data set is being changed using notifyDataSetChanged.
     * If you return POSITION_NONE, the page will be recreated, otherwise you can
     * return POSITION_UNCHANGED or the new position of the page.
     * We simply return the position of the element if it is present, or POSITION_NONE otherwise.
     * This results in Views that are removed to be destroyed, views that need to be added to be
     * created, and views that remain the same to be left untouched.
     */
    @Override
    public int getItemPosition(Object object) {
        ViewGroup view = (ViewGroup) object;
        // This relies on each page's root view tag holding its page type as an Integer. A tag
        // missing from the list gives POSITION_NONE.
        int index = adapterViewIds.indexOf(view.getTag());
        return index == -1 ? POSITION_NONE : index;
    }
}
