/*
 * Debounces a SearchView: each non-empty change notifies the caller at once and re-arms a
 * one-second timer on the main thread, whose runnable calls search once typing has paused.
 * Submitting cancels the timer and searches immediately.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SearchView;

import com.dalmeria.inevent.content.GlobalContents;

import java.util.Date;

public class DelayedQueryTextListener  implements SearchView.OnQueryTextListener {

    private long lastTimestamp = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Callbacks callbacks;
    private Activity activity;
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {

            long now = new Date().getTime();
            // lastTimestamp starts at 0 and is never reset, so the first search after creation
            // needs two runs (about 2 s after the last keystroke), while later ones fire on the
            // first run, 1 s after it. The 2 is in milliseconds.
            if (lastTimestamp != 0 && now - lastTimestamp > 2) {
                callbacks.search();
            } else {
                lastTimestamp = now;
                handler.postDelayed(this, 1000);
            }

        }
    };

    public DelayedQueryTextListener(Activity activity, Callbacks callbacks) {
       this.callbacks = callbacks;
       this.activity = activity;
    }

    @Override

    public boolean onQueryTextSubmit(String query) {
        GlobalContents.dismissKeyboard(activity);
        handler.removeCallbacks(runnable);
        callbacks.search();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        if (newText.length() > 0) {
            newText = newText.toLowerCase();
            callbacks.nonZeroTextQuery(newText);
            // Removing before posting keeps only one pending runnable and restarts the delay on
            // each keystroke.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
            callbacks.beginSearch();
        } else {
            callbacks.clearSearch();
        }
        return true;
    }

    public interface Callbacks {
        void search();
        void nonZeroTextQuery(String newText);
        void clearSearch();
        void beginSearch();
    }
}
