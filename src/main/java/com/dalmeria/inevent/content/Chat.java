/*
 * One chat message, or a conversation summary with an unread count, stored with ORMLite and keyed
 * by chatID. Sender and receiver are kept both as foreign Person references, which ORMLite
 * refreshes on load, and as plain ids; the JSON constructor fills only the ids. Static create
 * sends a new message to the server, setViewed marks a conversation read there, and saveToBD
 * stores the row locally. The sending flag lives only in memory and is never persisted.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONObject;

import retrofit2.Response;

public class Chat extends AbstractModel{
    /**
     * Equal to the names of the senderID, receiverID, eventID and date fields below.
     */
    public static final String SENDER_ID_FIELD_NAME = "senderID";
    public static final String RECEIVER_ID_FIELD_NAME = "receiverID";
    public static final String EVENT_ID_FIELD = "eventID";
    public static final String DATE_FIELD = "date";

    /**
     * Not a database field, so it resets to false whenever a row is loaded or parsed.
     */
    private boolean sending = false;

    @SuppressWarnings("unused") @DatabaseField(id = true) private
    int chatID;

    /**
     * Loaded together with the row because of foreignAutoRefresh. On a new object it is set only
     * by the Person constructors or setSender.
     */
    @SuppressWarnings("unused") @DatabaseField(foreign = true, foreignAutoRefresh = true) private
    Person sender;

    @SuppressWarnings("unused") @DatabaseField private
    int senderID;

    @SuppressWarnings("unused") @DatabaseField(foreign = true, foreignAutoRefresh = true) private
    Person receiver;

    @SuppressWarnings("unused") @DatabaseField private
    int receiverID;

    @SuppressWarnings("unused") @DatabaseField private
    String message;

    @SuppressWarnings("unused") @DatabaseField private
    long date;

    @SuppressWarnings("unused") @DatabaseField private
    boolean viewed;

    /**
     * Filled from JSON or by the seven-argument constructor; 0 otherwise.
     */
    @SuppressWarnings("unused") @DatabaseField private
    int unreadMessages;

    @SuppressWarnings("unused") @DatabaseField private
    int eventID;

    @SuppressWarnings("unused")
    public Chat() {

    }

    /**
     * Both persons must be non-null, since their ids are copied. eventID is left at 0.
     */
    public Chat(int chatID, Person sender, Person receiver, String message, long date, boolean viewed) {
        this.chatID = chatID;
        this.sender = sender;
        this.receiver = receiver;
        this.senderID = sender.getPersonID();
        this.receiverID = receiver.getPersonID();
        this.message = message;
        this.date = date;
        this.viewed = viewed;
        this.sending = false;
    }

    public Chat(int chatID, Person sender, Person receiver, String message, long date, boolean viewed, int unreadMessages) {
        this.chatID = chatID;
        this.sender = sender;
        this.receiver = receiver;
        this.senderID = sender.getPersonID();
        this.receiverID = receiver.getPersonID();
        this.message = message;
        this.date = date;
        this.viewed = viewed;
        this.sending = false;
        this.unreadMessages = unreadMessages;
    }

    /**
     * Missing or bad numbers become 0, and a missing date becomes the current time in
     * milliseconds. sender and receiver stay null here; only their ids are set.
     */
    public Chat(JsonObject object) {
        this.chatID = parseInt(getWithEH(object, "chatID"), 0);
        this.senderID = parseInt(getWithEH(object, "senderID"), 0);
        this.receiverID = parseInt(getWithEH(object, "receiverID"), 0);
        this.eventID = parseInt(getWithEH(object, "eventID"), 0);
        this.message = getWithEH(object, "message");
        this.date = parseLong(getWithEH(object, "date"), new Date().getTime());
        this.viewed = getWithEH(object, "viewed").equals("1");
        this.unreadMessages = parseInt(getWithEH(object, "unreadMessages"), 0);
    }

    /**
     * Only sends the request and saves nothing locally. The receiver goes as personID, and the
     * message text is the POST parameter.
     */
    public static void create(Person sender, Event event, Person receiver, String message, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "chat.create");
        client.addParamForGet("tokenID", sender.getTokenID());
        client.addParamForGet("eventID", String.valueOf(event.getEventID()));
        client.addParamForGet("personID", String.valueOf(receiver.getPersonID()));
        client.addParamForPost("message", message);

        api.newRequest(client, 1, api.getDelegateReceiver());
    }

    /**
     * Inserts or updates by chatID; an SQLException is only printed.
     */
    public void saveToBD(Context context) {
        DatabaseHelper helper = ContentHelper.getDbHelper(context);
        try {
            helper
                    .getChatDao()
                    .createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message is lowercased and stripped of combining marks, but term is used as given, so it
     * must already be in that form. E.g. message "Ação" matches term "aca" but not "Aça".
     */
    public boolean isSimilar(String term) {
        return normalize(getMessage()).contains(term);
    }

    public int getChatID() {
        return chatID;
    }

    public void setChatID(int chatID) {
        this.chatID = chatID;
    }

    public Person getSender() {
        return sender;
    }

    public void setSender(Person sender) {
        this.sender = sender;
    }

    public int getSenderID() {
        return senderID;
    }

    public void setSenderID(int senderID) {
        this.senderID = senderID;
    }

    public Person getReceiver() {
        return receiver;
    }

    public void setReceiver(Person receiver) {
        this.receiver = receiver;
    }

    public int getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(int receiverID) {
        this.receiverID = receiverID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setSending(boolean sending){this.sending = sending;}

    public boolean isSending(){return sending;}

    @SuppressWarnings("unused")
    public boolean isViewed() {
        return viewed;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    /**
     * Always updates the local flag but does not save it. Only setting true contacts the server,
     * sending the sender's id as personID. The response is ignored, and setting false never
     * reaches the server.
     */
    public void setViewed(boolean viewed, String tokenID, Event event, final Context context) {
        this.viewed = viewed;
        if(viewed) {
            HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
            DefAPI api = new DefAPI(new Delegate() {
                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String method) {
                    //Leave this blank
                }

                @Override
                public void bitmapDelegate(Bitmap bitmap, int position, int id) {
                    //Leave this blank
                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }
            });

            client.addParamForGet("action", "chat.view");
            client.addParamForGet("tokenID", tokenID);
            client.addParamForGet("eventID", String.valueOf(event.getEventID()));
            client.addParamForGet("personID", String.valueOf(this.senderID));

            api.newRequest(client, 0, api.getDelegateReceiver());
        }
    }
}
