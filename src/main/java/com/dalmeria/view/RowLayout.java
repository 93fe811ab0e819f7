/*
 * Measures and places children in wrapping rows inside the padding. onMeasure and onLayout walk
 * the children in the same order with the same wrap rule, so the height reported by measuring fits
 * the rows laid out later. GONE children take no space and add no spacing.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 * Children are kept SPACING_DP apart both ways; a MATCH_PARENT child takes a whole row.
 */
public class RowLayout extends ViewGroup {

    private static final int SPACING_DP = 4;

    private final int spacing;

    public RowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast truncates: at density 2.625, 4 dp gives 10.5 and becomes 10 px.
        spacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit a row never wraps; otherwise the limit is the width inside the
        // padding.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int x = 0, y = 0, rowHeight = 0, widest = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            measureChild(child, widthMeasureSpec, childHeightSpec);

            // The x > 0 test keeps a child wider than the limit on a row of its own instead of
            // leaving an empty row before it. Example, limit 100 and spacing 10, widths 60, 30,
            // 40: x is 70 after the first, 70 + 30 = 100 still fits and x becomes 110, then 110 +
            // 40 > 100 wraps the third.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }

            // Taken before x adds spacing, so trailing spacing never widens the measured size.
            widest = Math.max(widest, x + child.getMeasuredWidth());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }

        // Height is the last row's top plus its tallest child; resolveSize then applies the
        // parent's EXACTLY or AT_MOST constraint.
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The wrap limit here comes from the bounds actually assigned, which can differ from the
        // limit used while measuring.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();

        int x = 0, y = 0, rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            // Same wrap rule as onMeasure, so the row breaks match the measured height.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }

            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());

            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
