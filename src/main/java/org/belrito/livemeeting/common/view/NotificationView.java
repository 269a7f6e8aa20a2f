package org.belrito.livemeeting.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.belrito.livemeeting.R;

/**
 * A balloon next to the meeting's control bar, its arrow aimed at the bar: below the balloon in
 * portrait, where the bar is a row, and on its right in landscape, where the bar is a column. The
 * position given to init places the arrow toward the start (0), the middle (1) or the end (2) of
 * that side, at the bar's first, middle or last buttons.
 */
public class NotificationView extends RelativeLayout {

    private static final int START = 0, CENTERED = 1, END = 2;

    private final Drawable bubble;
    private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final int arrowSize;
    private final int innerPadding;
    private int position = CENTERED;
    private boolean largeView;

    public NotificationView(Context context) {
        this(context, null);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubble = ContextCompat.getDrawable(context, R.drawable.notification_view);
        arrowPaint.setColor(ContextCompat.getColor(context, R.color.NotificationBackground));
        final float density = getResources().getDisplayMetrics().density;
        arrowSize = (int) (8 * density);
        innerPadding = (int) (8 * density);
        setWillNotDraw(false);
    }

    /**
     * The large balloon holds a whole panel, so it has no padding inside. Set before init.
     */
    public void setLargeView(boolean largeView) {
        this.largeView = largeView;
    }

    /**
     * @param position 0, 1 or 2: the arrow toward the start, in the middle or toward the end
     */
    public void init(int position) {
        this.position = position;
        applyPadding();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyPadding();
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Keeps the children off the arrow's strip. */
    private void applyPadding() {
        final int inner = largeView ? 0 : innerPadding;
        if (isLandscape()) {
            setPadding(inner, inner, inner + arrowSize, inner);
        } else {
            setPadding(inner, inner, inner, inner + arrowSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        arrow.reset();
        if (isLandscape()) {
            bubble.setBounds(0, 0, width - arrowSize, height);
            final float y = arrowOffset(height);
            arrow.moveTo(width - arrowSize, y - arrowSize);
            arrow.lineTo(width, y);
            arrow.lineTo(width - arrowSize, y + arrowSize);
        } else {
            bubble.setBounds(0, 0, width, height - arrowSize);
            final float x = arrowOffset(width);
            arrow.moveTo(x - arrowSize, height - arrowSize);
            arrow.lineTo(x, height);
            arrow.lineTo(x + arrowSize, height - arrowSize);
        }
        arrow.close();
        bubble.draw(canvas);
        canvas.drawPath(arrow, arrowPaint);
        super.onDraw(canvas);
    }

    /** Where along a side of the given length the arrow's tip goes. */
    private float arrowOffset(int length) {
        switch (position) {
            case START:
                return Math.min(3 * arrowSize, length / 2f);
            case END:
                return Math.max(length - 3 * arrowSize, length / 2f);
            default:
                return length / 2f;
        }
    }
}
