/*
 * Shows or hides the soft keyboard for a text view by posting the work to the activity's main
 * looper with a 100 ms delay. The calls may therefore come from any thread, and the change happens
 * after the current message has been handled. Inside the delayed task, a null view, or one with no
 * window token because it is not attached, does nothing. The activity must be non-null, because
 * its looper is read at once.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class SoftKeyboardHelper {
    public static void showKeyboardEditText(final EditText editText, final Activity activity) {
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if(editText != null) {
                    // Focus is requested first so the input method is serving this view when
                    // showSoftInput is called.
                    if(!editText.hasFocus()){
                        editText.requestFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    IBinder windowToken = editText.getWindowToken();
                    if(windowToken != null) {
                        // This only shows, so if the keyboard is already visible it stays up.
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }, 100);
    }
    /**
     * An EditText argument selects this overload over the TextView one, since it is the more
     * specific type; both do the same work.
     */
    public static void hideKeyboardEditText(final EditText editText, final Activity activity) {
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if(editText != null) {
                    if(!editText.hasFocus()){
                        editText.requestFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    IBinder windowToken = editText.getWindowToken();
                    if(windowToken != null) {
                        // HIDE_NOT_ALWAYS keeps the keyboard up if it was opened with SHOW_FORCED.
                        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        }, 100);
    }
    public static void hideKeyboardEditText(final TextView textView, final Activity activity) {
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if(textView != null) {
                    if(!textView.hasFocus()){
                        textView.requestFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    IBinder windowToken = textView.getWindowToken();
                    if(windowToken != null) {
                        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        }, 100);
    }
}
