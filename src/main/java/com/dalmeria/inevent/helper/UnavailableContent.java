/*
 * Shows and hides two notice views, one for missing content and one for missing network, by
 * animating their layout height. The constructor hides both at once. show expands the requested
 * view, and dismiss collapses whichever view lastType records. A no-network notice sets lock,
 * which turns show and dismiss into no-ops until a handler callback clears it four seconds later
 * and dismisses that notice. The static collapse and expand helpers work out animation time from
 * the view's height.
 */
package com.dalmeria.inevent.helper;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class UnavailableContent {
    public void setNoContentMessage(String message){
    }
    public enum Type {
        NO_CONTENT, NO_NETWORK, NONE
    }
    /**
     * Type most recently passed to show; dismiss uses it to pick which view to collapse, and NONE
     * makes dismiss do nothing.
     */
    private Type lastType = Type.NONE;
    private View noContentView = null;
    private View noNetworkView = null;
    /**
     * A no-argument Handler binds to the constructing thread's looper, so the delayed unlock runs
     * on that thread.
     */
    private Handler handler = new Handler();
    private boolean lock = false;
    public UnavailableContent (View viewNC, View viewNN){
        this.noContentView = viewNC;
        this.noNetworkView = viewNN;
        // A duration of -1 hides each view instantly with height 0 and GONE, without animating.
        collapse(viewNC, -1);
        collapse(viewNN, -1);
    }
    public void dismiss(){
        if(lock)return;
        switch (lastType){
            case NO_CONTENT : collapse(noContentView, 0); break;
            case NO_NETWORK : collapse(noNetworkView, 0); break;
        }
    }
    public void show(Type type){
        if(lock)return;
        switch (type){
            case NO_CONTENT : expand(noContentView, 0); break;
            // Hides a shown no-content notice first, so the two notices are not expanded together.
            case NO_NETWORK : if(lastType == Type.NO_CONTENT) collapse(noContentView, 0);
                expand(noNetworkView, 0);
                // Keep the no-network notice up for a while, then hide it
                lock = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lock = false;
                        dismiss();
                    }
                }, 4000);
                break;
        }
        // Set even for NONE, which changes nothing on screen but makes the next dismiss a no-op.
        // For NO_NETWORK it is set before the delayed dismiss runs, so that dismiss collapses the
        // no-network view.
        lastType = type;
    }
    public static void collapse(final View v, final int duration) {
        if(v == null)return;

        // Only -1 is checked; any other duration, including the 0 passed by dismiss, animates for
        // a time derived from height.
        if (duration == -1) {
            v.getLayoutParams().height = 0;
            v.requestLayout();
            v.setVisibility(View.GONE);
            return;
        }

        // The current measured height is both the start of the shrink and the basis of the
        // duration at 5 ms per dp, so 300 px at density 2.0 is 150 dp and 750 ms.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height shrinks linearly, e.g. 200 px at interpolatedTime 0.25 gives 200 - 50 =
                // 150 px; the final frame sets GONE instead of resizing.
                if(interpolatedTime == 1){v.setVisibility(View.GONE);
                }else{v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime); v.requestLayout();}
            }
            @Override
            public boolean willChangeBounds(){ return true; }
        };

        // Change duration
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 5);
        v.startAnimation(a);
    }
    public static void expand(final View v, final int duration) {
        if(v == null)return;

        // The view must have a parent view; it is measured at the parent's exact width with
        // unbounded height to find its natural height before it becomes visible.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targtetHeight = v.getMeasuredHeight();
        // Starting at height 0 and VISIBLE lets the animation grow it from nothing.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height becomes WRAP_CONTENT, so the view can still resize
                // to later content changes.
                v.getLayoutParams().height = (interpolatedTime == 1) ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);v.requestLayout();
            }
            @Override
            public boolean willChangeBounds(){ return true; }
        };


        // -1 gives a zero-length animation that jumps straight to WRAP_CONTENT; other values use
        // the same 5 ms per dp rule as collapse.
        if(duration == -1){
            a.setDuration(0);
        }else {
            a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density) * 5);
        }
        v.startAnimation(a);
    }
}
