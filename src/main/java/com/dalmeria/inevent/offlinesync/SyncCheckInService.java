/*
 * Sends stored offline requests that are not yet marked as sent, one at a time, chained through
 * EventBus. onHandleIntent loads the unsent PendingRequest rows, registers this service as a
 * subscriber, shows the upload notice and posts the first rebuilt OfflineRequest. Each success or
 * failure event marks its row, and the iterator carried in that event drives the next send. When
 * the iterator runs out, the service unregisters, replaces the notice with a summary of sent and
 * failed counts, and releases the wake lock of the starting intent. If a request cannot be
 * rebuilt, the service cancels the notice instead.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.OfflineRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncCheckInService extends IntentService {

    /**
     * The upload notice and the summary share this id, so the summary replaces the progress notice
     * and closeNotificationOnError can cancel it.
     */
    public static final int NOTIFICATION_REQ_CODE = 98113;
    public static final String ACTION = "com.dalmeria.inevent.offlinesync.SYNC_CHECK_IN_SERVICE";
    /**
     * Static, so it holds across service instances: an intent arriving during a run finds it true
     * and does nothing. It is reset when the iterator runs out in tryNextPendingRequest or when a
     * request cannot be built.
     */
    private static boolean running = false;
    /**
     * Handed to each OfflineRequest through setIterator and returned in the response event, where
     * the handler advances it.
     */
    private Iterator<PendingRequest> pendingRequestIterator;
    /**
     * count rises for each request taken from the iterator, and errors rises for each failure
     * event. The summary shows count - errors as successes, so 5 requests with 2 failures shows 3
     * and 2.
     */
    private int count = 0;
    private int errors = 0;
    /**
     * Kept in a field because onHandleIntent returns before the pass ends, and the wake lock must
     * be released by whichever handler finishes the pass.
     */
    private Intent intent;

    public SyncCheckInService() {
        super(ACTION);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(getApplicationContext());
        Log.d("SCIS", "onHandleIntent");
        try {
            // Only rows whose "sended" column is false are picked up. Rows marked true by
            // updateLocalModal drop out of later passes, and rows marked false are retried.
            List<PendingRequest> pendingRequestList = dbHelper.getPendingRequestDao().queryBuilder()
                    .where().eq("sended", false).query();
            // An empty list, or a pass that is already running, falls through to complete the
            // wakeful intent at once.
            if(!pendingRequestList.isEmpty() && !running) {
                Log.d("SCIS", "notEmpty");
                running = true;
                this.intent = intent;
                // Registration has to come before the first post so the response event for that
                // request reaches this instance.
                EventBusHelper.register(EventBus.getDefault(), this);
                OffineSyncNotificationHelper notificationHelper =
                        new OffineSyncNotificationHelper(getString(R.string.sync_checkins_title), getApplicationContext());
                NotificationCompat.Builder notificationBuilderUpload = notificationHelper.getNotificationBuilderUpload();
                notificationBuilderUpload.setContentText(getString(R.string.checkin_background_upload_started));
                notificationHelper.getNotificationManager().notify(NOTIFICATION_REQ_CODE, notificationBuilderUpload.build());
                pendingRequestIterator = pendingRequestList.iterator();
                count = 0;
                errors = 0;
                sendPendingRequest(pendingRequestIterator);
                // Returning here skips the completeWakefulIntent call below. The wake lock is then
                // released by tryNextPendingRequest or closeNotificationOnError.
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached when nothing was started or the query threw, so the wake lock is released right
        // away.
        if (intent != null) {
            UploadActionsBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Takes one request per call. It parses the stored JSON, creates the class named by getModule
     * through reflection (which needs an accessible no-argument constructor) and fills it with
     * fromJson. It then attaches the iterator and the source row so the response handlers can mark
     * the row and continue.
     */
    private void sendPendingRequest(Iterator<PendingRequest> pendingRequestIterator) {
        JsonParser jsonParser = new JsonParser();
        Log.d("SCIS", "sendPendingRequest");
        try {
            if (pendingRequestIterator.hasNext()) {
                count++;
                PendingRequest pendingRequest = pendingRequestIterator.next();
                JsonObject jsonEvent = jsonParser.parse(pendingRequest.getJsonEvent()).getAsJsonObject();
                OfflineRequest offlineRequest = (OfflineRequest) Class.forName(pendingRequest.getModule()).newInstance();
                offlineRequest = offlineRequest.fromJson(jsonEvent);
                offlineRequest.setIterator(pendingRequestIterator);
                offlineRequest.setTargetPendingRequest(pendingRequest);
                // After posting, this method returns, and the next step happens only when a
                // success or failure event arrives.
                EventBus.getDefault().post(offlineRequest);
            }
        } catch (ClassNotFoundException e) {
            // Any failure to rebuild a request ends the whole pass. The rows not yet sent stay
            // unsent until the next intent.
            closeNotificationOnError();
            e.printStackTrace();
        } catch (InstantiationException e) {
            closeNotificationOnError();
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            closeNotificationOnError();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            closeNotificationOnError();
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            closeNotificationOnError();
            e.printStackTrace();
        } catch (Exception e) {
            closeNotificationOnError();
            e.printStackTrace();
        }
    }

    /**
     * ASYNC mode runs the handler on a background thread, so the database update and the next send
     * do not run on the thread that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestSuccessEvent(ApplicationSubscribers.OnRequestSuccessEvent event) {
        Log.d("SCIS", "onRequestSuccessEvent");
        updateLocalModal(event, true);
        // Without an iterator, the row is still marked as sent, but no next request or summary
        // follows.
        if (event.iterator != null) {
            tryNextPendingRequest(event.iterator, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestFailedEvent(ApplicationSubscribers.OnRequestFailedEvent event) {
        Log.d("SCIS", "onRequestFailedEvent");
        updateLocalModal(event, false);
        // A failure still advances to the next request; it only adds to errors.
        errors++;
        tryNextPendingRequest(event.iterator, true);
    }

    private void updateLocalModal(ApplicationSubscribers.OnRequestFailedEvent event, boolean sended) {
        updateLocalModal(event.targetPendingRequest, sended);
    }

    private void updateLocalModal(ApplicationSubscribers.OnRequestSuccessEvent event, boolean sended) {
        updateLocalModal(event.targetPendingRequest, sended);
    }

    /**
     * Both overloads above unwrap the event's target row into this method. It stores the outcome
     * on the row and writes it back with the ORMLite update, which matches on the row's id. A null
     * target is skipped. A SQLException is only logged, so the stored flag stays as it was.
     */
    private void updateLocalModal(PendingRequest targetPendingRequest, boolean sended) {
        Log.d("SCIS", "updateLocalModal");
        if (targetPendingRequest != null) {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(getApplicationContext());
            try {
                Dao<PendingRequest,Integer> pendingRequestDao = dbHelper.getPendingRequestDao();
                targetPendingRequest.setSended(sended);
                pendingRequestDao.update(targetPendingRequest);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The title depends only on the event that ended the pass, while the message carries the full
     * counts. For example, four requests where only the second fails end with the plain done title
     * and a message built from 3 and 1.
     */
    private void tryNextPendingRequest(Iterator<PendingRequest> iterator, boolean withError) {
        Log.d("SCIS", "tryNextPendingRequest");
        if (iterator != null && iterator.hasNext()) {
            sendPendingRequest(iterator);
        } else {
            // Clearing running lets the next intent start a new pass.
            running = false;
            EventBusHelper.unregister(EventBus.getDefault(), this);
            OffineSyncNotificationHelper notificationHelper =
                    new OffineSyncNotificationHelper(getString(R.string.sync_checkins_title), getApplicationContext());
            NotificationCompat.Builder notificationBuilderUploadDone = notificationHelper.getNotificationBuilderUploadDone();
            if (withError) {
                notificationBuilderUploadDone.setContentTitle(getString(R.string.checkin_background_upload_done_with_errors));
            } else {
                notificationBuilderUploadDone.setContentTitle(getString(R.string.checkin_background_upload_done));
            }
            notificationBuilderUploadDone.setContentText(getString(
                    R.string.checkin_background_upload_message, (count - errors), errors));
            notificationHelper.getNotificationManager().notify(NOTIFICATION_REQ_CODE, notificationBuilderUploadDone.build());
            if (this.intent != null) {
                UploadActionsBroadcastReceiver.completeWakefulIntent(this.intent);
            }
            // Setting the field to null keeps a later end path from completing the same intent a
            // second time.
            this.intent = null;
        }
    }

    /**
     * Stops the pass without a summary: the progress notice is cancelled rather than replaced, and
     * the counts are dropped.
     */
    private void closeNotificationOnError() {
        running = false;
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (this.intent != null) {
            UploadActionsBroadcastReceiver.completeWakefulIntent(this.intent);
        }
        this.intent = null;
        OffineSyncNotificationHelper notificationHelper = new OffineSyncNotificationHelper(getString(R.string.sync_checkins_title), getApplicationContext());
        notificationHelper.getNotificationManager().cancel(NOTIFICATION_REQ_CODE);
    }
}
