/*
 * Runs a pre-cache download of an event's data behind a progress dialog and reports the outcome to
 * an OnPreCacheUpdateListener. doPreCacheData registers on the default EventBus, shows the dialog
 * and posts requests for the people list and the printed labels. StreamPreCache messages then
 * update the dialog and hand over the stream reader. PreCacheFinished or PreCacheFailed closes the
 * dialog, unregisters and notifies the listener, while Cancel closes the reader last received.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreCacheHelper {

    private OnPreCacheUpdateListener onPreCacheUpdateListener;
    private ProgressDialog preCacheDialog = null;
    private JsonReader preCacheStreamReader = null;
    private Activity activity;
    private Event event;
    private Person user;

    public PreCacheHelper(
            Activity activity,
            OnPreCacheUpdateListener onPreCacheUpdateListener,
            Event event,
            Person user) {

        this.onPreCacheUpdateListener = onPreCacheUpdateListener;
        this.activity = activity;
        this.event = event;
        this.user = user;
        // Registered only while a pre-cache runs (doPreCacheData until it finishes or fails), so
        // the bus does not keep an idle helper and its Activity alive.
    }

    /**
     * Unregisters when the object is collected, which covers a helper whose run never got a finish
     * or failure message.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    private void initPreCacheDialog() {

        // Dismissing any earlier dialog keeps repeated runs from stacking dialogs.
        if (preCacheDialog != null) preCacheDialog.dismiss();

        preCacheDialog = new ProgressDialog(activity);
        preCacheDialog.setTitle(activity.getString(R.string.pre_cache_title));
        preCacheDialog.setMessage(activity.getString(R.string.pre_cache_message_connecting));
        preCacheDialog.setIndeterminate(false);
        preCacheDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        preCacheDialog.setProgress(0);
        preCacheDialog.setCanceledOnTouchOutside(false);
        preCacheDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The reader is closed on a new HandlerThread rather than on the main thread that
                // handles the click. That thread quits itself once the close has run.
                final HandlerThread thread = new HandlerThread("preCacheFinish");
                thread.start();
                Handler preCacheFinishHandler = new Handler(thread.getLooper());
                Runnable preCacheCloseStream = new Runnable() {
                    @Override
                    public void run() {
                        if (preCacheStreamReader != null) {
                            try {
                                preCacheStreamReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        thread.quit();
                    }
                };
                preCacheFinishHandler.post(preCacheCloseStream);
                // The listener gets onCancel right away, possibly before the close has run on the
                // other thread.
                onPreCacheUpdateListener.onCancel();
            }
        });
        // getButton only returns the button once the dialog is shown, so show comes first. Cancel
        // starts disabled because no reader exists until the first StreamPreCache arrives.
        preCacheDialog.show();
        preCacheDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }

    public void doPreCacheData() {
        EventBusHelper.register(EventBus.getDefault(), this);
        initPreCacheDialog();
        EventBus.getDefault()
                .post(new PersonService.LoadPeopleListEvent(user, event, null, 500000, 0, 0, activity));
        EventBus.getDefault().post(new EventService.LoadPrintedLabels(user, event));
        onPreCacheUpdateListener.onStart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStreamPreCache(PersonService.StreamPreCache ev) {
        // Each update replaces the reader that Cancel will close; total is cast to int for setMax.
        preCacheStreamReader = ev.reader;
        if (preCacheDialog != null) {
            preCacheDialog.setMax((int) ev.total);
            preCacheDialog.setProgress(ev.amount);
            // While downloading, the count text is hidden. While saving, the percentage is hidden
            // and the counts use the pre_cache_saving_format string.
            if (ev.downloading) {
                preCacheDialog.setMessage(activity.getString(R.string.pre_cache_message_download));
                preCacheDialog.setProgressNumberFormat(null);
            } else {
                preCacheDialog.setMessage(activity.getString(R.string.pre_cache_message_saving));
                preCacheDialog.setProgressPercentFormat(null);
                preCacheDialog.setProgressNumberFormat(activity.getString(R.string.pre_cache_saving_format));
            }
            if (preCacheDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
                preCacheDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreCacheFinished(PersonService.PreCacheFinished ev) {
        if (preCacheDialog != null) preCacheDialog.dismiss();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        onPreCacheUpdateListener.onSuccess(ev.total);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreCacheFailed(PersonService.PreCacheFailed ev) {
        if (preCacheDialog != null) preCacheDialog.dismiss();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        onPreCacheUpdateListener.onFailure();
    }

    public interface OnPreCacheUpdateListener {
        public void onStart();

        public void onSuccess(int total);

        public void onFailure();

        public void onCancel();
    }
}
