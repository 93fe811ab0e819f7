/*
 * Builds one tab per pager page in setViewPager and keeps them in step with the pager through a
 * single page change listener. Scrolling moves the indicator that TabStrip draws and scrolls the
 * strip to follow it; selecting a page marks its tab selected. The tab type, custom inflater and
 * fitting flag are read only while building tabs, so set them before setViewPager; indicator
 * colours can change at any time.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling strip of tabs over a ViewPager, one tab per page, with a coloured line under the
 * selected one that follows the swipe. Tapping a tab turns the pager to its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public enum TabType {
        /** Each tab shows its page title. */
        TEXT,
        /** Each tab is the view the CustomTabViewInflater gives for its position. */
        CUSTOM
    }

    /**
     * Used only with TabType.CUSTOM: inflate makes each tab, and newTabSelected receives all tab
     * views after every selection, including once during setViewPager.
     */
    public interface CustomTabViewInflater {
        View inflate(int position);

        void newTabSelected(List<View> customTabViews, int position);
    }

    private static final int INDICATOR_HEIGHT_DP = 3;

    private final TabStrip tabStrip;
    /**
     * Kept in the same order as tabStrip's children, so index i is the tab for page i.
     */
    private final List<View> tabViews = new ArrayList<>();

    private TabType tabType = TabType.TEXT;
    private CustomTabViewInflater customTabViewInflater;
    private boolean fittingChildren;

    private ViewPager viewPager;
    /**
     * One instance, so setViewPager can remove it from a previous pager before adding it to the
     * new one.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the pair on screen and positionOffset runs from 0 to 1
            // towards the next page.
            tabStrip.moveIndicator(position, positionOffset);

            View tab = tabStrip.getChildAt(position);
            if (tab != null) {
                // Follows the moving indicator's left edge: a tab at left 200, width 120, halfway
                // through a swipe gives 200 + 0.5 × 120 = 260.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the new page's tab ends up selected, so selected-state drawables and text
            // colours follow the pager.
            for (int i = 0; i < tabViews.size(); i++) {
                tabViews.get(i).setSelected(i == position);
            }
            if (tabType == TabType.CUSTOM && customTabViewInflater != null) {
                customTabViewInflater.newTabSelected(tabViews, position);
            }
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The line under the selected tab takes these colours in turn, one per position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // TabStrip is nested here, so its private field can be set directly; invalidate redraws
        // the line in the new colours.
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    /**
     * When true, the tabs share the strip's width evenly instead of keeping their own widths.
     */
    public void setFittingChildren(boolean fittingChildren) {
        this.fittingChildren = fittingChildren;
        // Fill viewport stretches the strip to the scroll view's width, which gives weighted tabs
        // room to share.
        setFillViewport(fittingChildren);
    }

    public void setTabType(TabType tabType) {
        this.tabType = tabType;
    }

    public void setCustomTabViewInflater(CustomTabViewInflater customTabViewInflater) {
        this.customTabViewInflater = customTabViewInflater;
    }

    /**
     * Rebuilds the tabs from the pager's adapter, so call it again after the adapter changes.
     */
    public void setViewPager(ViewPager viewPager, Context context) {
        // Stops the previous pager from moving this strip once it is replaced.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageChangeListener);

        tabStrip.removeAllViews();
        tabViews.clear();

        PagerAdapter adapter = viewPager.getAdapter();
        // The pager must already have its adapter, since its page count and titles are read here.
        for (int i = 0; i < adapter.getCount(); i++) {
            // CUSTOM needs customTabViewInflater set first; TEXT tabs use the adapter's page
            // titles.
            View tab = tabType == TabType.CUSTOM ? customTabViewInflater.inflate(i) : createTextTab(context, adapter.getPageTitle(i));

            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });

            // Width 0 with weight 1 splits the strip evenly; otherwise each tab keeps its own
            // width and the strip scrolls.
            LinearLayout.LayoutParams params = fittingChildren
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, params);
            tabViews.add(tab);
        }

        // No page change event fires for the page already showing, so the indicator and selection
        // are set for it by hand.
        tabStrip.moveIndicator(viewPager.getCurrentItem(), 0);
        pageChangeListener.onPageSelected(viewPager.getCurrentItem());
    }

    private TextView createTextTab(Context context, CharSequence title) {
        TextView textView = new TextView(context);
        // 16 dp left and right and 8 dp top and bottom, converted to pixels.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setGravity(Gravity.CENTER);
        textView.setText(title);
        return textView;
    }

    private static class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        private final int indicatorHeight;

        /**
         * The default single colour 0 is fully transparent; the array must never be empty, as
         * onDraw takes position modulo its length.
         */
        private int[] colors = new int[]{0};
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; the indicator needs it to run.
            setWillNotDraw(false);
            indicatorHeight = (int) (INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density);
        }

        void moveIndicator(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(position);
            // Nothing is drawn before any tabs exist.
            if (tab == null) return;

            // Between two pages the line stretches from the current tab towards the next one.
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            if (offset > 0 && next != null) {
                // Example: the tab spans 0 to 100 and the next 100 to 250; at offset 0.4 the line
                // spans 40 to 160.
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }

            // Colours repeat by position: with two colours, tab 2 uses the first again.
            paint.setColor(colors[position % colors.length]);
            // The line sits along the strip's bottom edge, indicatorHeight pixels tall.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
        }
    }
}
