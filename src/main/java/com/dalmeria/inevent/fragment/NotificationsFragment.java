/*
 * Shows the current event's notification feed in a pull-to-refresh list that loads pages of 20
 * items. On resume the fragment registers on the default EventBus and posts a request that reads
 * stored notifications on a background thread. If the database has any, they are posted back as a
 * list event built with true, the database case; otherwise a network refresh with a spinner is
 * scheduled on the main thread. Database and network lists both reach the same list handler, which
 * may wipe the table once, asks for the page to be saved, and gives the list to the UI loader. The
 * fields offset, counter and shouldResetDatabase are shared by onRefresh, the scroll listener and
 * the UI loader, and decide whether a page replaces or extends the list.
 */
package com.dalmeria.inevent.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * Tab fragment for notifications: the tab host can ask its type and scroll it to the top on
 * reselect, and the pull-to-refresh layout calls onRefresh on this instance.
 */
public class NotificationsFragment extends InEventFragment implements RecyclerRefreshLayout.OnRefreshListener, InEventTab {

    private View rootView = null;
    private ToolbarActivity mainActivity = null;
    private RecyclerRefreshLayout mPullToRefreshLayout;
    private RecyclerView recyclerView;

    private NotificationAdapter adapter;
    private View layoutNoContent;

    // Configurações controle permitir carregamento da lista
    private int offset = 0;
    /**
     * Pages shown since the last flush, used as a multiple of 20 when recomputing offset.
     */
    private int counter = 0;
    /**
     * Set only by refresh() and cleared at the end of onRefresh, so it marks just the one refresh
     * that was started from code rather than by a pull.
     */
    private boolean refreshFromCode = false;
    /**
     * Set by every flush; the first non-empty network page after that wipes the notification table
     * and clears it again.
     */
    private boolean shouldResetDatabase = false;

    // Objetos para listagem
    private Event currentEvent;
    private GlobalContents globalContents;
    private Person user;
    /**
     * Kept so the list's click listener, created before show() returns, can dismiss the
     * send-message dialog.
     */
    private AlertDialog dialog;


    @Override
    public Tab.Type getType() {
        return Tab.Type.NOTIFICATION;
    }

    /**
     * Scrolls the list back to the first item when the tab is selected again; it does nothing if
     * the view has not been created yet.
     */
    @Override
    public void onTabReSelect() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Turning on the options menu is what lets onOptionsItemSelected receive the send-message
        // action.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (ToolbarActivity) getActivity();
        Tool tool = GlobalContents.getTool(mainActivity);
        // Title comes from the tool's "notification" tab text, with the Flow string as fallback.
        mainActivity.getSupportActionBar().setTitle(tool.getTabText("notification", getString(R.string.Flow)));

        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        ImageView imagePlaceholder = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);
        imagePlaceholder.setImageResource(R.drawable.alertas_empty);
        textTitle.setText(R.string.text_no_content_flow_internal_title);
        textMessage.setText(R.string.text_no_content_flow_internal_message);

        mPullToRefreshLayout = (RecyclerRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        // Applies the app's shared refresh indicator to this layout before any refresh can start.
        RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);

        globalContents = GlobalContents.getGlobalContents(mainActivity);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is attached here rather than in onCreateView, so a pull cannot call
        // onRefresh before the adapter exists.
        mPullToRefreshLayout.setOnRefreshListener(this);

        adapter = new NotificationAdapter(mainActivity);

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Arguments may carry DIALOG_EXTRA with a message; the dialog is shown only when the flag
        // is true and the message is non-empty.
        if (getArguments() != null) {
            boolean dialogExtra = getArguments().getBoolean("DIALOG_EXTRA", false);
            String dialogMsg = getArguments().getString("DIALOG_EXTRA_MSG");

            if (dialogExtra && dialogMsg != null && !dialogMsg.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(getString(R.string.push_new_message_title));
                builder.setMessage(dialogMsg);
                builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                    }
                });
                // Not cancelable, so the message can only be closed with the OK button, whose
                // listener does nothing beyond the default dismiss.
                builder.setCancelable(false);

                builder.show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Builds a two-row chooser: row 0 sends a message to everyone in the event, row 1 first
        // opens a session picker.
        if (id == R.id.action_send_message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(R.string.dialog_send_message_title);

            // Contruir o Adaptador
            LayoutInflater inflater = mainActivity.getLayoutInflater();
            View actionBarView = inflater.inflate(R.layout.dialog_select_message, null);
            ViewGroup actionBarViewContainer = (ViewGroup) actionBarView;
            // The ListView is taken as the first child of the inflated layout, so that layout must
            // keep the list at index 0.
            ListView lv = (ListView)actionBarViewContainer.getChildAt(0);

            List<MenuEventAdapter.Data> dataList = new ArrayList<MenuEventAdapter.Data>();
            MenuEventAdapter.Data pattern1 = new MenuEventAdapter.Data();
            pattern1.title = mainActivity.getString(R.string.dialog_send_message_event);
            pattern1.subtitle = "";
            pattern1.icon = getString(R.string.md_event);
            pattern1.tag = 0;
            pattern1.badge = 0;
            dataList.add(pattern1);
            MenuEventAdapter.Data pattern2 = new MenuEventAdapter.Data();
            pattern2.title = mainActivity.getString(R.string.dialog_send_message_activity);
            pattern2.subtitle = "";
            pattern2.icon = getString(R.string.md_group);
            pattern2.tag = 1;
            pattern2.badge = 0;
            dataList.add(pattern2);

            MenuEventAdapter menuAdapter = new MenuEventAdapter(getActivity());
            menuAdapter.setDataList(dataList);
            menuAdapter.setSelectedPosition(-1);

            lv.setAdapter(menuAdapter);
            builder.setView(actionBarViewContainer);
            // The returned dialog is stored before the click listener is set, because the listener
            // dismisses it.
            dialog = builder.show();

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The id from the row's view holder picks the case; only 0 and 1 start an
                    // activity, and any other value just closes the dialog.
                    int i = ((MenuEventAdapter.ViewHolder) view.getTag()).identification.id;
                    switch (i) {
                        case 0:
                            // Enviar mensagem para os participantes deste evento
                            Intent intent = new Intent(mainActivity, SendMessageActivity.class);
                            intent.putExtra("TARGET", Constants.MESSAGE_EVENT);
                            // Started from the activity, so its onActivityResult gets the result.
                            mainActivity.startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                            mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                            break;
                        case 1:
                            // Selecionar uma sessão para que os participantes dela possam receber a mensagem
                            Intent selector = new Intent(mainActivity, LectureSelectorActivity.class);
                            mainActivity.startActivityForResult(selector, Constants.FOR_SELECTION_LECTURE);
                            mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                            break;
                        default:
                            break;
                    }
                    // Runs after every row click, whatever the case, so the chooser never stays
                    // open over the started activity.
                    dialog.dismiss();
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*****************************************************************************************************
     *****************************************************************************************************
     ********                                     CICLO DE VIDA                                   ********
     *****************************************************************************************************
     *****************************************************************************************************/

    // Eventos de ciclo de vida
    @Override
    public void onResume() {
        super.onResume();
        // Registration must come before the database load is posted below, or this fragment would
        // not receive its own event.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Atualizando a activity
        mainActivity = (ToolbarActivity) getActivity();

        // Garantir que a Main Activity está com a barra de título expandida
        if (mainActivity instanceof EventActivity) {
            EventActivity eventActivity = (EventActivity) mainActivity;
            eventActivity.uncollapseToolbar();
        }

        // Configurar a paginação
        configureEndlessScrollListener();

        // Configura globais
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        // The event and user are read again here, so a page request made after resume uses the
        // current selection.
        currentEvent = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        // Two screen views are recorded for the same event at the same moment.
        mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/notifications", 0, (new Date()).getTime()));
        mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/social", 0, (new Date()).getTime()));

        // Não pegar da rede a princípio, carregar do banco.
        EventBus.getDefault().post(new LoadNotificationsFromDBEvent());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops every subscriber below while the fragment is paused, so results that
        // arrive then are not delivered to it.
        EventBusHelper.unregister(EventBus.getDefault(), this);

        if (mPullToRefreshLayout != null) {
            // Clears a spinner left running by a request that may finish only after the fragment
            // has stopped listening.
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Marker event: posting it makes EventBus run the database read on a background thread.
     */
    private static class LoadNotificationsFromDBEvent {
    }

    /**
     * ASYNC runs the queries off the main thread, so nothing in this method may touch views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotificationsFromDBEvent(LoadNotificationsFromDBEvent event) {
        List<Notification> resultNotifications = new ArrayList<>();

        try {
            Dao<Notification, Integer> notificationDao = ContentHelper.getDbHelper(mainActivity).getNotificationDao();
            Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(getActivity()).getLectureDao();


            // Collects the activity IDs of this event's sessions, so notifications tied to a
            // session also match the event.
            List<Lecture> lectures = lectureDao.queryBuilder().where().eq("eventID", String.valueOf(currentEvent.getEventID())).query();
            List<String> lectureIDList = new ArrayList<>();
            for (int i = 0; i < lectures.size(); i++) {
                lectureIDList.add(String.valueOf(lectures.get(i).getActivityID()));
            }

            // Matches rows whose eventID is the current event or whose activityID is in the
            // session list.
            resultNotifications = notificationDao.queryBuilder().where().eq("eventID", currentEvent.getEventID()).or().in("activityID", lectureIDList).query();

            if (resultNotifications != null) {
                sortListOfNotifications(resultNotifications);
            }
        } catch (SQLException e) {
        }

        // An SQLException leaves the list empty, and refreshFeed then falls back to a network
        // refresh with a spinner.
        refreshFeed(resultNotifications);
    }

    /**
     * A non-empty list is posted as a list event built with true, the database case; a null or
     * empty one schedules refresh(true) on the main thread.
     */
    private void refreshFeed(List<Notification> resultNotifications) {
        if (resultNotifications != null && resultNotifications.size() > 0) {
            EventBus.getDefault().post(new NotificationService.NotificationListEvent(Response.success(resultNotifications), true));
        } else {
            refreshNotificationsOnMainThread(true);
        }
    }

    /**
     * Refresh notifications on main thread - Garante a exibição do progresso.
     *
     * @param showProgress exibe o progresso
     */
    private void refreshNotificationsOnMainThread(final boolean showProgress) {
        // Needed because the caller may be the async database subscriber, and refresh changes
        // views.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh(showProgress);
            }
        });
    }

    /**
     * With showProgress true the paging state is flushed first, so the next request starts at
     * offset 0 and the table is marked for reset.
     */
    public void refresh(boolean showProgress) {
        // Carregar a aba atual
        refreshFromCode = true;
        if (showProgress) {
            flushLoadNotification();
            mPullToRefreshLayout.setRefreshing(true);
        }

        // Goes through the same path as a user pull, but refreshFromCode is already set.
        onRefresh();
    }

    private void resetNotificationDatabase() {
        try {
            // The delete builder has no where clause, so every stored notification is removed; an
            // SQLException leaves the table as it was.
            Dao notificationDao = ContentHelper.getDbHelper(getActivity()).getNotificationDao();
            DeleteBuilder db = notificationDao.deleteBuilder();
            db.delete();
        } catch (SQLException e) {
        }
    }

    @Override
    public void onRefresh() {

        // Preparar o offset para carregamentos posteriores
        int currentOffset = 0;
        // A refresh started in code keeps the current offset once at least one full page (20) is
        // loaded; before that it reloads the first page in place. A user pull always restarts at
        // 0 and marks the table for reset.
        if (refreshFromCode) {
            if (offset >= 20) {
                currentOffset = offset;
            } else {
                flushLoadNotification();
            }
        } else {
            flushLoadNotification();
        }

        EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(user, currentEvent, "internal", 20, currentOffset));

        // Cleared here so the next pull by the user goes through the flush branch again.
        refreshFromCode = false;
    }

    /**
     * Returns paging to its first-page state. The next network page then replaces the list and
     * clears the stored notifications.
     */
    private void flushLoadNotification() {
        shouldResetDatabase = true;
        counter = 0;
        offset = 0;
    }

    /*****************************************************************************************************
     *****************************************************************************************************
     ********                                        EVENTOS                                      ********
     *****************************************************************************************************
     *****************************************************************************************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitEvent(InEvent.InEventerNotEnrolled event) {
        // The toast tells the user they are not enrolled in this event, and the spinner is stopped
        // because no list will arrive.
        ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());
        mPullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListNotificationsEvent(final NotificationService.NotificationListEvent event) {
        // A null or empty body is turned into an error flagged as empty content; this shows the
        // placeholder, when the list is empty, but no network snackbar.
        if (event.response.body() == null || event.response.body().isEmpty()) {
            EventBus.getDefault().post(new NotificationService.NotificationErrorEvent(new Throwable()).setEmptyContent(true));
        } else {
            final List<Notification> notifications = event.response.body();

            // Remover dados do banco
            if (!event.fromBd) {
                // Only a network page can clear the table, and only once per flush.
                if (shouldResetDatabase && !notifications.isEmpty()) {
                    resetNotificationDatabase();
                    shouldResetDatabase = false;
                }
            }

            // Salvar dados no banco
            if (!event.fromBd) {
                // Passes the current offset with the network response when asking for the page to
                // be saved.
                EventBus.getDefault().post(new NotificationService.NotificationListSaveEvent(event.response, getActivity().getApplicationContext(), offset));
            }

            loadNotificationsOnUiEvent(notifications, event.fromBd);
        }

        // Runs for database and network lists alike, when UpdateManager.shouldUpdate allows it for
        // the "notifications" key. For example, after a database load offset is 0, so
        // refresh(false) flushes and asks for the first page again without a spinner.
        if (UpdateManager.shouldUpdate("notifications", getActivity(), 75000)) {
            refreshNotificationsOnMainThread(event.response.body() == null || event.response.body().isEmpty());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadNotificationErrorEvent(NotificationService.NotificationErrorEvent event) {
        // Exibir um componente visivel para o usuário que ocorreu o erro

        if (adapter.getItemCount() == 0) {
            // The placeholder appears only when nothing is listed yet, so a failed next page keeps
            // the visible items.
            layoutNoContent.setVisibility(View.VISIBLE);
        }

        if (!event.isEmptyContent()) {
            // Empty-content errors are expected and only show the placeholder; other errors also
            // show the network snackbar.
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }

        mPullToRefreshLayout.setRefreshing(false);
    }

    // Evento para carregar a UI com a lista de notificações
    private void loadNotificationsOnUiEvent(List<Notification> notifications, boolean fromBd) {
        // Verifica se a UI precisa de notificações, e se chegou notificações importantes (RSVP por exemplo)
        if (notifications == null) {
            // A null list is treated as empty so the steps below can work on it.
            notifications = new ArrayList<>();
        }

        sortListOfNotifications(notifications);
        // The count is taken before the RSVP entry is removed. For example, a page of 20 whose
        // first item is an RSVP shows 19 rows but still moves offset by 20.
        int receivedCount = notifications.size();
        verifyRsvp(notifications);

        // Carrega todas as notificações no adapter, dependendo de como os dados foram recebidos
        if (offset == 0 || fromBd) {
            counter = 0;

            // The placeholder shows only when both the new list and the adapter are empty.
            if (notifications.size() == 0 && adapter.getItemCount() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            adapter.setDataList(notifications);
        } else {
            adapter.appendToDataList(notifications);
        }

        if (fromBd) {
            // A database list always yields offset 0, because counter was set to 0 just above.
            offset = 0 + ((counter) * 20);
        } else {
            // Example after a flush: first page of 20 gives offset 20 + 0 × 20 = 20; the next page
            // of 20 gives 20 + 1 × 20 = 40; the next gives 60.
            offset = receivedCount + ((counter) * 20);
        }


        counter++;
        mPullToRefreshLayout.setRefreshing(false);
    }

    private void sortListOfNotifications(List<Notification> notifications) {
        if (!notifications.isEmpty()) {
            // Ordenar pelo índice atual, em ordem crescente
            Collections.sort(notifications, new Comparator<Notification>() {
                @Override
                public int compare(Notification lhs, Notification rhs) {
                    if (lhs.getCurrentIdx() > rhs.getCurrentIdx()) {
                        return +1;
                    }
                    if (lhs.getCurrentIdx() < rhs.getCurrentIdx()) {
                        return -1;
                    }
                    return 0;
                }
            });
        }
    }

    private void verifyRsvp(List<Notification> notifications) {
        // Only the first item after sorting is checked. An RSVP entry there is removed from the
        // list and drives the RSVP bar instead of being shown as a row.
        if (notifications.size() > 0 && notifications.get(0).type.equals("rsvp")) {
            setupRsvp(notifications.get(0).rsvp);
            notifications.remove(0);
        }
    }

    private void setupRsvp(int rsvp) {
        // The RSVP bar belongs to the event activity, so nothing happens under any other activity.
        if (!(mainActivity instanceof EventActivity)) {
            return;
        }
        final EventActivity eventActivity = (EventActivity) mainActivity;

        Calendar now = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The event's end date is a string of seconds, multiplied by 1000 to get milliseconds.
        end.setTime(new Timestamp(Long.parseLong(currentEvent.getDateEnd()) * 1000));
        end.setTimeZone(TimeZone.getDefault());

        now.setTimeZone(TimeZone.getDefault());

        // Exibir o RSVP se ainda não foi respondido e o evento não terminou
        if (rsvp == -1 && now.getTimeInMillis() <= end.getTimeInMillis()) {
            eventActivity.rsvpLayout.setVisibility(View.VISIBLE);
            eventActivity.rsvpLayout.findViewById(R.id.actionAcceptRsvp).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Acts only on ACTION_UP: it sends acceptance (1) and hides the bar, returning
                    // true to consume the touch.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        EventBus.getDefault().post(new PersonService.SendRsvpEvent(user, currentEvent, 1));
                        eventActivity.rsvpLayout.setVisibility(View.GONE);
                        return true;
                    }
                    return false;
                }
            });
            eventActivity.rsvpLayout.findViewById(R.id.actionDeclineRsvp).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Same as accept, but sends 0 to decline.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        EventBus.getDefault().post(new PersonService.SendRsvpEvent(user, currentEvent, 0));
                        eventActivity.rsvpLayout.setVisibility(View.GONE);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            eventActivity.rsvpLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRsvpSuccessEvent(PersonService.SendRsvpSuccessEvent event) {
        // Confirms a sent RSVP with a success snackbar.
        SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.toastThankYouRSVP);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRsvpErrorEvent(PersonService.PersonErrorEvent event) {
        // Any person-service error that arrives while the fragment is resumed shows the generic
        // network snackbar.
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    private void configureEndlessScrollListener() {
        // Depends on onViewCreated having set a LinearLayoutManager; the cast fails with any other
        // kind.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.setOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemCount) {
                // Paging starts only when more than 10 items are listed, and the request uses
                // offset rather than current_page.
                if (totalItemCount > 10) {
                    // Carregar a próxima página
                    mPullToRefreshLayout.setRefreshing(true);
                    // The user is read from GlobalContents at scroll time instead of using the
                    // user field.
                    GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
                    Person p = globalContents.getAuthenticatedUser();

                    EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(p, currentEvent, "internal", 20, offset));
                }
            }
        });
    }
}
