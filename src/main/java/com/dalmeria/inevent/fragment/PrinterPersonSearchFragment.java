/*
 * Kiosk screen that finds a person by typed text and hands the chosen person to the hosting
 * KioskActivity and an optional OnSearchFound listener. A submitted query is posted as an
 * EventSearchResults, which onSearch receives on an EventBus background thread and runs against
 * the local ORMLite person table. If partial search is on or nothing matches locally, loadPerson
 * posts a request to PersonService, and the PersonEvent, PersonListEvent or PersonErrorEvent reply
 * comes back to the main-thread handlers, filtered by TAG. What is matched depends on the
 * printer's search field: "email", "username", "name/email", or a '#'-separated feedback setting
 * whose last part is a question ID, whose question FeedbackHelperTotem loads. Bus subscriptions
 * exist only between onResume and onPause, and mRunningSearch lets only one query run at a time.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrinterSearchAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.FeedbackHelperTotem.Data;
import com.dalmeria.inevent.helper.FeedbackHelperTotem.TYPE;
import com.dalmeria.inevent.helper.Mask;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eightbitlab.com.blurview.BlurView;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The inherited activity field holds the hosting KioskActivity and is filled lazily from
 * getActivity where it may still be null; the feedback listener lets FeedbackHelperTotem report
 * loaded questions back here.
 */
public class PrinterPersonSearchFragment extends KioskActivity.PrinterFragment implements FeedbackHelperTotem.FeedbackListener {

    /**
     * Sent with every PersonService request and compared with ev.tag in each reply handler, so
     * replies meant for other screens are ignored; replies with a null tag are still handled.
     */
    public static final String TAG = "$PPSearch";
    private PrinterSearchAdapter mPrinterSearchAdapter;
    private View progressView;
    private RecyclerView mRecyclerView;
    /**
     * Set when a query is dispatched and cleared by the reply callbacks; while true, doQuerySearch
     * drops new submissions, so Enter and the search button cannot start overlapping searches.
     */
    private boolean mRunningSearch;
    private FrameLayout root;
    /**
     * Untrimmed text of the last dispatched query, which defaultResponseHandler compares with the
     * server result in exact non-feedback mode.
     */
    private String mSearchQuery;
    /**
     * Created on first use in findPeopleOnDB.
     */
    private Dao<Person, Integer> personDao;
    private TextView mSearchBy;
    private ImageView closeCircle;
    private OnSearchFound onSearchFound;
    private EditText mSearchView;
    private AlertDialog alertDialog;
    private Person person;
    private TextView txtBtnSearch;

    //feedback
    private FeedbackHelperTotem feedbackHelper;
    private ProgressDialog progressDialog;
    private Event currentEvent;
    /**
     * Feedback questions restored from saved state or taken from the activity; when non-null,
     * onResume reuses them instead of loading them over the network.
     */
    private List<FeedbackHelperTotem.Data> dataList = null;

    /**
     * Type of the feedback question being searched; CPF makes the masked input get unmasked before
     * it is queried.
     */
    private TYPE searchFieldType = null;

    /**
     * Kept so that a repeated question load can remove the previous mask watcher before adding a
     * new one, instead of stacking one per onResume.
     */
    private TextWatcher cpfMaskWatcher;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the home button.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_person_search, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchView = (EditText) view.findViewById(R.id.searchView);
        root = (FrameLayout) view.findViewById(R.id.root);
        closeCircle = (ImageView) view.findViewById(R.id.closeCircle);
        mSearchBy = (TextView) root.findViewById(R.id.searchBy);
        progressView = view.findViewById(R.id.progress);
        txtBtnSearch = (TextView) view.findViewById(R.id.txtBtnSearch);
        // Each user action calls renewTiming on the activity first, which restarts its timing
        // before the action runs.
        txtBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((KioskActivity) getActivity()).renewTiming();
                doQuerySearch(mSearchView.getText().toString());
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard state, so after a search it hides a keyboard
                // that is showing.
                imm.toggleSoftInput(0, 0);
            }
        });

        currentEvent = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();
        final KioskActivity kioskActivity = (KioskActivity) getActivity();

        final BlurView blurView = (BlurView) view.findViewById(R.id.ctnSearchView);
        // Blurs the activity's coordinator layout behind the search container, with a radius of 5.
        blurView.setupWith(kioskActivity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        mPrinterSearchAdapter = new PrinterSearchAdapter(getActivity(), root);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mPrinterSearchAdapter);

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((KioskActivity) getActivity()).renewTiming();
                // The button is enabled only from three characters on, so "ab" leaves it disabled.
                // The Enter key path does not check length, so doQuerySearch still runs for "ab".
                if (s.length() >= 3) {
                    closeCircle.setVisibility(View.VISIBLE);
                    txtBtnSearch.setBackgroundResource(R.drawable.button_next_options);
                    txtBtnSearch.setEnabled(true);
                } else {
                    closeCircle.setVisibility(View.GONE);
                    // Dropping below three characters also clears the shown results, so stale
                    // matches never sit beside a shortened query.
                    mPrinterSearchAdapter.setDataList(null);
                    txtBtnSearch.setBackgroundResource(R.drawable.button_search);
                    txtBtnSearch.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        closeCircle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((KioskActivity) getActivity()).renewTiming();
                closeCircle.setVisibility(View.GONE);
                mPrinterSearchAdapter.setDataList(null);
                // Clearing the text fires onTextChanged with length 0, which disables the button
                // as well.
                mSearchView.setText("");
            }
        });

        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                // Only ACTION_DOWN is handled, so the matching key-up does not start a second
                // search; returning true consumes the Enter key.
                if (keyevent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    ((KioskActivity) getActivity()).renewTiming();
                    doQuerySearch(mSearchView.getText().toString());
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);
                    return true;
                } else {
                    return false;
                }
            }
        });

        mPrinterSearchAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PrinterSearchAdapter.ViewHolder>() {

            // The tapped person is stored on the activity before the listener runs, so the
            // activity already holds it when onSearchFound is called; the result list is emptied
            // so it is not shown again when the screen returns.
            @Override public void onItemClick(View view, PrinterSearchAdapter.ViewHolder viewHolder) {
                mPrinterSearchAdapter.setDataList(null);
                if (activity == null) {
                    activity = (KioskActivity) getActivity();
                }

                activity.viewHolderPerson = viewHolder.person;

                ((KioskActivity) getActivity()).renewTiming();
                mPrinterSearchAdapter.setDataList(null);
                if (onSearchFound != null) {
                    onSearchFound.onSearchFound(viewHolder.person);
                }
                mPrinterSearchAdapter.setDataList(null);
                mPrinterSearchAdapter.setDataList(null);
            }
        });

        // verify if has savedInstanceState and get the dataList value for feedback
        if (dataList == null && savedInstanceState != null) {
            try {
                dataList = (List<FeedbackHelperTotem.Data>) savedInstanceState.getSerializable("dataList");
            } catch (Exception e) {

            }
        }

        // verify if current activity is KioskActivity and get the dataList value for feedback
        if (getActivity() instanceof KioskActivity && dataList == null) {
            dataList = ((KioskActivity) getActivity()).dataList;
        }
    }

    public OnSearchFound getOnSearchFound() {
        return onSearchFound;
    }

    public void setOnSearchFound(OnSearchFound onSearchFound) {
        this.onSearchFound = onSearchFound;
    }

    /**
     * True when the first '#' segment is "feedback": "feedback#12" splits into ["feedback","12"]
     * and returns true. A value with no '#' returns false. getSearchField must not be null when a
     * printer is configured, since contains is called on it directly.
     */
    public boolean isFeedbackSearch() {
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        if (eventPrinter != null) {
            String searchField = eventPrinter.getSearchField();
            if (searchField.contains("#")) {
                String[] result = searchField.split("#");
                if (result.length > 0) {
                    return result[0].equals("feedback");
                }
            }
        }
        return false;
    }

    /**
     * Returns the last '#' segment as the question ID, parsed by AbstractModel.parseInt with -1
     * passed as its fallback argument; "feedback#12" gives 12. A value with no '#', or no printer
     * config, gives -1.
     */
    public int getIntSearchField() {
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        if (eventPrinter != null) {
            String searchField = eventPrinter.getSearchField();
            if (searchField.contains("#")) {
                String[] result = searchField.split("#");
                if (result.length > 0) {
                    return AbstractModel.parseInt(result[result.length - 1], -1); //FIELD_ID
                }
            }
        }
        return -1;
    }

    /**
     * Builds the label that says what to type, using placeholder texts where the event defines
     * them and string resources otherwise. Any search field other than the three listed, and a
     * missing printer config, fall back to the email label.
     */
    public String getStringSearchField() {
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
        if (eventPrinter != null) {
            if (eventPrinter.getSearchField().equals("email")) {
                return placeholder.getFormEmail(getString(R.string.printer_registration_field_email));
            } else if (eventPrinter.getSearchField().equals("username")) {
                return placeholder.getFormUsername(getString(R.string.printer_registration_field_username));
            } else if (eventPrinter.getSearchField().equals("name/email")) {
                // The name-or-email resource is a format string that receives the email label.
                return String.format(getString(R.string.printer_registration_field_name_or_email), placeholder.getFormEmail(getString(R.string.printer_registration_field_email)));
            }
        }
        return placeholder.getFormEmail(getString(R.string.printer_registration_field_email));
    }

    @Override public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus replies that arrive while paused are
        // not delivered to this fragment.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Each return to the screen starts with an empty query, which through the text watcher
        // also clears results and disables the button.
        if (mSearchView != null) { // reset searchView value
            mSearchView.setText("");
        }

        // for feedback questions
        if (isFeedbackSearch()) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Event event = globalContents.getCurrentEvent();
            Person user = globalContents.getAuthenticatedUser();

            // Without an event or a signed-in user, the questions cannot be loaded, so an
            // UnauthorizedEvent is posted instead.
            if (event == null || user == null) {
                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();

                int eventID = event.getEventID();
                feedbackHelper = new FeedbackHelperTotem(this);

                // Cached questions go straight to feedbackLoadSuccess, skipping the network;
                // otherwise the helper loads the form questions and calls back on this listener.
                if (dataList == null) {
                    feedbackHelper.loadFeedback(FeedbackHelperTotem.SELECTION.form, user, eventID);
                } else {
                    feedbackLoadSuccess(dataList);
                }
            }

            // for common questions
        } else {
            String searchField = getStringSearchField();
            // Text input is set first so that a number type from a previous resume does not stick;
            // labels containing "cpf" or "cnpj" in any case then switch to numeric input.
            mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
            if (searchField.toLowerCase().contains("cpf") || searchField.toLowerCase().contains("cnpj")) {
                mSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);

            }
            mSearchBy.setText(searchField);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (dataList != null) {
                // If the list is not Serializable the cast throws; that is swallowed, so the rest
                // of the state still saves without it.
                outState.putSerializable("dataList", (Serializable) dataList);
            }
        } catch (Exception e) {

        }
    }

    @Override public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Empties the query and returns focus to the field for the next visitor.
     */
    public void clearViews() {
        if (mSearchView != null) {
            mSearchView.setText("");
            mSearchView.requestFocus();
        }
    }

	/* Event listeners */

    private void doQuerySearch(String query) {
        // Blank or whitespace-only input is ignored, and so is any query sent while another is
        // running.
        if (query == null || query.trim().length() == 0) {
            return;
        }

        if (mRunningSearch) {
            return;
        }

        mRunningSearch = true;

        mSearchQuery = query;

        // Picked up by onSearch on a background thread, which runs the local database query.
        EventBus.getDefault().post(new EventSearchResults(query));
    }

    /**
     * ASYNC delivery keeps the database query off the main thread; all view and flag changes go
     * back through runOnUiThread. A remote lookup follows in partial mode or on zero local hits,
     * and directly after an SQLException.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSearch(final EventSearchResults ev) {
        final EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        try {
            final List<Person> peopleList = findPeopleOnDB(ev);
            getActivity().runOnUiThread(new Runnable() {

                @Override public void run() {
                    mPrinterSearchAdapter.setDataList(peopleList);
                    mRunningSearch = false;
                    if ((eventPrinter != null && eventPrinter.isSearchPartial()) || peopleList.size() == 0) {
                        // ev.text is read after findPeopleOnDB, so in CPF feedback mode it is
                        // already unmasked here.
                        loadPerson(ev.text.trim());
                    }
                }
            });
        } catch (SQLException e) {
            getActivity().runOnUiThread(new Runnable() {

                @Override public void run() {
                    mRunningSearch = false;
                    loadPerson(ev.text.trim());
                }
            });
        }
    }

    /**
     * Chooses the where clause by mode: partial first, then feedback, then the exact field modes.
     * Each mode compares the raw trimmed text and also its AbstractModel.getAsAscii form against
     * the matching ascii columns. Without a printer config no where clause is set, and the query
     * returns up to 30 rows unfiltered.
     */
    public List<Person> findPeopleOnDB(EventSearchResults ev) throws SQLException {
        if (personDao == null) {
            personDao = ContentHelper.getDbHelper(getActivity()).getPersonDao();
        }

        QueryBuilder<Person, Integer> qb = personDao.queryBuilder();
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        String asciiText = AbstractModel.getAsAscii(ev.text.trim());
        if (eventPrinter != null) {
            if (eventPrinter.isSearchPartial()) {
                mountPartialSearchQueryBuild(ev, qb, eventPrinter);
            } else if (isFeedbackSearch()) {
                // Unmasking writes back into ev.text, so later readers of the same event see the
                // unmasked value. asciiText was computed before this step.
                if (searchFieldType == TYPE.CPF) {
                    ev.text = Mask.unmask(ev.text);
                }
                qb.where().eq("feedbackAnswer", ev.text.trim())
                        .or().eq("asciiFeedbackAnswer", asciiText);
            } else if (eventPrinter.getSearchField().equals("email")) {
                qb.where().eq("email", ev.text.trim())
                        .or().eq("username", ev.text.trim())
                        .or().eq("asciiEmail", asciiText)
                        .or().eq("asciiUsername", asciiText);
            } else if (eventPrinter.getSearchField().equals("name/email")) {
                qb.where().eq("email", ev.text.trim())
                        .or().eq("name", ev.text.trim())
                        .or().eq("username", ev.text.trim())
                        .or().eq("asciiEmail", asciiText)
                        .or().eq("asciiName", asciiText)
                        .or().eq("asciiUsername", asciiText);
            } else {
                qb.where().eq("username", ev.text.trim())
                        .or().eq("asciiUsername", asciiText);
            }
        }
        // Caps local results at 30 rows.
        qb.limit(30);

        PreparedQuery<Person> pq = qb.prepare();
        List<Person> peopleList = personDao.query(pq);
        if (activity == null)
            activity = (KioskActivity) getActivity();

        // When the activity sets ignorePreCache, the local rows are dropped, so onSearch sees zero
        // hits and asks the server.
        if (activity.ignorePreCache) {
            peopleList.clear();
        }

        return peopleList;
    }

    // Builds a LIKE query on the configured search field
    public void mountPartialSearchQueryBuild(EventSearchResults ev, QueryBuilder<Person, Integer> qb, EventPrinter eventPrinter) throws SQLException {
        String asciiText = AbstractModel.getAsAscii(ev.text.trim());
        if (eventPrinter.getSearchField().equals("email")) {
            qb.where().like("email", "%" + ev.text.trim() + "%").or().
                    like("username", "%" + ev.text.trim() + "%").or().
                    like("asciiEmail", "%" + asciiText + "%").or().
                    like("asciiUsername", "%" + asciiText + "%");
        } else if (eventPrinter.getSearchField().equals("name/email")) {
            qb.where().like("email", "%" + ev.text.trim() + "%").or().
                    like("username", "%" + ev.text.trim() + "%").or().
                    like("name", "%" + ev.text.trim() + "%").or().
                    like("asciiEmail", "%" + asciiText + "%").or().
                    like("asciiUsername", "%" + asciiText + "%").or().
                    like("asciiName", "%" + asciiText + "%");
        } else if (eventPrinter.getSearchField().equals("username")) {
            qb.where().like("username", "%" + ev.text.trim() + "%").or().
                    like("asciiUsername", "%" + asciiText + "%");
        } else {
            qb.where().like("feedbackAnswer", "%" + ev.text.trim() + "%").or().
                    like("asciiFeedbackAnswer", "%" + asciiText + "%");
        }
    }

    /**
     * Shows the inline progress view when the layout has one, and otherwise an activity dialog.
     * The request type is chosen in order: partial-mode find, feedback answer lookup by question
     * ID, then an exact person lookup.
     */
    private void loadPerson(String text) {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            activity.createProgressDialog(
                    getString(R.string.progress_please_wait));
        }
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        if (eventPrinter != null && eventPrinter.isSearchPartial()) {
            EventBus.getDefault().post(new PersonService.LoadEventFindPersonEvent(activity.user, activity.event, eventPrinter.getSearchField(), text, TAG));
        } else if (isFeedbackSearch()) {
            String answer = text;
            if (searchFieldType == TYPE.CPF) {
                // Same unmasking as the local query, so the server gets the plain CPF.
                answer = Mask.unmask(answer);
            }
            EventBus.getDefault().post(new PersonService.GetPersonByFeedback(activity.user, getIntSearchField(), answer, TAG));
        } else {
            EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(activity.user, activity.event, text, TAG));
        }
    }

    /**
     * Handles a single-person reply. In feedback mode a non-200 response only hides progress and
     * leaves the list and dialogs untouched; every other reply goes to defaultResponseHandler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(final PersonService.PersonEvent ev) {
        if (ev.tag == null || ev.tag.equals(TAG)) {
            if (isFeedbackSearch()) {
                if (ev.response.code() != 200) {
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    } else {
                        activity.dismissProgressDialog();
                    }
                } else {
                    defaultResponseHandler(ev);
                }
            } else {
                defaultResponseHandler(ev);
            }
        }
    }

    /**
     * Callback called when data is returned by the API.
     *
     * @param ev Contains the request's parameters and response information.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonList(final PersonService.PersonListEvent ev) {
        if (ev.tag == null || ev.tag.equals(TAG)) {
            // Hide the progressbar
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            } else {
                activity.dismissProgressDialog();
            }
            mRunningSearch = false;

            // Append the returned people that are not listed yet
            List<Person> dataList = mPrinterSearchAdapter.getDataList();
            List<Person> candidates = new ArrayList<>();
            if (ev.response.body() != null && ev.response.body().size() > 0) {
                for (Person candidate : ev.response.body()) {
                    boolean exists = false;
                    for (Person person : dataList) {
                        if (candidate.getPersonID() == person.getPersonID()) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        candidates.add(candidate);
                    }
                }
            }

            dataList.addAll(candidates);

            // The not-found dialog appears only when neither local nor server results exist.
            if (dataList.size() == 0) {
                mPrinterSearchAdapter.setDataList(null);
                displayUserNotFoundDialog();
            } else {
                mPrinterSearchAdapter.setDataList(dataList);
            }
        }
    }

    /**
     * The dismiss button has no listener, so it only closes the dialog.
     */
    private void displayUserNotFoundDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_scanner_user_not_found, null, false);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
                .setPositiveButton(R.string.buttonDismiss, null).create();
        dialog.show();
    }

    public void defaultResponseHandler(PersonService.PersonEvent ev) {
        // Hides progress and frees the search guard before judging the body, so errors and
        // mismatches both leave the screen ready for a new query.
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

        // Hide the progressbar
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        } else {
            activity.dismissProgressDialog();
        }
        mRunningSearch = false;
        // Error
        if (ev.response.body() == null) {
            mPrinterSearchAdapter.setDataList(null);
            displayUserNotFoundDialog();
        } else {
            // Success
            Person item = ev.response.body();
            // The fetched person is written to the local database, so the next local search can
            // find it without the server.
            item.saveToBD(getActivity());
            // For exact non-feedback searches, a server result is only accepted when its email or
            // username equals the typed query exactly, compared case-sensitively.
            if (isFeedbackSearch() || (eventPrinter != null && eventPrinter.isSearchPartial()) || item.getEmail().equals(mSearchQuery) || mSearchQuery.equals(item.getUsername())) { // check if item is a valid user
                // A server hit replaces any local results with this single person.
                List<Person> person = new ArrayList<>();
                person.add(item);
                mPrinterSearchAdapter.setDataList(person);
            } else {
                mPrinterSearchAdapter.setDataList(null);
                displayUserNotFoundDialog();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(final PersonService.PersonErrorEvent ev) {
        // Any failed request tagged for this screen ends the search and shows the not-found
        // dialog.
        if (ev.tag == null || ev.tag.equals(TAG)) {
            mRunningSearch = false;
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            } else {
                activity.dismissProgressDialog();
            }
            displayUserNotFoundDialog();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (activity == null) {
            activity = (KioskActivity) getActivity();
        }

        // While the screen is locked, back is consumed without leaving.
        if (activity.lockScreen) {
            return true;
        }

        // Otherwise back goes to the mode selector screen; both paths return true, so the back
        // press is always consumed here.
        activity.loadFragment(KioskActivity.Screen.ModeSelector, KioskActivity.Screen.Search);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFeedbackNext(TYPE type) {
        // callback to get field type
    }

    public void configureQueryByFeebackListener() {

    }

    @Override public void onFeedbackSubmit(JsonArray answer) {
        // callback when user click to submit feedback question
    }

    @Override public void onFeedbackBack() {
        // callback when user click to come back to initial screen of search
    }

    @Override public void feedbackViewsSuccess() {
    }

    @Override public void feedbackViewsNoFeedback() {
    }

    /**
     * The parameter shadows the field and is not stored here, so the field only ever holds lists
     * restored from saved state or taken from the activity. The loop picks the question whose
     * feedbackID equals getIntSearchField; if none matches, the label and input type stay
     * unchanged.
     */
    @Override public void feedbackLoadSuccess(List<Data> dataList) {
        // callback when success to get feedback questions
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        int feedbackID = getIntSearchField();
        for (Data data : dataList) {
            if (data.feedbackID == feedbackID) {
                // base on feedbackID verify question
                String question = data.getTitle();
                if (mSearchView != null) {
                    mSearchBy.setText(question); //get title of question to search field
                    mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                searchFieldType = data.type;
                if (searchFieldType == TYPE.CPF && mSearchView != null) {
                    // The CPF question gets the mask pattern and numeric input. The watcher below
                    // reapplies the mask to the current text on every change, replacing any
                    // watcher added by an earlier load.
                    Mask.mask("###.###.###-##", "", mSearchView);
                    mSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    if (cpfMaskWatcher != null) {
                        mSearchView.removeTextChangedListener(cpfMaskWatcher);
                    }
                    cpfMaskWatcher = new TextWatcher() {

                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                            Mask.mask("###.###.###-##", s.toString(), mSearchView);
                        }

                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override public void afterTextChanged(Editable s) {
                        }
                    };
                    mSearchView.addTextChangedListener(cpfMaskWatcher);
                }
                break;
            }
        }
    }

    /**
     * Without the questions the search cannot be set up, so the progress dialog is closed and the
     * not-found dialog shown.
     */
    @Override public void feedbackLoadError() {
        // callback when failed to get questions. Search need the questions
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        displayUserNotFoundDialog();
    }


    /**
     * Called with the person the visitor tapped in the result list.
     */
    public interface OnSearchFound {
        void onSearchFound(Person person);
    }

    public static class EventSearchResults {
        /**
         * Left mutable because findPeopleOnDB may replace it with the unmasked CPF, and onSearch
         * then reads that value for the remote lookup.
         */
        public String text;

        public EventSearchResults(String text) {
            this.text = text;
        }
    }
}
