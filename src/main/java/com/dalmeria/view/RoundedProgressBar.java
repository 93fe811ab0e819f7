/*
 * A horizontal progress bar drawn as a pill: a rounded background, with a fill whose width is the
 * padded width times a percent between 0 and 1. The fill has three shapes: a full pill, a pill
 * with a rounded right end (the default), or a flat shape with a rounded left cap, a straight
 * middle and a half-circle cap that appears only in the last radius of the track. Animated changes
 * go through a lazily created SmoothHandler that holds this view by weak reference. Direct calls
 * to setPercent also report the clamped value to that handler when it exists.
 */
package com.dalmeria.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalmeria.inevent.R;

import java.lang.ref.WeakReference;

public class RoundedProgressBar extends View implements ISmoothTarget {

    private SmoothHandler smoothHandler;

    /**
     * setPercent clamps this to 0..1, but the value read from XML in init is stored without
     * clamping.
     */
    private float percent;

    private int fillColor;
    private int backgroundColor;
    private boolean isFlat;

    private Paint backgroundPaint;
    private Paint fillPaint;

    private final RectF rectF = new RectF();

    public RoundedProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public RoundedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundedProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public RoundedProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Without attributes, both colors and the percent stay 0. A color of 0 makes onDraw skip
        // that layer entirely.
        if ((context != null) && (attrs != null)) {
            TypedArray a = null;

            try {
                a = context.obtainStyledAttributes(attrs,R.styleable.RoundedProgressBar);

                percent = a.getFloat(3, 0);

                fillColor = a.getColor(1, 0);
                backgroundColor = a.getColor(0, 0);

                isFlat = a.getBoolean(2, false);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
    }

    public void setFillColor(final int fillColor) {
        if (this.fillColor != fillColor) {
            this.fillColor = fillColor;
            fillPaint.setColor(fillColor);
            this.invalidate();
        }
    }

    @Override
    public void setBackgroundColor(final int backgroundColor) {
        if (this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            backgroundPaint.setColor(backgroundColor);
            this.invalidate();
        }
    }

    public int getFillColor() {
        return this.fillColor;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    @Override
    public float getPercent() {
        return this.percent;
    }

    @Override
    public void setPercent(float percent) {
        // For example, 1.3 becomes 1 and -0.2 becomes 0. The handler is told before the equality
        // check, so it receives the value even when nothing changes.
        final float newVal = Math.max(0, Math.min(1, percent));
        if (smoothHandler != null) smoothHandler.commitPercent(newVal);
        if (this.percent != newVal) {
            this.percent = newVal;
            this.invalidate();
        }
    }

    @Override
    public void setSmoothPercent(float newPercent) {
        // The weak reference keeps the handler from holding the view strongly.
        if (smoothHandler == null) smoothHandler = new SmoothHandler(new WeakReference<ISmoothTarget>(this));
        smoothHandler.loopSmooth(newPercent);
    }

    public void setFlat(final boolean flat) {
        if (this.isFlat != flat) {
            this.isFlat = flat;
            this.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float percent = this.percent;

        // This save is paired with the restore in finally, so the translation and any clips are
        // undone even when the flat branch returns early.
        canvas.save();
        canvas.translate(this.getPaddingLeft(), this.getPaddingTop());

        // For example, a 200x20 view with no padding gives a radius of 10, and a percent of 0.5
        // gives fillWidth 100.
        final int usefulHeight = this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom();
        final float usefulWidth = this.getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight();

        final float fillWidth = usefulWidth * percent;
        final float radius = usefulHeight / 2f;

        rectF.left = 0;
        rectF.top = 0;
        rectF.right = usefulWidth;
        rectF.bottom = usefulHeight;



        if (backgroundColor != 0) canvas.drawRoundRect(rectF, radius, radius, backgroundPaint);

        try {
            if (fillColor != 0 && fillWidth > 0) {
                // Exact equality only holds when percent is 1, and that case draws the whole pill.
                if (fillWidth == usefulWidth) {
                    rectF.right = fillWidth;
                    canvas.drawRoundRect(rectF, radius, radius, fillPaint);
                } else if (!isFlat) {
                    // A short fill, such as fillWidth 15 with radius 10, draws a 20-wide rounded
                    // rect clipped at 15, so only part of the left cap shows.
                    if (fillWidth <= radius*2)  {
                        rectF.right = fillWidth;
                        canvas.clipRect(rectF);
                        rectF.right = radius*2;
                        canvas.drawRoundRect(rectF, radius, radius, fillPaint);
                    } else {
                        // A longer fill is a pill ending at fillWidth, so its right end is
                        // rounded.
                        rectF.right = fillWidth;
                        canvas.drawRoundRect(rectF, radius, radius, fillPaint);
                    }
                } else {
                    // This inner save lets the left-cap clip be undone before the middle is drawn.
                    canvas.save();

                    // Clipping to at most radius and drawing a 2r-wide rounded rect leaves only
                    // the left half-circle, or a slice of it.
                    rectF.right = fillWidth > radius ? radius : fillWidth;
                    canvas.clipRect(rectF);
                    rectF.right = radius*2;
                    canvas.drawRoundRect(rectF, radius, radius, fillPaint);

                    canvas.restore();

                    if (fillWidth <= radius) return;

                    // The right cap occupies the last radius of the track. With width 200 and
                    // radius 10 it starts at 190, so fillWidth 100 draws the middle from 10 to 100
                    // and returns.
                    final float endRectStart = usefulWidth - radius;
                    final float midRectWidth = (fillWidth > endRectStart ? endRectStart : fillWidth);

                    rectF.left = radius;
                    rectF.right = midRectWidth;
                    canvas.drawRect(rectF, fillPaint);

                    if (fillWidth <= endRectStart) return;

                    // For fillWidth 195, the rect covers 180..195 for the clip and is then widened
                    // to 180..200. The arc from -90 to +90 is the right half of the circle
                    // centered at 190, cut off at 195.
                    rectF.left = endRectStart - radius;
                    rectF.right = fillWidth;

                    canvas.clipRect(rectF);

                    rectF.right = usefulWidth;

                    canvas.drawArc(rectF, -90, 180, true, fillPaint);
                }
            }
        } finally {
            // This clip is not inside the inner save and is removed by the outer restore.
            canvas.restore();
        }
    }
}
