/*
 * Builds ObjectAnimators that move, fade or scale a view through its translationY, alpha, scaleX
 * and scaleY properties. The getters return unstarted animators, so the caller starts, chains or
 * adjusts them. playOutAndEnterViewsAnimator starts its own animation: it shrinks one view away
 * while growing another. It reports back through EndAnimationCallback once both animations have
 * finished.
 */
package com.dalmeria.inevent.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class AnimationUtil {

    /**
     * Rises 100 px into place while fading from clear to opaque over 400 ms. The accelerating
     * curve makes it finish fast.
     */
    public static ObjectAnimator getBotomInAnimator(View view) {
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("translationY", 100, 0),
                PropertyValuesHolder.ofFloat("alpha", 0, 1));
        oa.setDuration(400);
        oa.setInterpolator(new AccelerateInterpolator());
        return oa;
    }

    /**
     * Mirror of the bottom-in animator: it drops 100 px and fades out, decelerating so that it
     * starts fast.
     */
    public static ObjectAnimator getBotomOutAnimator(View view) {
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("translationY", 0, 100),
                PropertyValuesHolder.ofFloat("alpha", 1, 0));
        oa.setDuration(400);
        oa.setInterpolator(new DecelerateInterpolator());
        return oa;
    }

    /**
     * The start offset is the view's height at the moment of the call. Before layout that height
     * is 0, so the view does not move at all.
     */
    public static ObjectAnimator getSlideInAnimator(View view) {
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("translationY", view.getHeight(), 0));
        oa.setDuration(400);
        oa.setInterpolator(new AccelerateInterpolator());
        return oa;
    }

    /**
     * Same slide as above, but from an offset the caller gives, down to 0.
     */
    public static ObjectAnimator getSlideInAnimator(View view, float from) {
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("translationY", from, 0));
        oa.setDuration(400);
        oa.setInterpolator(new AccelerateInterpolator());
        return oa;
    }

    /**
     * Takes a free translationY range, so despite the name it can slide either way; from 0 to 200
     * moves the view down.
     */
    public static ObjectAnimator getSlideInAnimator(View view, float from, float to) {
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("translationY", from, to));
        oa.setDuration(400);
        oa.setInterpolator(new AccelerateInterpolator());
        return oa;
    }

    /**
     * Reverse of the one-argument slide-in, with the same catch: a zero height gives no movement.
     */
    public static ObjectAnimator getSlideOutAnimator(View view) {
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("translationY", 0, view.getHeight()));
        oa.setDuration(400);
        oa.setInterpolator(new DecelerateInterpolator());
        return oa;
    }

    /**
     * Shrinks to nothing while fading out over 400 ms. The view keeps scale 0 and alpha 0
     * afterwards unless the caller restores them.
     */
    public static ObjectAnimator getScaleOutAnimator(View view) {
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f),
                PropertyValuesHolder.ofFloat("alpha", 1, 0)
        );
        oa.setDuration(400);
        oa.setInterpolator(new AccelerateInterpolator());
        return oa;
    }

    /**
     * Grow-and-fade-in counterpart of the scale-out, at half its duration.
     */
    public static ObjectAnimator getScaleInAnimator(View view) {
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f),
                PropertyValuesHolder.ofFloat("alpha", 0, 1)
        );
        oa.setDuration(200);
        oa.setInterpolator(new AccelerateInterpolator());
        return oa;
    }

    /**
     * Both animators run together for 400 ms under the set's accelerating interpolator. enterView
     * is only made VISIBLE at the end, so a hidden enterView stays hidden while it grows; make it
     * visible first to see the effect. endAnimationCallback must be non-null, because it is called
     * when the set ends.
     */
    public static void playOutAndEnterViewsAnimator(final View outView, final View enterView, final EndAnimationCallback endAnimationCallback) {
        ObjectAnimator oaOut = ObjectAnimator.ofPropertyValuesHolder(outView,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f),
                PropertyValuesHolder.ofFloat("alpha", 1, 0)
        );
        oaOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Alpha and scale are reset to 1 after hiding, so the view is opaque and full size
                // when it is shown again later.
                outView.setVisibility(View.GONE);
                outView.setAlpha(1);
                outView.setScaleX(1);
                outView.setScaleY(1);
            }
        });
        oaOut.setDuration(400);

        ObjectAnimator oaEnter = ObjectAnimator.ofPropertyValuesHolder(enterView,
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f),
                PropertyValuesHolder.ofFloat("alpha", 0, 1)
        );
        oaEnter.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                enterView.setVisibility(View.VISIBLE);
                enterView.setAlpha(1);
            }
        });
        oaEnter.setDuration(400);

        AnimatorSet as = new AnimatorSet();
        as.setInterpolator(new AccelerateInterpolator());
        as.playTogether(oaOut, oaEnter);
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                endAnimationCallback.execute();
            }
        });
        as.start();
    }

    /**
     * Called once, after both halves of playOutAndEnterViewsAnimator have ended.
     */
    public interface EndAnimationCallback {
        void execute();
    }
}
