/*
 * ListView that sizes its height to its rows. With defaultExpansion on, onMeasure measures against
 * the largest height allowed so every row counts; with it off, onDraw resets the layout height
 * whenever the item count changes.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandableListView extends ListView {

    private int old_count = 0;
    private ViewGroup.LayoutParams params;

    public boolean defaultExpansion = true;

    public ExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(defaultExpansion) {
            // Largest size a MeasureSpec can hold, so the list measures all of its rows
            int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Writes the height into the layout params directly, without setLayoutParams, so no
            // new layout is requested.
            params.height = getMeasuredHeight() + getDividerHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();

        if(!defaultExpansion && count != old_count) {
            old_count = count;

            params = getLayoutParams();

            int cellHeight = 0;
            // Assumes all rows match the first visible row's height: 4 rows of 100 px with a 2 px
            // divider give 400 + 8 = 408.
            if (old_count > 0) cellHeight = getChildAt(0).getHeight();

            params.height = cellHeight * count;
            params.height += getDividerHeight() * count;

            // setLayoutParams requests a new layout, and the count check stops this from repeating
            // on every draw.
            setLayoutParams(params);
        }

        super.onDraw(canvas);
    }

}
