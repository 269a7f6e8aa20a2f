package org.belrito.livemeeting.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.belrito.livemeeting.R;

/**
 * One button of the meeting's control bar: its icon on a segment of the bar. The segment's colour
 * tells the button's state: selected (muted, or video being sent) and disabled differ from the
 * rest.
 */
public class ConferenceControlButton extends AppCompatImageView {

    /** The segment's place in the bar: middle, first and last of a row, first and last of a column. */
    private static final int MIDDLE = 0, ROW_FIRST = 1, ROW_LAST = 2, COLUMN_FIRST = 3, COLUMN_LAST = 4;

    public ConferenceControlButton(Context context) {
        this(context, null);
    }

    public ConferenceControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.CENTER);
        setBackgroundPosition(MIDDLE);
    }

    /**
     * Rounds the segment's outer corners for its place in the bar: 0 middle, 1 first and 2 last
     * of a row, 3 first and 4 last of a column.
     */
    public void setBackgroundPosition(int position) {
        final float r = getResources().getDimension(R.dimen.viewListItemHeight) / 2;
        final float[] corners; // top-left, top-right, bottom-right, bottom-left, each x and y
        switch (position) {
            case ROW_FIRST:
                corners = new float[] {r, r, 0, 0, 0, 0, r, r};
                break;
            case ROW_LAST:
                corners = new float[] {0, 0, r, r, r, r, 0, 0};
                break;
            case COLUMN_FIRST:
                corners = new float[] {r, r, r, r, 0, 0, 0, 0};
                break;
            case COLUMN_LAST:
                corners = new float[] {0, 0, 0, 0, r, r, r, r};
                break;
            default:
                corners = new float[8];
                break;
        }
        final GradientDrawable segment = new GradientDrawable();
        segment.setCornerRadii(corners);
        segment.setColor(new ColorStateList(
                new int[][] {{-android.R.attr.state_enabled}, {android.R.attr.state_selected}, {}},
                new int[] {ContextCompat.getColor(getContext(), R.color.PrimarySeparator),
                        ContextCompat.getColor(getContext(), R.color.PrimaryButton),
                        ContextCompat.getColor(getContext(), R.color.PrimaryBackground_90_percent)}));
        setBackground(segment);
    }
}
