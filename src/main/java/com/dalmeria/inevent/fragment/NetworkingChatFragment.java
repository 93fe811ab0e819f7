/*
 * Shows the chats of the current event's authenticated user as a pull-to-refresh list, fed either
 * from the server or from the local database. Both paths run over EventBus: onRefresh posts a
 * request to PersonService, whose reply lands in onLoadChatList, which stores each chat locally
 * and rebuilds personChatList. A LoadChatListFromBD event triggers an async database read that
 * answers with ChatLoadedFromBD. The DAOs are fetched in onResume, so the database path depends on
 * onResume having run first. The fragment listens for events from onViewCreated until
 * onDestroyView.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.NetworkingChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonObject;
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

public class NetworkingChatFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, NetworkingFragmentInterface {

    /**
     * Tag sent with each server request so the reply can be traced to this fragment; the favorites
     * fragment uses 3.
     */
    public static final int CLASS_ID = 1;

    private ToolbarActivity mainActivity;

    private Dao<Person, Integer> personDao;
    private Dao<PersonChat, Integer> personChatDao;

    private DatabaseHelper dh;

    private Person user;
    private Event event;

    private View layoutNoChat;
    private NetworkingChatAdapter adapter;
    private RecyclerView peopleChatRecyclerView;
    private RecyclerRefreshLayout mPullToRefreshLayout;

    private GlobalContents globalContents;

    /**
     * Does nothing before onViewCreated has built the adapter.
     */
    public void setTagFilter(List<Tag> tagFilter) {
        if (adapter != null) {
            adapter.setTagFilter(tagFilter, mainActivity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event, user and host activity are read once here and reused by every later call, so
        // a change of event needs a new fragment.
        globalContents = GlobalContents.getGlobalContents(getActivity());
        dh = ContentHelper.getDbHelper(getActivity());
        this.event = globalContents.getCurrentEvent();
        this.user = globalContents.getAuthenticatedUser();
        mainActivity = (ToolbarActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networking_chat, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutNoChat = view.findViewById(R.id.layoutNoChat);

        peopleChatRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        mPullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);

        // Item clicks and empty-state toggling below all go through this adapter, so it must exist
        // before any list is handed over.
        adapter = new NetworkingChatAdapter(mainActivity);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(peopleChatRecyclerView.getContext());
        peopleChatRecyclerView.setItemAnimator(new DefaultItemAnimator());
        peopleChatRecyclerView.setLayoutManager(mLayoutManager);
        peopleChatRecyclerView.setAdapter(adapter);

        view.findViewById(R.id.buttonSendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NetworkingFragment) getParentFragment()).pager.setCurrentItem(1);
            }
        });

        // On a first creation personChatList is still null, so the empty layout shows until a load
        // fills the list; after a view rebuild, a list kept from earlier hides it.
        if (personChatList == null || personChatList.size() == 0)
            layoutNoChat.setVisibility(View.VISIBLE);
        else
            layoutNoChat.setVisibility(View.GONE);

        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<NetworkingChatAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, NetworkingChatAdapter.ViewHolder viewHolder) {
                PersonChat personChat = viewHolder.data;

                Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                chatIntent.putExtra("personID", personChat.getPerson().getPersonID());
                getActivity().startActivity(chatIntent);
                GlobalContents.slideTransitionBegin(getActivity());

                Chat chat = personChat.getLastChat();
                // Marks the last chat as read locally and saves it, then redraws the adapter so
                // the row loses its unread state while ChatActivity opens.
                chat.setViewed(true, user.getTokenID(), event, mainActivity);
                chat.saveToBD(mainActivity);

                adapter.notifyDataSetChanged();

                mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/person/message", user.getPersonID(), new Date().getTime()));
            }
        });

        // Registered here rather than in onResume so replies still arrive while the fragment is
        // paused; the matching unregister is in onDestroyView.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Both DAOs are needed by loadChatListFromBD and loadChatListOnRecycler; if this
            // throws they stay null and those reads fail.
            this.personDao = dh.getPersonDao();
            this.personChatDao = dh.getPersonChatDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // UpdateManager decides from the "networking/chat" key and the 75000L interval whether to
        // hit the server; otherwise the cached database copy is shown.
        if (UpdateManager.shouldUpdate("networking/chat", getActivity(), 75000L)) {
            // refresh from the server after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 250);
        } else {
            EventBus.getDefault().post(new LoadChatListFromBD());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatNewMessage(ChatActivity.NewMessageInChat e) {
        onRefresh();
    }

    /**
     * Event types for the database round trip: the request carries nothing, and the reply carries
     * the list or null.
     */
    public static class LoadChatListFromBD {}
    public static class ChatLoadedFromBD {

        final List<PersonChat> personChatList;

        public ChatLoadedFromBD (List<PersonChat> personChatList) {
            this.personChatList = personChatList;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void loadChatListFromBD(LoadChatListFromBD loadChatListFromBD) {
        if (personChatList == null || personChatList.size() == 0) {
            try {
                QueryBuilder<PersonChat, Integer> qb = personChatDao.queryBuilder();
                Where<PersonChat, Integer> where = qb.where();
                where.eq("event_id", event.getEventID());
                qb.setWhere(where);
                qb.orderBy("date", false);

                personChatList = qb.query();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        EventBus.getDefault().post(new ChatLoadedFromBD(personChatList));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guarded because onPause can come before onViewCreated has set the layout.
        if (mPullToRefreshLayout != null)
            mPullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The reply arrives in onLoadChatList(ChatListEvent) on the main thread.
        EventBus.getDefault().post(new PersonService.LoadChatListEvent(user, event, CLASS_ID));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadChatList(PersonService.ChatListEvent chatListEvent) {
        // A null body means the request failed, and the list is kept as it was; the spinner is
        // stopped in either case.
        if (chatListEvent.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            loadChatListOnRecycler(chatListEvent);
        }
        mPullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadChatList(ChatLoadedFromBD chatLoadedFromBD) {
        if (chatLoadedFromBD.personChatList == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            addPersonListToAdapter(chatLoadedFromBD.personChatList);
        }
        mPullToRefreshLayout.setRefreshing(false);
    }

    private List<PersonChat> personChatList;

    /**
     * Builds a fresh list from the server reply, saving each person, chat and person-chat link
     * locally so the database path can show them later. An entry whose save or lookup throws is
     * skipped and the rest still load.
     */
    private synchronized void loadChatListOnRecycler(PersonService.ChatListEvent chatListEvent) {
        personChatList = new ArrayList<>();
        for (JsonResponse jsonChat : chatListEvent.response.body()) {

            JsonObject jsonLastChat = jsonChat.self.getAsJsonObject("lastChat");

            try {
                Person person = personDao.queryForId(jsonChat.self.get("personID").getAsInt());
                // Persons not yet stored locally are created from the reply's personID, name and
                // image and saved before the chat refers to them.
                if (person == null) {
                    person = new Person();
                    person.setPersonID(jsonChat.self.get("personID").getAsInt());
                    person.setName(jsonChat.self.get("name").getAsString());
                    person.setImage(jsonChat.self.get("image").getAsString());
                    person.saveToBD(mainActivity);
                }

                Chat chat;
                // The argument order depends on who sent the last message: if senderID equals the
                // other person's ID, person comes before user, otherwise user comes first. The
                // viewed flag is true only for the string "1".
                if (jsonLastChat.get("senderID").getAsInt() == person.getPersonID())
                    chat = new Chat(
                            jsonLastChat.get("chatID").getAsInt(),
                            person,
                            user,
                            jsonLastChat.get("message").getAsString(),
                            jsonLastChat.get("date").getAsLong(),
                            jsonLastChat.get("viewed").getAsString().equals("1"),
                            jsonChat.self.get("unreadMessages").getAsInt());
                else
                    chat = new Chat(
                            jsonLastChat.get("chatID").getAsInt(),
                            user,
                            person,
                            jsonLastChat.get("message").getAsString(),
                            jsonLastChat.get("date").getAsLong(),
                            jsonLastChat.get("viewed").getAsString().equals("1"),
                            jsonChat.self.get("unreadMessages").getAsInt());
                chat.saveToBD(getActivity());

                PersonChat personChat = new PersonChat(person, chat, event);
                personChat.saveToBD(getActivity());

                personChatList.add(personChat);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        addPersonListToAdapter(personChatList);
    }

    private void addPersonListToAdapter(List<PersonChat> personChatList) {
        // Empty state follows the list size; a null list would throw here, which is why the
        // database reply is null-checked before this call.
        if (personChatList.size() == 0)
            layoutNoChat.setVisibility(View.VISIBLE);
        else
            layoutNoChat.setVisibility(View.GONE);

        adapter.setDataList(personChatList);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return peopleChatRecyclerView;
    }
}
