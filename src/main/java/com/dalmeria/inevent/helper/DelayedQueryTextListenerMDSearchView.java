/*
 * Debounces text changes from a MaterialSearchView: non-empty text is lowercased and passed on at
 * once, and a one-second main-thread timer is restarted. search runs when that timer fires after
 * typing stops, and submit searches immediately.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dalmeria.inevent.content.GlobalContents;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.Date;

public class DelayedQueryTextListenerMDSearchView  implements MaterialSearchView.OnQueryTextListener {

    private long lastTimestamp = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Callbacks callbacks;
    private Activity activity;
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {

            long now = new Date().getTime();
            // While lastTimestamp is still 0, the first run only stamps the time and waits another
            // second. Since the stamp is kept, later timers search on their first run.
            if (lastTimestamp != 0 && now - lastTimestamp > 2) {
                callbacks.search();
            } else {
                lastTimestamp = now;
                handler.postDelayed(this, 1000);
            }

        }
    };

    public DelayedQueryTextListenerMDSearchView(Activity activity, Callbacks callbacks) {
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

        // Empty text goes to clearSearch instead of being lowercased and scheduled.
        if (newText.length() > 0) {
            newText = newText.toLowerCase();
            callbacks.nonZeroTextQuery(newText);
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
