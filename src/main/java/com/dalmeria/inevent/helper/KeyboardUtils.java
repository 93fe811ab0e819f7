package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard and keeps one shared flag of whether it is up.
 */
public class KeyboardUtils {

    public interface OnKeyboardVisibiltyListener {
        void onAttach(ViewTreeObserver.OnGlobalLayoutListener listener);

        void onVisibilityChange(boolean visible);
    }

    private static boolean showing;

    public static boolean isShowing() {
        return showing;
    }

    public static void setShowing(boolean showing) {
        KeyboardUtils.showing = showing;
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (focus != null && focus.onCheckIsTextEditor()) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
        } else if (!showing) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        showing = true;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        hideKeyboard(view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        showing = false;
    }

    /**
     * Reports each change of the keyboard's visibility, judged by how much of the root view's
     * height the visible frame leaves out (more than 15 % means the keyboard is up). The layout
     * listener is handed to onAttach so the caller can remove it.
     */
    public static void addKeyboardVisibilityListener(final View rootView, final OnKeyboardVisibiltyListener listener) {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasVisible;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                rootView.getWindowVisibleDisplayFrame(frame);
                int height = rootView.getRootView().getHeight();
                boolean visible = height - frame.bottom > height * 0.15;
                if (visible != wasVisible) {
                    wasVisible = visible;
                    showing = visible;
                    listener.onVisibilityChange(visible);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        listener.onAttach(layoutListener);
    }
}
