/*
 * Draws one dot per page of a ViewPager's adapter, centred in the view, the current item's dot in
 * one colour and the others in another. setViewPager hooks a page-change listener to the pager
 * and, through observe, a data-set observer to its adapter, and an adapter-change listener re-runs
 * observe whenever the pager gets a new adapter. These hooks only invalidate, so onDraw reads the
 * page count and current item afresh on each draw. Until setViewPager is called the adapter is
 * null, so nothing is drawn.
 */
package org.belrito.livemeeting.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import org.belrito.livemeeting.R;

/**
 * A row of dots under a ViewPager, one per page, the current page's filled. It follows page
 * changes and changes of the page count by itself; with a single page it shows nothing.
 */
public class CirclePageIndicator extends View {

    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private PagerAdapter adapter;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };
    private final DataSetObserver pagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels turned into real pixels, so the dots keep their size
        // across screen densities.
        radius = 4 * getResources().getDisplayMetrics().density;
        currentPaint.setColor(ContextCompat.getColor(context, R.color.PrimaryButton));
        pagePaint.setColor(ContextCompat.getColor(context, R.color.PrimarySeparator));
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Detaches from the previous pager so that its page changes stop redrawing this view.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageListener);
        observe(viewPager.getAdapter());
        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                observe(newAdapter);
            }
        });
        invalidate();
    }

    private void observe(PagerAdapter newAdapter) {
        // Unregisters from the old adapter before registering on the new one, so changes to the
        // old adapter stop redrawing this view.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(pagesObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(pagesObserver);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = adapter == null ? 0 : adapter.getCount();
        // With zero or one page there is nothing to choose between, so no dots are drawn.
        if (count < 2) {
            return;
        }
        final float spacing = 3 * radius;
        // Centres the row: for a width of 100 px, radius 4 and 3 pages, spacing is 12 and x starts
        // at (100 - 24) / 2 = 38, giving dots at 38, 50 and 62 around the middle, 50.
        float x = (getWidth() - (count - 1) * spacing) / 2;
        final float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Reads the pager's current item on each draw rather than storing it, which is why the
            // page listener only needs to invalidate.
            canvas.drawCircle(x, y, radius, i == viewPager.getCurrentItem() ? currentPaint : pagePaint);
            x += spacing;
        }
    }
}
