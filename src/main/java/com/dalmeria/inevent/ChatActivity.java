/*
 * Shows a one-to-one chat between the signed-in user and another person within the current event,
 * and sends new messages. onCreate resolves the other person by ID, from the local ORMLite
 * database or else from the network, then configureCurrentPerson loads cached chats, registers
 * this screen in GlobalContents statics, and starts a refresh. Pages are requested by posting
 * ChatService.FindChatEvent on EventBus, and the replies arrive in onGotChatEvent while the
 * activity is registered between onResume and onPause. The limit, offset, counter and reachedEnd
 * fields carry paging state; flush resets them and clears the adapter before each reload from the
 * first page.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.ChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ReverseEndlessScrollListener;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.ChatService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ChatActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener, GlobalContents.OnChatReceived {

    protected static final String TAG = "Chat";
    public static final String PREFS_NAME = "com.dalmeria.inevent";

    private ChatAdapter adapter;
    private ListView listView;
    private EditText messageText;

    private View sendMessage;

    /**
     * Signed-in user from GlobalContents; when it is null, onCreate leaves for sign-in and none of
     * the other fields are set up.
     */
    public Person user;
    public Event currentEvent = null;

    /**
     * The chat partner, set either from the local Person table or from the network reply in
     * findPerson; most methods dereference it, so they only run after it is resolved.
     */
    public Person currentPerson = null;

    /**
     * Chats read from the local database in configureCurrentPerson, newest first; onResume shows
     * them without saving them again.
     */
    private List<Chat> chatList = null;
    /**
     * Conversation summary row for this person and event; sendMessage updates its last chat after
     * each successful send.
     */
    private PersonChat personChat;

    /**
     * Page size sent with every FindChatEvent; it also acts as the threshold below which scrolling
     * up requests no more pages.
     */
    private int limit = 20;
    private int offset = 0;

    /**
     * Number of pages received since the last flush; onGotChatEvent derives the next offset from
     * it as limit * counter.
     */
    private int counter = 0;
    /**
     * Set when the server returns an empty page, which stops further load-more requests until
     * flush clears it.
     */
    private boolean reachedEnd = false;

    private Dao<Chat, Integer> chatDao;
    private Dao<Person, Integer> personDao;
    private Dao<PersonChat, Integer> personChatDao;

    private GlobalContents globalContents;

    private ProgressDialog progressDialog;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;
    private Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        tracking = Tracking.getInstance(this);
        globalContents = GlobalContents.getGlobalContents(this);

        // Assignment inside the test: user is set here and reused below; with no signed-in user
        // the activity starts sign-in and closes itself.
        if((user = globalContents.getAuthenticatedUser()) == null){
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        }else{

            DatabaseHelper databaseHelper = ContentHelper.getDbHelper(this);

            try {
                chatDao = databaseHelper.getChatDao();
                personDao = databaseHelper.getPersonDao();
                personChatDao = databaseHelper.getPersonChatDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            currentEvent = globalContents.getCurrentEvent();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            int personID;
            // A fresh launch reads personID from the Intent extras, while a recreated activity
            // reads the value stored by onSaveInstanceState. -1 marks a missing ID and ends the
            // activity.
            if(savedInstanceState == null){
                Bundle extras = getIntent().getExtras();
                if(extras == null){
                    finish();
                    return;
                }

                personID = extras.getInt("personID", -1);
            }else{
                personID = savedInstanceState.getInt("personID", -1);
            }

            if(personID != -1) {

                listView = (ListView) findViewById(R.id.listView);
                messageText = (EditText) findViewById(R.id.messageText);
                sendMessage = findViewById(R.id.sendMessage);

                pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
                pullToRefreshLayout.setOnRefreshListener(this);
                pullToRefreshLayout.setScrollView(listView);
                GlobalContents.setSwipeRefreshColors(pullToRefreshLayout);

                adapter = new ChatAdapter(this, listView);

                // keep the scroll on last item after some modification.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        // Setting the selection to count - 1 jumps to the newest message whenever
                        // the adapter data changes, for example after a send or a refresh.
                        listView.setSelection(adapter.getCount() - 1);
                    }
                });

                // keep the scroll on last item after adapter data set changed
                listView.setAdapter(adapter);
                // Together with stack-from-bottom this keeps the list anchored to its end, as a
                // chat transcript.
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                listView.setStackFromBottom(true);

                verifyCurrentPerson(personID);

            }else{
                finish();
            }



        }

    }

    /**
     * Tries the local database first; an SQLException is ignored and leaves currentPerson null,
     * which falls through to the network lookup under a progress dialog.
     */
    private void verifyCurrentPerson(final int personID) {
        try {
            currentPerson = personDao.queryForId(personID);
        } catch (SQLException e) { }

        if(currentPerson == null){

            if(progressDialog == null){
                progressDialog = new ProgressDialog(this);
            }

            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.show();
            findPerson(personID);

        }else{

            configureCurrentPerson();

        }

    }

    /**
     * Runs once the partner is known, either directly or from the findPerson callback. Finds or
     * creates the PersonChat, reads cached messages, wires the send button, records tracking, and
     * registers this activity in GlobalContents so incoming chats for this person reach onReceive.
     */
    private void configureCurrentPerson() {

        if(currentPerson == null){
            finish();
            return;
        }

        configureScrollListener();

        try {

            QueryBuilder<PersonChat, Integer> personChatQueryBuilder = personChatDao.queryBuilder();
            Where<PersonChat, Integer> personChatWhere = personChatQueryBuilder.where();
            personChatWhere.eq("person_id", currentPerson.getPersonID()).and().eq("event_id", currentEvent.getEventID());
            List<PersonChat> personChatList = personChatQueryBuilder.query();

            // With no stored summary row a new PersonChat with no last chat is made; it is only
            // persisted after the first successful send.
            if(personChatList == null || personChatList.size() == 0){
                personChat = new PersonChat(currentPerson, null, currentEvent);
            }else{
                personChat = personChatList.get(0);
            }

            QueryBuilder<Chat, Integer> builder = chatDao.queryBuilder();
            Where<Chat, Integer> chatWhere = requestWhere(builder);

            // Descending date order puts the newest chat at index 0; loadAdapterChat walks the
            // list backwards, so it is displayed oldest first.
            builder.orderBy("date", false);
            builder.setWhere(chatWhere);

            chatList = builder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
                tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/person/message", currentPerson.getPersonID(), new Date().getTime()));
            }
        });

        tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/chat", currentPerson.getPersonID(), new Date().getTime()));
        getSupportActionBar().setTitle(currentPerson.getName());
        // These statics tell the rest of the app which conversation is open; onDestroy and
        // onBackPressed reset them.
        GlobalContents.chatWithPersonID = currentPerson.getPersonID();
        GlobalContents.onChatReceivedListener = this;

        // Any pending notification for this event and person is cleared, since the conversation is
        // now on screen.
        String notificationID = FcmMessagingService.buildChatNotificationId(currentEvent.getEventID(), currentPerson.getPersonID());
        FcmMessagingService.clearNotification(notificationID, this);

        onRefresh();
    }

    /**
     * Matches chats in the current event in either direction: received by the user from the
     * partner, or sent by the user to the partner. Each ORMLite and/or combines the clauses built
     * by the preceding calls on the same Where, so the eq calls must stay in this order.
     */
    private Where<Chat, Integer> requestWhere(QueryBuilder<Chat, Integer> builder) throws SQLException {
        Where<Chat, Integer> where = builder.where();

        where.or(
                        where.and(
                                where.and(
                                        where.eq("eventID", currentEvent.getEventID()),
                                        where.eq("receiverID", user.getPersonID())
                                ),
                                where.and(
                                        where.eq("eventID", currentEvent.getEventID()),
                                        where.eq("senderID", currentPerson.getPersonID())
                                )
                        ),
                        where.and(
                                where.and(
                                        where.eq("eventID", currentEvent.getEventID()),
                                        where.eq("receiverID", currentPerson.getPersonID())
                                ),
                                where.and(
                                        where.eq("eventID", currentEvent.getEventID()),
                                        where.eq("senderID", user.getPersonID())
                                )
                        )
        );

        return where;
    }

    /**
     * Sets a listener that asks for older messages when the list is scrolled up; flush calls this
     * again after clearing the list.
     */
    public void configureScrollListener(){
        if(currentPerson == null) return;

        // add scroll listener to update data from server
        listView.setOnScrollListener(new ReverseEndlessScrollListener() {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Fewer items than one page means the first page was already short, so no older
                // messages are requested; reachedEnd stops requests after an empty reply.
                if (totalItemsCount < limit || reachedEnd) return;
                pullToRefreshLayout.setRefreshing(true);
                EventBus.getDefault().post(new ChatService.FindChatEvent(user, currentPerson, currentEvent, limit, offset));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Globals are cleared only when they still point at this instance, so closing an older
        // chat screen does not unregister a newer one.
        if(GlobalContents.onChatReceivedListener == this){
            GlobalContents.chatWithPersonID = -1;
            GlobalContents.onChatReceivedListener = null;
        }
        // Pending tracking data is sent when the screen is destroyed.
        tracking.dispatch();
    }

    /**
     * Fetches the partner from the server and takes the first element of the "data" array. Any
     * non-200 code, lost connection or malformed JSON shows a network error and closes the
     * activity. Nothing is requested when there is no current event.
     */
    private void findPerson(int personID) {
        if(currentEvent != null) {
            Person.find(String.valueOf(currentEvent.getEventID()), String.valueOf(personID), user.getTokenID(), new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean haveInternet, Response<String> response, JSONObject data, String errorDescription) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (haveInternet) {
                        if (response.code() == 200) {


                            try {
                                currentPerson = new Person(data.getJSONArray("data").getJSONObject(0));

                                configureCurrentPerson();

                            } catch (JSONException e) {
                                finish();
                                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                            }

                        } else {
                            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                            finish();
                        }
                    } else {
                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                        finish();
                    }

                }

                @Override
                public void bitmapDelegate(Bitmap bitmap, int viewTag, int bitmapID) {

                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public Context getContext() {
                    return ChatActivity.this;
                }


            }));

        }
    }

    /**
     * Empty input only shows a toast. Otherwise the text is cleared and a placeholder Chat with ID
     * -1, marked as sending, is shown at once while the request runs.
     */
    private void sendMessage(){
        if(messageText.getText().length() == 0){
            ToastHelper.make(getString(R.string.errTextTooShort), this);
        }else{
            pullToRefreshLayout.setRefreshing(true);

            final String message = messageText.getText().toString();
            messageText.setText("");

            final Chat temp = new Chat(-1, user, currentPerson, message, new Date().getTime(), true);
            temp.setSending(true);
            adapter.addToDataList(temp);

            Chat.create(user, currentEvent, currentPerson, message, new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean haveInternet, Response<String> response, JSONObject data, String errorDescription) {

                    pullToRefreshLayout.setRefreshing(false);

                    if(haveInternet){

                        if(response.code() == 200){

                            try {

                                JSONObject result = data.getJSONArray("data").getJSONObject(0);
                                Person sender;
                                Person receiver;

                                // The sender is chosen by comparing the returned senderID with the
                                // user; a missing senderID becomes 0 and makes the partner the
                                // sender.
                                if (user.getPersonID() == result.optInt("senderID", 0)) {
                                    sender = user;
                                    receiver = currentPerson;
                                } else {
                                    sender = currentPerson;
                                    receiver = user;
                                }

                                Chat chat = new Chat(
                                        result.optInt("chatID", 0),
                                        sender,
                                        receiver,
                                        result.optString("message", ""),
                                        result.optLong("date", 0L),
                                        result.optString("viewed", "0").equals("1")
                                );


                                // A database failure here is logged, and the message is still
                                // shown, since the server accepted it.
                                try {
                                    chatDao.createOrUpdate(chat);
                                    personChat.setLastChat(chat);
                                    personChat.saveToBD(ChatActivity.this);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                // The placeholder is swapped for the chat returned by the server,
                                // so the list keeps exactly one copy of the sent message.
                                adapter.removeFromDataList(temp);
                                adapter.addToDataList(chat);
                                listView.setSelection(adapter.getCount() - 1);

                                // Lets other EventBus subscribers know that a message was sent in
                                // a chat.
                                EventBus.getDefault().post(new NewMessageInChat());

                            } catch (JSONException e){
                                e.printStackTrace();
                                // A 200 reply that cannot be parsed drops the placeholder and
                                // reloads, so the list shows whatever the server has stored.
                                adapter.removeFromDataList(temp);
                                onRefresh();
                            }

                        } else {
                            restoreUnsent(temp, message);
                            ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
                        }
                    } else {
                        restoreUnsent(temp, message);
                        ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
                    }

                }

                @Override
                public void bitmapDelegate(Bitmap bitmap, int viewTag, int bitmapID) {

                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public Context getContext() {
                    return ChatActivity.this;
                }


            }));
        }
    }

    /**
     * Removes the placeholder after a failed send. The message goes back into the input only when
     * the field is still empty, so text typed during the request is not overwritten.
     */
    private void restoreUnsent(Chat temp, String message) {
        adapter.removeFromDataList(temp);
        if(messageText.getText().length() == 0){
            messageText.setText(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Unlike onDestroy, this clears the globals without checking which activity registered
        // them.
        GlobalContents.chatWithPersonID = -1;
        GlobalContents.onChatReceivedListener = null;

        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);
        // Falls back to the launching Intent extra when the partner was never resolved, so
        // recreation can still look it up.
        state.putInt("personID", currentPerson != null ? currentPerson.getPersonID() : getIntent().getIntExtra("personID", -1));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            // The refresh menu item does the same as a pull-to-refresh gesture.
            case R.id.action_refresh:
                pullToRefreshLayout.setRefreshing(true);
                onRefresh();
                return true;
            default:
                break;

        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here means GotChatEvent replies delivered while the activity is paused are
        // missed.
        EventBusHelper.register(EventBus.getDefault(), this);
        flush();
        // Cached database chats are shown right after flush clears the list, passing save=false
        // because they are already stored.
        if(chatList != null){
            loadAdapterChat(chatList, false);
        }
    }

    @Override
    protected void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Reloads from the first page. The setRefreshing call is guarded because this also runs from
     * onReceive and configureCurrentPerson, and any exception from the layout is ignored.
     */
    @Override
    public void onRefresh() {

        try {
            pullToRefreshLayout.setRefreshing(true);
        } catch (Exception e) { }

        flush();
        EventBus.getDefault().post(new ChatService.FindChatEvent(user, currentPerson, currentEvent, limit, offset));
    }

    /**
     * Resets paging to limit 20, offset 0 and counter 0 at once, while clearing the adapter and
     * reattaching the scroll listener is queued on the UI thread.
     */
    private void flush() {
        limit = 20;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDataList(new ArrayList<Chat>());
                configureScrollListener();
            }
        });
    }

    /**
     * Handles one page of server chats on the main thread. An empty page sets reachedEnd, and any
     * non-200 response only shows a snackbar.
     */
    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void onGotChatEvent(ChatService.GotChatEvent chatEvent){

        try {
            pullToRefreshLayout.setRefreshing(false);
        } catch (Exception e) { }


        if(chatEvent.response.code() == 200){
            List<Chat> list = chatEvent.response.body();

            if(list == null || list.isEmpty()){
                reachedEnd = true;
            }else{

                // offset 0 marks the first page after a flush: the list is cleared and counter
                // becomes 1 before the page is added.
                if(offset == 0){
                    counter++;
                    adapter.setDataList(new ArrayList<Chat>());
                }

                loadAdapterChat(list, true);

                //increment limit offset
                offset = limit * counter;
                counter++;
            }

        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }

    }

    /**
     * Each chat is rebuilt with sender and receiver set from the user and partner, with unread
     * ones marked viewed through setViewed. The list is reversed, so a newest-first page of [c3,
     * c2, c1] becomes [c1, c2, c3]. The new items are placed before everything already in the
     * adapter, so an older page ends up above the messages already shown.
     */
    private void loadAdapterChat(List<Chat> list, boolean save){
        List<Chat> items = new ArrayList<>();
        for(int index = list.size() - 1; index >= 0; index--){
            Chat chat = list.get(index);

            Person sender, receiver;
            if(user.getPersonID() == chat.getSenderID()){
                sender = user;
                receiver = currentPerson;
            }else{
                sender = currentPerson;
                receiver = user;
            }

            Chat c = new Chat(chat.getChatID(), sender, receiver, chat.getMessage(), chat.getDate(), chat.isViewed());
            if(!c.isViewed()){
                c.setViewed(true, user.getTokenID(), currentEvent, this);
            }

            // When save is true the chat as received is written, not the rebuilt copy, so the
            // stored row keeps the viewed flag it arrived with.
            if(save) {
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            items.add(c);
        }

        for(int i = 0; i < adapter.getCount(); i++){
            items.add((Chat) adapter.getItem(i));
        }
        adapter.setDataList(items);
        // Moves the list up by 100 pixels over 100 ms after the new items are inserted.
        listView.smoothScrollBy(-100, 100);
    }

    /**
     * A failed page request only stops the refresh indicator and shows a network error; paging
     * state is left as it was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindChatEventError(ChatService.FindChatEventError error){

        try {
            pullToRefreshLayout.setRefreshing(false);
        } catch (Exception e) { }

        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);

    }

    /**
     * Marker event with no fields, posted after each successful send.
     */
    public static class NewMessageInChat {

    }

    /**
     * Called through GlobalContents when a chat arrives for this conversation, and reloads it from
     * the first page.
     */
    @Override
    public void onReceive() {
        onRefresh();
    }
}
