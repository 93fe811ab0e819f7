/*
 * Static helpers that build a Snackbar on a view, show it at once and, in some overloads, hand it
 * back. The make overloads default to LENGTH_LONG and treat a null view as "show nothing, return
 * null", except the String-and-duration overload. success, warning and error tint the bar's
 * background with the green, orange or red info-box colour. They read the view's context, so they
 * need a non-null view. makeSticky shows an indefinite bar that comes back whenever the user
 * swipes it away.
 */
package com.dalmeria.inevent.helper;

import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.BaseTransientBottomBar.BaseCallback;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.dalmeria.inevent.R;

public class SnackbarHelper {
    /**
     * Returns the Snackbar already showing, so the caller can dismiss or update it; with a null
     * view it returns null and nothing appears.
     */
    public static Snackbar make(View view, int stringResid) {
        if(view != null) {
            Snackbar snackbar = Snackbar.make(view, stringResid, Snackbar.LENGTH_LONG);
            snackbar.show();
            return snackbar;
        }
        return null;
    }

    public static Snackbar make(View view, String string) {
        if(view != null) {
            Snackbar snackbar = Snackbar.make(view, string, Snackbar.LENGTH_LONG);
            snackbar.show();
            return snackbar;
        }
        return null;
    }

    public static Snackbar make(View view, int stringResid, int duration) {
        if(view != null) {
            Snackbar snackbar = Snackbar.make(view, stringResid, duration);
            snackbar.show();
            return snackbar;
        }
        return null;
    }

    public static Snackbar makeSticky(final View view, final int stringResid) {
        if(view != null) {
            Snackbar snackbar = Snackbar.make(view, stringResid, Snackbar.LENGTH_INDEFINITE)
            .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Only a swipe triggers the re-show. Dismissals by the action, by dismiss() or
                    // by another Snackbar replacing it go to the default handling, so code can
                    // still close the bar.
                    if (event == BaseCallback.DISMISS_EVENT_SWIPE) {
                        // Calling show on the dismissed instance queues it again, which makes a
                        // swipe ineffective.
                        transientBottomBar.show();
                    } else {
                        super.onDismissed(transientBottomBar, event);
                    }
                }
            });
            snackbar.show();
            return snackbar;
        }
        return null;
    }

    /**
     * Unlike the other make overloads, view is not checked here, so callers must pass a non-null
     * view.
     */
    public static Snackbar make(View view, String string, int duration) {
        Snackbar snackbar = Snackbar.make(view, string, duration);
        snackbar.show();
        return snackbar;
    }

    /**
     * Shows a long bar with one action button whose label is drawn white. Nothing is returned, so
     * this bar cannot be dismissed through this helper.
     */
    public static void make(View view, int stringResid, int stringActionResid, View.OnClickListener onClickListener) {
        if(view != null) {
            Snackbar snackbar = Snackbar.make(view, stringResid, Snackbar.LENGTH_LONG)
                    .setAction(stringActionResid, onClickListener)
                    .setActionTextColor(view.getContext().getResources().getColor(android.R.color.white));
            snackbar.show();
        }
    }

    /**
     * Colouring snackbar.getView() replaces the background of the whole bar. These tinted variants
     * need a non-null view because its context supplies the colour.
     */
    public static void success(View view, int stringResid) {
        Snackbar snackbar = Snackbar.make(view, stringResid, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxGreen));
        snackbar.show();
    }

    public static void success(View view, String string) {
        Snackbar snackbar = Snackbar.make(view, string, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxGreen));
        snackbar.show();
    }

    /**
     * This is the only tinted variant that returns its Snackbar, which matters when an indefinite
     * duration has to be dismissed later.
     */
    public static Snackbar success(View view, String string, int duration) {
        Snackbar snackbar = Snackbar.make(view, string, duration);
        snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxGreen));
        snackbar.show();
        return snackbar;
    }

    public static void warning(View view, int stringResid) {
        Snackbar snackbar = Snackbar.make(view, stringResid, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxOrange));
        snackbar.show();
    }

    public static void warning(View view, String string) {
        Snackbar snackbar = Snackbar.make(view, string, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxOrange));
        snackbar.show();
    }

    /**
     * The duration overloads pass the value straight to Snackbar.make, so LENGTH_SHORT,
     * LENGTH_LONG or LENGTH_INDEFINITE can be used.
     */
    public static void warning(View view, String string, int duration) {
        Snackbar snackbar = Snackbar.make(view, string, duration);
        snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxOrange));
        snackbar.show();
    }

    public static void error(View view, int stringResid) {
        Snackbar snackbar = Snackbar.make(view, stringResid, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxRed));
        snackbar.show();
    }

    public static void error(View view, String string) {
        Snackbar snackbar = Snackbar.make(view, string, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxRed));
        snackbar.show();
    }

    public static void error(View view, String string, int duration) {
        Snackbar snackbar = Snackbar.make(view, string, duration);
        snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxRed));
        snackbar.show();
    }
}
