/*
 * Shows the current event's speakers, grouped by category, in a pull-to-refresh list that a search
 * box can filter. onCreate loads the speakers stored in the local database into the event, and
 * onViewCreated shows them at once, then schedules a network refresh. Each refresh builds a
 * LoadSpeakers, whose constructor sends the request. Its requestResults parses the answer in a
 * background task, stores each speaker, links its lectures, and swaps in the new list. Search text
 * filters that list on name or headline and rebuilds only the adapter, leaving the stored list
 * unchanged.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TextUtil;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.HeaderListView;
import com.j256.ormlite.dao.Dao;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Implementing OnRefreshListener lets the swipe gesture call onRefresh directly. InEventTab lets
 * the host ask for the tab type and report re-selection.
 */
public class SpeakersFragment extends InEventFragment implements SwipeRefreshLayout.OnRefreshListener, InEventTab {

    private View rootView;
    private ToolbarActivity mainActivity = null;
    private GlobalContents globalContents;
    private Event event;
    /**
     * Full, unfiltered list from the database or the last successful load. Search results go only
     * to the adapter and are never stored here.
     */
    private List<Speaker> speakerList;
    /**
     * Current search text. queryForSpeaker replaces it with its lowercased, accent-stripped form.
     */
    private String query;

    private Dao<Speaker, Integer> speakerDao;
    private Dao<Lecture, Integer> lectureDao;

    private DatabaseHelper dh;

    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

    private HeaderListView listView;
    private View layoutNoContent;
    private Tool tool;

    /**
     * A new adapter replaces this one on every mountListOfSpeaker call, including each search
     * keystroke.
     */
    private SpeakerAdapter adapter;

    /**
     * Starts with an empty list so size checks made before the first load never meet null.
     */
    public SpeakersFragment() {
        rootView = null;
        mainActivity = null;
        speakerList = new ArrayList<>();
        query = new String("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The database helper must be set before the DAOs and populateSpeakers below can use it.
        this.dh = ContentHelper.getDbHelper(getActivity());
        globalContents = GlobalContents.getGlobalContents(getActivity());
        tool = GlobalContents.getTool(getActivity());
        event = globalContents.getCurrentEvent();
        mainActivity = (ToolbarActivity) getActivity();

        try {
            speakerDao = this.dh.getSpeakerDao();
            lectureDao = this.dh.getLectureDao();
            // Fills the event from the local database so onViewCreated can show cached speakers
            // before the network answers. A SQLException is only printed, and the DAOs may then
            // stay null.
            event.populateSpeakers(this.dh);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_speakers, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Title comes from the tool's tab text for the "speaker" key, with the string resource as
        // fallback.
        mainActivity.getSupportActionBar().setTitle(tool.getTabText("speaker", getString(R.string.Speaker)));

        listView = (HeaderListView) rootView.findViewById(R.id.listView);
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);

        ImageView imagePlaceholder = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        imagePlaceholder.setBackgroundResource(R.drawable.palestrantes_empty);
        textTitle.setText(R.string.text_no_content_speakers_title);
        textMessage.setText(R.string.text_no_content_speakers_message);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        mainActivity.setEmptyText(getString(R.string.noSpeakers));

        // getSpeakers may return null, so an empty list takes its place and later size checks stay
        // safe.
        if ((speakerList = event.getSpeakers()) == null) {
            speakerList = new ArrayList<>();
        }

        mountListOfSpeaker(speakerList);

        // Start the first refresh after a short delay; show the spinner only when nothing is cached
        Handler startRefreshHandler = new Handler(Looper.getMainLooper());

        startRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // speakerList is read when the runnable runs, 125 ms later, not when it is posted.
                if (speakerList.size() > 0) {
                    refresh(false);
                } else {
                    refresh(true);
                }
            }
        }, 125);
    }

    /**
     * The parameter shadows the field, so a filtered subset can be shown without replacing
     * speakerList.
     */
    public void mountListOfSpeaker(List<Speaker> speakerList) {
        List<SpeakerAdapter.Category> speakerListByCategory = SpeakerAdapter.mountSpeakersByCategory(speakerList);

        adapter = new SpeakerAdapter(speakerListByCategory, mainActivity);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes the activity again after resume so callbacks use the current host.
        mainActivity = (ToolbarActivity) getActivity();
    }

    /**
     * Example: typing "Ana" gives the query "ana", which matches a speaker named "Mariana" or one
     * whose headline contains "ana". An empty query matches every speaker, because contains("") is
     * always true.
     */
    private void queryForSpeaker() {
        if (speakerList == null) {
            return;
        }

        // With an empty list nothing is filtered and the current adapter stays as it is.
        if (speakerList.size() > 0) {
            List<Speaker> speakerFounded = new ArrayList<>();
            // Iterates over a shallow copy of the list.
            List<Speaker> speakerWithoutFilter = (List<Speaker>) ((ArrayList<Speaker>) speakerList).clone();

            query = TextUtil.removeAccentuation(query.toLowerCase());

            for (Speaker speaker: speakerWithoutFilter) {
                String speakerName =  TextUtil.removeAccentuation(speaker.getName().toLowerCase());
                String speakerHeadline = TextUtil.removeAccentuation(speaker.getHeadline().toLowerCase());

                if (speakerName.contains(query) || speakerHeadline.contains(query)) {
                    speakerFounded.add(speaker);
                }
            }

            this.mountListOfSpeaker(speakerFounded);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        // The search view belongs to the activity layout, not to this fragment's root view.
        MaterialSearchView searchView = (MaterialSearchView) getActivity().findViewById(R.id.search_view);
        searchView.setMenuItem(menu.findItem(R.id.action_search));
        searchView.setHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and change both filter again; submit also hides the keyboard.
                SpeakersFragment.this.query = query;
                queryForSpeaker();
                GlobalContents.dismissKeyboard(mainActivity);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                SpeakersFragment.this.query = newText;
                queryForSpeaker();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_refresh:
                // Building LoadSpeakers sends the request, and the instance is handed to DefAPI as
                // the callback, so the local variable needs no further use.
                LoadSpeakers model = new LoadSpeakers();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * The spinner is shown only when asked for, but a request is always sent.
     */
    private void refresh(boolean refreshing) {
        if (refreshing) {
            mPullToRefreshLayout.setRefreshing(true);
        }

        onRefresh();
    }

    @Override
    public void onRefresh() {
        LoadSpeakers model = new LoadSpeakers();
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.SPEAKER;
    }

    /**
     * listView is null until onViewCreated, so a re-selection before that does nothing.
     */
    @Override
    public void onTabReSelect() {
        if (listView != null && listView.getListView() != null) {
            listView.getListView().smoothScrollToPosition(0);
        }
    }

    /**
     * Network callback for one speaker lookup. The constructor sends the authenticated user's
     * token and the current event ID, and the answer arrives in requestResults.
     */
    class LoadSpeakers extends Delegate {
        public LoadSpeakers() {
            // Chama o metodo do server passando o TOKEN ID, o ID do evento, e uma instancia da classe
            Speaker.find(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(globalContents.getCurrentEvent().getEventID()), new DefAPI(this));
        }

        public DefAPI getAPI() {
            return null;
        }

        public Context getContext() {
            return mainActivity;
        }

        /**
         * Speaker loading needs no image callbacks.
         */
        public void bitmapDelegate(Bitmap bm, int i, int id) {

        }

        /**
         * Handles three cases: no connection, a non-200 code, and 200. Only 200 parses data. The
         * other two show the network-error snackbar, pick the empty layout or the list from the
         * cached speakers, and stop the spinner.
         */
        public void requestResults(boolean hasInternet, Response<String> response, final JSONObject result, String identifier) {
            if (hasInternet) {
                if (response.code() == 200) {
                    // Parsing and database writes run in doInBackground, and view updates wait for
                    // onPostExecute on the main thread.
                    class LoadSpeakersAsync extends AsyncTask<String, String, String> {
                        private JSONObject result;
                        private List<Speaker> loaded;

                        public LoadSpeakersAsync(JSONObject result) {
                            this.result = result;
                        }

                        @Override
                        protected String doInBackground(String... params) {
                            try {
                                JSONArray jsonSpeakers = result.getJSONArray("data");
                                int lengthSpeaker = jsonSpeakers.length();
                                // The list is replaced once parsing ends, so a failed parse
                                // leaves only the speakers read before the error.
                                loaded = new ArrayList<>();

                                for (int i = 0; i < lengthSpeaker; i++) {
                                    // Each JSON object becomes a Speaker, and createOrUpdate
                                    // inserts it or overwrites the stored row.
                                    Speaker speaker = new Speaker(jsonSpeakers.getJSONObject(i));

                                    try {
                                        speakerDao.createOrUpdate(speaker);

                                        // Each activity ID is looked up in the local lecture
                                        // table, and only lectures found there are bound. A
                                        // missing activityID queries ID 0 and is bound only if
                                        // such a row exists.
                                        JSONArray jsonLectures = jsonSpeakers.getJSONObject(i).getJSONArray("activities");

                                        for (int j = 0; j < jsonLectures.length(); j++) {
                                            Lecture lecture = lectureDao.queryForId(jsonLectures.getJSONObject(j).optInt("activityID", 0));

                                            if (lecture != null) {
                                                speaker.bindLecture(lecture, mainActivity);
                                            }
                                        }

                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }

                                    speaker.bindEvent(event, mainActivity);
                                    loaded.add(speaker);
                                }

                                // The event is saved once, after every speaker has been bound.
                                event.saveToBD(mainActivity);

                                publishProgress(new String[]{});
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String file_url) {
                            // loaded stays null only when reading the "data" array fails. In that
                            // case the previous speakerList is kept.
                            if (loaded != null) {
                                speakerList = loaded;
                            }

                            // An empty result shows the no-content layout; otherwise the list
                            // stays visible.
                            if (speakerList.size() == 0) {
                                layoutNoContent.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            } else {
                                layoutNoContent.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }

                            // Rebuilds from the full list, so any search filter on screen is
                            // dropped after a load.
                            mountListOfSpeaker(speakerList);
                            mPullToRefreshLayout.setRefreshing(false);
                        }
                    }

                    // The "" argument is ignored, because doInBackground reads only the JSON
                    // passed to the constructor.
                    new LoadSpeakersAsync(result).execute("");
                } else {
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

                    if (speakerList.size() == 0) {
                        layoutNoContent.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        layoutNoContent.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                    mPullToRefreshLayout.setRefreshing(false);
                }
            } else {
                if (speakerList.size() == 0) {
                    layoutNoContent.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    layoutNoContent.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                mPullToRefreshLayout.setRefreshing(false);
            }
        }
    }
}
