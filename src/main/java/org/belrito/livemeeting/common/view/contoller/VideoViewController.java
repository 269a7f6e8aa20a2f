/*
 * Inflates the remote video page for the pager, tags it with its page id and exposes a container,
 * hidden at first, that the caller fills with video.
 */
package org.belrito.livemeeting.common.view.contoller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.adapter.ViewPagerAdapter;

public class VideoViewController extends ViewController
{
    private final RelativeLayout surface;

    public VideoViewController(final ViewGroup container, final Context context, View.OnClickListener toggleCallBarListener)
    {
        mainView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.video_layout,
                container, false);
        mainView.setTag(ViewPagerAdapter.VIDEO_VIEW_ID);
        mainView.setOnClickListener(toggleCallBarListener);

        surface = (RelativeLayout) mainView.findViewById(R.id.remoteVideoView);
        surface.setVisibility(View.INVISIBLE);

        // The size is read once here and never refreshed, because onLayoutChange below does
        // nothing.
        layoutHeight = surface.getHeight();
        layoutWidth = surface.getWidth();

        mainView.addOnLayoutChangeListener(this);
    }

    public RelativeLayout getSurface()
    {
        return surface;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom)
    {
    }
}
