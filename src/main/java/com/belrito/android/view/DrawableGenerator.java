/*
 * Produces initials-style avatar drawables. The generator turns dp values into pixels with the
 * context's display metrics and hands them to a private Drawable that paints a filled circle, an
 * optional ring and centred text into whatever bounds it is given.
 */
package com.belrito.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws avatar tiles for people without a picture.
 */
public class DrawableGenerator {

    private static final float TILE_SIZE_DP = 48;

    private final Context ctx;

    public DrawableGenerator(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * A round tile filled with color, with the text centred in textColor and a ring of
     * borderWidthDp dp in textColor around it.
     */
    public Drawable getRoundWithBorder(String text, int color, int textColor, int borderWidthDp) {
        // A null text is drawn as nothing. The intrinsic size is 48 dp in pixels, truncated to an
        // int.
        return new RoundTile(text == null ? "" : text, color, textColor, dp(borderWidthDp), (int) dp(TILE_SIZE_DP));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.getResources().getDisplayMetrics());
    }

    private static class RoundTile extends Drawable {
        private final String text;
        private final float border;
        private final int size;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint letters = new Paint(Paint.ANTI_ALIAS_FLAG);

        RoundTile(String text, int color, int textColor, float border, int size) {
            this.text = text;
            this.border = border;
            this.size = size;
            fill.setColor(color);
            ring.setColor(textColor);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(border);
            letters.setColor(textColor);
            letters.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The circle uses the shorter side, so it stays round inside non-square bounds.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            canvas.drawCircle(cx, cy, radius, fill);
            if (border > 0) {
                // A stroke straddles its path, so pulling the radius in by half the width keeps
                // the ring inside the fill. A radius of 48 and a border of 4 give a ring from 44
                // to 48.
                canvas.drawCircle(cx, cy, radius - border / 2f, ring);
            }
            letters.setTextSize(radius * 0.8f);
            // Ascent is negative and descent positive, so subtracting their mean puts the middle
            // of the glyphs on cy. An ascent of -30 and a descent of 8 give a baseline 11 below
            // the centre.
            canvas.drawText(text, cx, cy - (letters.descent() + letters.ascent()) / 2f, letters);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha is applied to all three paints so the tile fades as one.
            fill.setAlpha(alpha);
            ring.setAlpha(alpha);
            letters.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            fill.setColorFilter(filter);
            ring.setColorFilter(filter);
            letters.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners outside the circle stay clear.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
