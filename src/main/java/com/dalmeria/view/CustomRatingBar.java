/*
 * Star rating control: init adds mMaxStars ImageViews to this LinearLayout, and refreshStars sets
 * each to the on or off image from mCurrentScore. All touches are intercepted here; press and drag
 * turn the x position into a score with getScoreForPosition, scale up the star under that score
 * and report each change to the IRatingBarCallbacks listener. Attributes must be read before init,
 * because init sizes the star array and styles each star from those fields.
 */
package com.dalmeria.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ventbundle.ventbundle.R;

/*
    Extended LinearLayout View class providing a star rating control that can be
    selected by touching or dragging across the stars.
 */
public class CustomRatingBar extends LinearLayout {

    /**
     * Attributes first, so init sees the XML star count, padding and off image.
     */
    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeAttributes(attrs, context);
        init();
    }

    /**
     * Without attributes every field keeps its default, giving five stars.
     */
    public CustomRatingBar(Context context) {
        super(context);
        init();
    }

    public CustomRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeAttributes(attrs, context);
        init();
    }

    //The maximum number of stars (rating elements) that will be displayed. 5 by default
    private int mMaxStars = 5;

    //The initial rating to display. 2.5 by default
    private float mCurrentScore = 2.5f;

    //Resource to use for the active state
    private int mStarOnResource = R.drawable.ic_star_black_48dp;

    //Resource to use for an inactive state
    private int mStarOffResource = R.drawable.ic_star_outline_black_48dp;

    //Space between each star. 0 by default
    private float mStarPadding;

    //If true, the control will function as just a basic rating control
    private boolean mOnlyForDisplay;

    //If true, scores are rounded to half stars instead of whole stars
    private boolean mHalfStars = true;

    // Vars
    private double mLastX;
    /**
     * Index of the star currently scaled up, or -1 after release or when the score is 0.
     */
    private int mLastStarId;
    /**
     * Length equals mMaxStars at the time init runs.
     */
    private ImageView[] mStarsViews;

    //Getters and Setters
    public float getScore() {
        return mCurrentScore;
    }

    /**
     * With half stars, 3.3 becomes round(6.6) / 2 = 3.5; without, the first step keeps 3.3 and the
     * next rounds it to 3. The listener is not called here.
     */
    public void setScore(float score) {
        //Rounding to nearest 0.5;
        score = isHalfStars() ? (float)Math.round(score * 2.0f) / 2.0f : score;

        if(!isHalfStars()) {
            score = Math.round(score);
        }

        mCurrentScore = score;

        refreshStars();
    }

    /**
     * Passing false makes onTouchEvent consume touches without changing the score.
     */
    public void setScrollToSelect(boolean scrollToSelect) {
        mOnlyForDisplay = !scrollToSelect;
    }

    /**
     * getIndexCount covers only attributes present in the XML, so each loop step sets one field
     * and absent attributes leave their field defaults in place.
     */
    private void initializeAttributes(AttributeSet attrs, Context context) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                com.dalmeria.inevent.R.styleable.CustomRatingBar);

        final int N = a.getIndexCount();

        for(int i = 0; i < N; i++) {
            int attr = a.getIndex(i);

            if(attr == 1) {
                mMaxStars = a.getInt(attr, 5);
            } else if(attr == 7) {
                mCurrentScore = a.getFloat(attr, 2.5f);
            } else if(attr == 5) {
                mStarOnResource = a.getResourceId(attr, android.R.drawable.star_on);
            } else if(attr == 4) {
                mStarOffResource = a.getResourceId(attr, android.R.drawable.star_off);
            } else if(attr == 6) {
                mStarPadding = a.getDimension(attr, 0);
            } else if(attr == 2) {
                mOnlyForDisplay = a.getBoolean(attr, false);
            } else if(attr == 0) {
                mHalfStars = a.getBoolean(attr, true);
            }
        }

        // Returns the array for reuse; it must not be read after this.
        a.recycle();
    }

    void init() {
        mStarsViews = new ImageView[mMaxStars];

        for(int i = 0; i < mMaxStars; i++) {
            ImageView image = createStar();
            addView(image);

            mStarsViews[i] = image;
        }

        refreshStars();
    }

    private float getScoreForPosition(float x) {
        if(isHalfStars()) {
            // This reduces to round(x * 2 * mMaxStars / width) / 2. With width 300 and 5 stars, x
            // = 130 gives round(4.33) / 2 = 2.0. Positions outside the view are limited to 0
            // through mMaxStars.
            return Math.max(0f, Math.min((float) mMaxStars, (float)Math.round((((x / (getWidth() / (mMaxStars * 3.0f))) / 3.0f) * 2.0f)) / 2.0f));
        } else {
            // Whole stars: width 300 and 5 stars give 60 px per star, so x = 130 gives round(2.17)
            // = 2. With those numbers x below -30 rounds to -1 and returns 1, x from -30 to 29
            // gives 0, and scores above mMaxStars are cut to it.
            float score = (float)Math.round((x / ((float)getWidth() / (float) mMaxStars)));

            return score < 0 ? 1 : Math.min(score, (float) mMaxStars);
        }
    }

    private int getImageForScore(float score) {
        // Converts a score to the index of the star to animate: 2.5 rounds to 3 and gives index 2,
        // and 0 gives -1, which getImageView turns into null.
        return score > 0 ? Math.round(score) - 1 : -1;
    }

    private void refreshStars() {
        if(mCurrentScore != 0 && mCurrentScore % 0.5 == 0) {
            if(isHalfStars()) {

            } else {

            }
        }

        // Star i is on only when i <= score, so 2.5 lights stars 1 and 2 and a half score shows no
        // half star.
        for(int i = 1; i <= mMaxStars; i++) {
            if(i <= mCurrentScore) {
                mStarsViews[i - 1].setImageResource(mStarOnResource);
            } else {
                mStarsViews[i - 1].setImageResource(mStarOffResource);
            }
        }
    }

    private ImageView createStar() {
        ImageView result = new ImageView(getContext());

        // Each star asks for 150 x 150 px with weight 1, so spare width is shared equally among
        // the stars.
        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(150, 150);
        param.weight = 1.0f;

        result.setPadding((int) mStarPadding, 0, (int) mStarPadding, 0);
        result.setAdjustViewBounds(true);
        result.setScaleType(ImageView.ScaleType.FIT_CENTER);
        result.setLayoutParams(param);

        // The colour filter tints on and off images alike with the action bar colour.
        result.setColorFilter(getResources().getColor(R.color.actionBarBackground));

        result.setImageResource(mStarOffResource);

        return result;
    }

    /**
     * Out-of-range positions such as -1 return null, which the animate methods skip.
     */
    private ImageView getImageView(int pos) {
        try {
            return mStarsViews[pos];
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        // Returning true keeps every touch away from the star ImageViews and sends it to
        // onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mOnlyForDisplay) {
            // Still returns true, so a display-only bar consumes touches and its parent does not
            // handle them.
            return true;
        }

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                // Old score kept so the stars are redrawn and the listener called only if the
                // press changed the score.
                float score = mCurrentScore;
                mCurrentScore = getScoreForPosition(event.getX());

                animateStarPressed(getImageView(getImageForScore(mCurrentScore)));
                mLastStarId = getImageForScore(mCurrentScore);

                if(score != mCurrentScore) {
                    refreshStars();

                    if(onScoreChanged != null) {
                        onScoreChanged.scoreChanged(mCurrentScore);
                    }
                }

            break;

            case MotionEvent.ACTION_MOVE:
                // Once the finger is more than 50 px sideways from the press point, ancestors are
                // asked not to intercept, so a scrolling parent does not take over the drag.
                if(Math.abs(event.getX() - mLastX) > 50) {
                    requestDisallowInterceptTouchEvent(true);
                }

                // The left side is read before the assignment, so this compares the old score with
                // the new one and leaves the new one stored.
                if(mCurrentScore != (mCurrentScore = getScoreForPosition(event.getX()))) {
                    animateStarRelease(getImageView(mLastStarId));
                    animateStarPressed(getImageView(getImageForScore(mCurrentScore)));

                    mLastStarId = getImageForScore(mCurrentScore);

                    refreshStars();

                    if(onScoreChanged != null) {
                        onScoreChanged.scoreChanged(mCurrentScore);
                    }
                }
            break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Shrinks the star enlarged by the last press or move; -1 then marks none as
                // enlarged.
                animateStarRelease(getImageView(mLastStarId));

                mLastStarId = -1;
            break;

            default:
                break;
        }

        return true;
    }

    private void animateStarPressed(final ImageView image) {
        if(image != null) {
            ViewCompat.animate(image)
                    .scaleX(1.2f)
                    .scaleY(1.2f)
                    .setDuration(100)
                    .start();
        }
    }

    private void animateStarRelease(ImageView image) {
        if(image != null) {
            ViewCompat.animate(image)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(100)
                    .start();
        }
    }

    public interface IRatingBarCallbacks {
        public void scoreChanged(float score);
    }

    public boolean isHalfStars() {
        return mHalfStars;
    }

    /**
     * Does not re-round or redraw the current score; it affects only later setScore calls and
     * touches.
     */
    public void setHalfStars(boolean halfStars) {
        this.mHalfStars = halfStars;
    }

    /**
     * Called only from touch handling, never from setScore.
     */
    private IRatingBarCallbacks onScoreChanged;

    public IRatingBarCallbacks getOnScoreChanged() {
        return onScoreChanged;
    }

    public void setOnScoreChanged(IRatingBarCallbacks onScoreChanged) {
        this.onScoreChanged = onScoreChanged;
    }

}
