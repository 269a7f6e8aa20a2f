/*
 * Shows a shared screen on a TextureView inside a pager page and lets the user zoom and pan it
 * with touch gestures. The constructor inflates the layout, wires a tap and double-tap detector
 * and a pinch detector, then starts a background thread that waits until setSurfacePosition has
 * sized the surface and then passes the surface to MeetingsManager. The surface is sized to fit
 * the container at surfaceRatio whenever the container layout or the ratio changes. Touch handling
 * updates the shared fields mode, scale, dx and dy; handlePosition clamps the offsets, and
 * applyScaleAndTranslation writes scale and offsets onto the surface.
 */
package org.belrito.livemeeting.common.view.contoller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.adapter.ViewPagerAdapter;
import org.belrito.livemeeting.common.meeting.MeetingsManager;

public class SharingViewController extends ViewController implements ScaleGestureDetector.OnScaleGestureListener
{
    private static final String TAG = SharingViewController.class.getName();
    /**
     * Touch state: NONE when idle, DRAG while one finger pans a zoomed surface, ZOOM once a second
     * finger goes down.
     */
    private static final int MODE_NONE = 0, MODE_DRAG = 1, MODE_ZOOM = 2;
    /**
     * onScale clamps scale to this range, and at MIN_ZOOM the pan limits in handlePosition are
     * zero, so the surface cannot move.
     */
    private static final float MAX_ZOOM = 4.0f, MIN_ZOOM = 1.0f;
    private final TextureView surface;
    private final View screenSharingLayout;
    private final Context context;
    private final View.OnClickListener toggleCallBarListener;
    private int mode = MODE_NONE;
    private ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * A lastScaleFactor of 0 means there is no previous pinch step to compare direction against.
     */
    private float scale = MIN_ZOOM, lastScaleFactor = 0;
    // Where the finger first touches the screen
    private float startX = 0f, startY = 0f;
    // How much to translate the canvas
    private float dx = 0f, dy = 0f;
    /**
     * Offset reached by the last gesture; ACTION_DOWN subtracts it from the touch point so a new
     * drag continues from there instead of jumping back to the centre.
     */
    private float prevDx = 0f, prevDy = 0f;
    /**
     * True when dx sits at its negative limit, so the surface's right edge is showing; the touch
     * listener uses it to let the pager take over swipes.
     */
    private boolean isRightBorderX;

    public SharingViewController(final ViewGroup container, final Context context, View.OnClickListener toggleCallBarListener)
    {
        this.context = context;
        mainView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.screen_sharing_view,
                container, false);
        mainView.setTag(ViewPagerAdapter.SHARING_VIEW_ID);
        // Clicks on the root toggle the call bar; taps on the sharing layout reach the same
        // listener through onSingleTapConfirmed.
        mainView.setOnClickListener(toggleCallBarListener);

        // save listener instance
        this.toggleCallBarListener = toggleCallBarListener;

        screenSharingLayout = mainView.findViewById(R.id.screen_sharing);

        surface = (TextureView) mainView.findViewById(R.id.sharingView);
        surface.setVisibility(View.INVISIBLE);

        scaleDetector = new ScaleGestureDetector(context, this);
        // The plain gesture callbacks do nothing; the double-tap listener set below carries the
        // tap behaviour.
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                return false;
            }
        });

        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event)
            {
                // This fires only once the double-tap timeout passes with no second tap, so a
                // double tap does not also toggle the call bar.
                SharingViewController.this.toggleCallBarListener.onClick(mainView);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                // Double tap toggles between 1x and 2x: when zoomed, every offset and the drag
                // origin are reset so the surface returns centred; otherwise scale jumps to 2 and
                // the scale detector is recreated.
                if (scale > MIN_ZOOM)
                {
                    startX = 0f;
                    startY = 0f;
                    dx = 0f;
                    dy = 0f;
                    prevDx = 0f;
                    prevDy = 0f;
                    scale = MIN_ZOOM;
                }
                else
                {
                    scaleDetector = new ScaleGestureDetector(SharingViewController.this.context, SharingViewController.this);
                    scale = 2f;
                }
                // The new values are applied directly, without the clamping done in
                // handlePosition.
                applyScaleAndTranslation();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event)
            {
                return false;
            }
        });

        // init needs surface and screenSharingLayout assigned above; its handlePosition call
        // applies the initial scale and offsets.
        init();

        // Initial container size; onLayoutChange refreshes it and re-sizes the surface whenever
        // the bounds change.
        layoutHeight = mainView.getHeight();
        layoutWidth = mainView.getWidth();

        mainView.addOnLayoutChangeListener(this);

        // Sizes the surface and starts the thread that hands it to MeetingsManager once it is
        // ready.
        initSharing();
    }

    public void hideSurface()
    {
        surface.setVisibility(View.INVISIBLE);
    }

    private void init()
    {
        screenSharingLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // The gesture detector sees every event first, so taps and double taps are
                // detected even when the switch below returns early.
                gestureDetector.onTouchEvent(motionEvent);

                // Handle touch events here...
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK)
                {
                case MotionEvent.ACTION_DOWN:
                    // Dragging starts only when zoomed; at 1x a single finger leaves mode NONE, so
                    // no intercept request is made and swipes stay with the parent pager.
                    if (scale > MIN_ZOOM)
                    {
                        mode = MODE_DRAG;
                        // Subtracting the saved offset makes dx = x - startX resume at prevDx;
                        // e.g. prevDx 100 and a touch at x 400 give startX 300, so a move to 450
                        // yields dx 150.
                        startX = motionEvent.getX() - prevDx;
                        startY = motionEvent.getY() - prevDy;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == MODE_DRAG)
                    {
                        dx = motionEvent.getX() - startX;
                        dy = motionEvent.getY() - startY;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to zoom for the rest of the gesture, so MOVE stops
                    // updating dx and dy.
                    mode = MODE_ZOOM;
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the last finger ends a drag or zoom, keeps the offset for the next
                    // gesture and returns before the scale detector and positioning run.
                    if (mode != MODE_NONE)
                    {
                        mode = MODE_NONE;
                        prevDx = dx;
                        prevDy = dy;

                        return true;
                    }
                    break;
                default :
                    break;
                }
                scaleDetector.onTouchEvent(motionEvent);

                // While zooming the parent is always barred from intercepting; while dragging it
                // may intercept only when the right edge is showing and dx is negative, so a
                // further left swipe there can turn the pager.
                if ((mode == MODE_ZOOM))
                {
                    // if zooming use parent so scrolling is not possible
                    surface.getParent().requestDisallowInterceptTouchEvent(true);
                    handlePosition();
                }
                else if ((mode == MODE_DRAG))
                {
                    // allow parent interception to switch between pages on right/left positions
                    surface.getParent()
                            .requestDisallowInterceptTouchEvent(!isRightBorderX || !(dx < 0));
                    handlePosition();
                }
                return true;
            }
        });

        // Runs once at setup with scale 1, which clamps both offsets to zero and applies them.
        handlePosition();
    }

    /**
     * Scaling about the view centre grows each side by (size - size/scale)/2 * scale, which equals
     * size*(scale-1)/2, the largest offset that keeps that edge covered; e.g. width 1000 at scale
     * 2 allows dx from -500 to 500, and at scale 1 the limit is 0.
     */
    private void handlePosition()
    {
        // calculate maximum allowed x translation
        final float maxDx = (surface.getWidth() - (surface.getWidth() / scale)) / 2 * scale;

        // calculate maximum allowed y translation
        final float maxDy = (surface.getHeight() - (surface.getHeight() / scale)) / 2 * scale;

        // decide between current x translation and maximum allowed x translation
        dx = Math.min(Math.max(dx, -maxDx), maxDx);

        // decide between current y translation and maximum allowed y translation
        dy = Math.min(Math.max(dy, -maxDy), maxDy);

        // detect if surface right border reached by X axis
        isRightBorderX = dx == -maxDx;

        // save previous dx value for next X positioning
        prevDx = dx;

        // save previous dy value for next Y positioning
        prevDy = dy;

        applyScaleAndTranslation();
    }

    /**
     * Callers set scale, dx and dy first; this only writes them onto the surface.
     */
    private void applyScaleAndTranslation()
    {
        // apply scale factor
        surface.setScaleX(scale);
        surface.setScaleY(scale);
        // apply auto X translation
        surface.setTranslationX(dx);

        // apply auto Y translation
        surface.setTranslationY(dy);
    }

    /**
     * setSurfacePosition runs first, so isSurfaceReady may already be true; otherwise the thread
     * polls it every 200 ms, ignoring interrupts, until a layout pass sets it, then passes the
     * surface to MeetingsManager off the main thread.
     */
    private void initSharing()
    {
        setSurfacePosition();

        new Thread("SetSharing")
        {
            @Override
            public void run()
            {
                while (!isSurfaceReady)
                {
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }

                MeetingsManager.getInstance().initSharing(surface);
            }
        }.start();
    }

    /**
     * Every ratio update shows the surface, but only a changed ratio re-sizes it.
     */
    public void onRatioUpdated(final double newRatio)
    {
        surface.setVisibility(View.VISIBLE);
        if (newRatio != surfaceRatio)
        {
            surfaceRatio = newRatio;
            setSurfacePosition();
        }
    }

    private void setSurfacePosition()
    {
        int currentHeight = layoutHeight;
        int currentWidth = layoutWidth;

        // Both sizes start at -1 in ViewController, meaning no size is known yet; then nothing is
        // changed and isSurfaceReady keeps its value.
        if ((currentHeight != -1 && currentWidth != -1))
        {
            FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
                    surface.getLayoutParams());

            // The surface fills whichever dimension limits it at surfaceRatio (width over height):
            // a 1000x600 layout with ratio 1.5 needs width 900, which fits, giving 900x600; ratio
            // 2 needs 1200, so it becomes 1000x500.
            boolean widthLimited = (int) (currentHeight * surfaceRatio) > currentWidth;

            if (widthLimited)
            {
                surfaceParams.width = currentWidth;
                surfaceParams.height = (int) (currentWidth / surfaceRatio);
            }
            else
            {
                surfaceParams.width = (int) (currentHeight * surfaceRatio);
                surfaceParams.height = currentHeight;
            }

            surfaceParams.gravity = Gravity.CENTER;
            surface.setLayoutParams(surfaceParams);

            screenSharingLayout.requestLayout();

            // Releases the SetSharing thread waiting in initSharing.
            isSurfaceReady = true;
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom)
    {
        // Only a real change of bounds re-measures the container and re-sizes the surface.
        if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft)
        {
            layoutHeight = view.getHeight();
            layoutWidth = view.getWidth();
            setSurfacePosition();
        }
    }

    /**
     * Each pinch step multiplies scale by the detector's factor. A step whose direction (factor
     * above or below 1) differs from the previous one is dropped and clears lastScaleFactor, so
     * the next step is applied; e.g. 1.05 then 0.98 skips the 0.98. Results are clamped, so 3.9 *
     * 1.1 = 4.29 becomes 4.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        float scaleFactor = detector.getScaleFactor();

        // prevent of zooming in/out at the same time
        if ((lastScaleFactor != 0) && (Math.signum(scaleFactor - 1) != Math.signum(lastScaleFactor - 1)))
        {
            lastScaleFactor = 0;
        }
        else
        {
            // apply scale factor
            scale *= scaleFactor;

            // put minimum and maximum limits
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));

            lastScaleFactor = scaleFactor;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Returning true lets the detector keep sending onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }
}
