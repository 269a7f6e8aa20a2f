/*
 * Base for pager page controllers: holds the root view, the surface width-to-height ratio and the
 * container size, where -1 means not yet measured.
 */
package org.belrito.livemeeting.common.view.contoller;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewController implements View.OnLayoutChangeListener
{
    protected static final double DEFAULT_RATIO = 1.2222222;
    protected ViewGroup mainView;
    protected double surfaceRatio = DEFAULT_RATIO;
    protected int layoutHeight = -1;
    protected int layoutWidth = -1;
    /**
     * Volatile so a background thread polling it sees writes made on the UI thread.
     */
    protected volatile boolean isSurfaceReady;


    public ViewGroup getMainView()
    {
        return mainView;
    }
}
