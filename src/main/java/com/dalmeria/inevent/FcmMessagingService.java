/*
 * Receives Firebase Cloud Messaging data messages, copies their string payload into a Bundle and
 * turns it into a system notification that opens FcmIntentActivity with that payload. A message is
 * dropped unless its companyID matches Constants.COMPANY_ID, a user is signed in and a "uri" key
 * is present. Each uri is mapped to a stored integer notification id in SharedPreferences, so a
 * new message of the same uri replaces the earlier notification and clearNotification can cancel
 * it later. For "chat/send" the notification is hidden while the chat with that sender is open,
 * and unknown senders trigger a download of the event's people into the local database. Tracking
 * data gathered while the service lives is dispatched in onDestroy.
 */
package com.dalmeria.inevent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.ChatService;
import com.dalmeria.inevent.service.FileService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class FcmMessagingService extends FirebaseMessagingService {
    public static final String TAG = "FcmMService";
    public static final int JOB_ID = 8327;
    private static final String NOTIFICATION_CHANNEL_ID = "inevent_n_channel";

    private GlobalContents globalContents;
    private Tracking tracking = null;

    /**
     * Makes a new id from the current time, truncated to an int, and saves it under a key built
     * from the given notification key in the private preferences file named after this class's
     * package; apply writes in the background, but the id is returned for use right away.
     */
    private static int storeNotificationID(String notificationID, Context context) {
        int id = (int) System.currentTimeMillis();
        context.getSharedPreferences(FcmMessagingService.class.getPackage().getName(), MODE_PRIVATE).edit().putInt(".InEvent.notification." + notificationID + ".id", id).apply();
        return id;
    }

    /**
     * Returns the id saved for this key, creating and saving one when none exists (a stored 0
     * counts as absent), so the same key, such as the uri "chat/send", keeps the same Android
     * notification id across messages and process restarts.
     */
    private static int getNotificationID(String notificationID, Context context) {
        int id = context.getSharedPreferences(FcmMessagingService.class.getPackage().getName(), MODE_PRIVATE).getInt(".InEvent.notification." + notificationID + ".id", 0);
        if (id == 0)
            return storeNotificationID(notificationID, context);
        return id;
    }

    /**
     * Cancels the notification showing for the key; if no id was ever saved, getNotificationID
     * first creates one, and the cancel then targets that new id.
     */
    public static void clearNotification(String notificationID, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationID(notificationID, context));
    }

    /**
     * Builds a key from the event and chat partner ids, for example event 12 and person 7 give
     * "NewChat12-7".
     */
    public static String buildChatNotificationId(int eventID, int chatPersonID) {
        return "NewChat" + eventID + "-" + chatPersonID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // globalContents is read later by uriChatPersonPreload, and the tracking instance is the
        // one whose pending data onDestroy dispatches.
        globalContents = GlobalContents.getGlobalContents(this);
        tracking = Tracking.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("FMC", remoteMessage.getData().toString());

        Bundle extra = new Bundle();
        // Every data pair is copied as a string, so keys such as companyID, uri, message, value
        // and eventID reach the intent extras unchanged.
        for (Map.Entry<String, String> map : remoteMessage.getData().entrySet()) extra.putString(map.getKey(), map.getValue());
        sendNewMessageNotification(extra);
    }

    private void sendNewMessageNotification(Bundle extra) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Person person = globalContents.getAuthenticatedUser();
        // A missing or unparseable companyID becomes -1 and is compared against the build's
        // company id before anything else is done.
        int companyID = AbstractModel.parseInt(extra.getString("companyID"), -1);
        if (Constants.COMPANY_ID != companyID) return;
        if (person == null) return;
        String uri = extra.getString("uri");
        if (uri == null) return;
        // A "passive/push" hit with 0 as the third value is recorded only when an event is
        // current.
        tracking = Tracking.getInstance(this);
        if (globalContents.getCurrentEvent() != null)
            tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "passive/push", 0, new Date().getTime()));
        ContentHelper.getDbHelper(this);

        Log.d(TAG + "/URI", uri);
        // notID ends up equal to the PendingIntent request code, since both come from the uri's
        // stored id.
        int notID = 0;
        Intent inboxIntent = new Intent(getApplicationContext(), FcmIntentActivity.class);
        inboxIntent.putExtras(extra);
        // The request code is the notification id of the uri, so FLAG_CANCEL_CURRENT only cancels
        // the previous PendingIntent of the same uri type.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), getNotificationID(uri, getApplicationContext()), inboxIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notID = getNotificationID(uri, getApplicationContext());
        // The signed-in person tokenizes the message text before it is shown; the title is always
        // the app name.
        String mnsbody = person.tokenizeMessage(extra.getString("message"));
        String title = getString(R.string.app_name);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Holds null below Android O, where createNotificationChannel registers nothing.
        String NOTIFICATION_CHANNEL_ID = createNotificationChannel();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        mBuilder.setContentTitle(title)
                .setContentText(mnsbody)
                .setSmallIcon(R.drawable.m_ic_action_new_event_light)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mnsbody))
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/2131689472"));
        Notification n = mBuilder.build();

        // The notification is built for every accepted message but posted only when
        // shouldShowNotification agrees; that check may also notify an open chat screen, so it
        // runs for each message.
        if (shouldShowNotification(uri,extra))
            if (mNotifyMgr != null) mNotifyMgr.notify(notID, n);

        // Per-uri work after the notification: chat messages start the sender preload, and
        // "feed/videoSucess" removes FileService's upload notification.
        switch (uri){
            case "chat/send":
                uriChatPersonPreload(extra);
                break;

            case "feed/videoSucess": {
                if (getApplicationContext() != null && mNotifyMgr != null)
                    mNotifyMgr.cancel(FileService.UPLOAD_NOTIFICATION_ID);
                break;
            }
        }
    }

    /**
     * On Android O and later the channel is registered on every message; registering an existing
     * id again only updates its name and description, so repeating it is harmless.
     */
    private String createNotificationChannel() {
        // Notification channels are only needed on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "inevent_n_channel";
            String channelName = getString(R.string.app_name);
            String channelDescription = getString(R.string.app_name) + " Notifications";

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            // Configure the notification channel.
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);

            return NOTIFICATION_CHANNEL_ID;
        }

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // tracking can still be null if the service is destroyed before onCreate assigned it.
        if (tracking != null) tracking.dispatch();
    }

    /**
     * For "chat/send", "value" holds the sender's person id; if a chat screen listener is
     * registered and chatWithPersonID equals it, the listener is told to reload and the
     * notification is hidden. Example: value "45932" with chatWithPersonID 45932 fires the
     * listener and returns false. Every other uri returns true.
     */
    private boolean shouldShowNotification(String uri, Bundle extra){
        boolean show = true;
        switch (uri){
            case "chat/send":
                Integer personID = AbstractModel.parseInt(extra.getString("value"), -1);
                if (GlobalContents.onChatReceivedListener != null && GlobalContents.chatWithPersonID == personID.intValue()){
                    GlobalContents.onChatReceivedListener.onReceive();
                    show = false;
                }
        }
        return show;
    }

    /**
     * Repeats the open-chat check so nothing is loaded when that chat already handled the message.
     * Otherwise it looks up the event from "eventID" and the sender locally, starts LoadNetworking
     * when the sender is unknown, and posts FindChattedEvent with 20 and 0 when event and user
     * exist. A database error ends the preload without notice.
     */
    private void uriChatPersonPreload(Bundle extra){
        final Integer personID = AbstractModel.parseInt(extra.getString("value"), -1);
        if (GlobalContents.onChatReceivedListener != null && GlobalContents.chatWithPersonID == personID.intValue()){
            return;
        }
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(this);
        try {
            Dao<Event, Integer> eventDao = dbHelper.getEventDao();
            Dao<Person, Integer> personDao = dbHelper.getPersonDao();
            Event event = eventDao.queryForId(AbstractModel.parseInt(extra.getString("eventID"), -1));
            Person person = personDao.queryForId(personID);
            Person authenticatedUser = globalContents.getAuthenticatedUser();
            if (person == null){
                // LoadNetworking starts its request from its constructor, so the new object is not
                // kept.
                new LoadNetworking(event, authenticatedUser, extra);
            }
            if (event != null && authenticatedUser != null)
                EventBus.getDefault().post(new ChatService.FindChattedEvent(authenticatedUser, event, 20, 0));

        } catch (SQLException e){ }

    }

    /**
     * Delegate whose constructor requests the people of an event with the user's token and whose
     * requestResults stores the returned people and their tags through ORMLite, then saves the
     * event.
     */
    class LoadNetworking extends Delegate {

        private Dao<Person, Integer> personDao;
        private Bundle extra;
        private Event event;
        private DatabaseHelper dh;

        /**
         * The request is sent only when both event and user are non-null; otherwise the object
         * does nothing further.
         */
        public LoadNetworking(final Event event, final Person authenticatedUser, Bundle extra) {
            this.event = event;
            this.extra = extra;
            dh = ContentHelper.getDbHelper(FcmMessagingService.this.getApplicationContext());
            try {
                this.personDao = dh.getPersonDao();
                if (event != null && authenticatedUser != null) event.getPeople(authenticatedUser.getTokenID(), new DefAPI(this));
            } catch (SQLException e){ e.printStackTrace(); }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> result, JSONObject jsonObject, String message) {
            // Only a 200 response received with internet access is parsed; the body must hold a
            // "data" array of person objects, each with a "tags" array.
            if (hasInternet && result.code() == 200) {
                try{
                    JSONArray personArray = jsonObject.getJSONArray("data");
                    int totalPeople = personArray.length();
                    for (int pI = 0; pI < totalPeople; pI++){
                        Person person = new Person(personArray.getJSONObject(pI));
                        //parse tags
                        JSONArray tagArray = personArray.getJSONObject(pI).getJSONArray("tags");
                        // Each tag is saved before being bound to the person, then the person is
                        // created or updated; a failed person save is logged and the loop goes on,
                        // while a JSONException, such as a person without "tags", stops the
                        // remaining people and skips the event save.
                        for (int tI = 0; tI < tagArray.length(); tI++){
                            JSONObject tag = tagArray.getJSONObject(tI);
                            Tag add = new Tag(tag);
                            add.saveToBD(FcmMessagingService.this.getApplicationContext());
                            person.bindTag(add, FcmMessagingService.this.getApplicationContext());
                        }
                        try {
                            personDao.createOrUpdate(person);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    event.saveToBD(FcmMessagingService.this.getApplicationContext());
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int requestCode, int requestID) {

        }

        @Override
        public Context getContext() {
            return FcmMessagingService.this.getApplicationContext();
        }
    }

    /**
     * Feeds sendNewMessageNotification once per listed uri, using ids from the current event and
     * signed-in user and the fixed value and targetID 45932. The same Bundle is reused, with uri
     * and message removed after each call. Since notification ids are keyed by uri, each uri
     * yields its own notification, and "chat/send" also starts the preload for person 45932.
     */
    public void testNotifications() {
        Event event = globalContents.getCurrentEvent();
        Person person = globalContents.getAuthenticatedUser();
        Bundle extra = new Bundle();
        extra.putString("companyID", Constants.COMPANY_ID + "");
        extra.putString("eventID", event.getEventID() + "");
        extra.putString("personID", person.getPersonID() + "");
        extra.putString("value", "45932");
        extra.putString("targetID", "45932");
        List<String> uriArray = new ArrayList<>();
        uriArray.add("news/person.create");
        uriArray.add("news/activity.create");
        uriArray.add("news/event.create");
        uriArray.add("chat/send");
        uriArray.add("quiz/create");
        uriArray.add("meeting/ask");
        uriArray.add("meeting/confirm");
        uriArray.add("meeting/revoke");
        uriArray.add("meeting/change");
        uriArray.add("feedback/event.create");
        uriArray.add("feedback/activity.create");
        uriArray.add("event.person/rsvp");
        uriArray.add("event.person/checkIn");
        uriArray.add("lodging.person/added");
        uriArray.add("lodging.person/invited");
        uriArray.add("lodging.person/confirmed");
        uriArray.add("lodging.person/rejected");
        uriArray.add("feed/videoSucess");
        uriArray.add("feed/comment");
        uriArray.add("feed/like");
        for (String uri : uriArray) {
            extra.putString("uri", uri);
            extra.putString("message", "Notificação Teste '" + uri + "'.");
            sendNewMessageNotification(extra);
            extra.remove("uri");
            extra.remove("message");
        }
    }

}
