/*
 * Lists the current event's people and lets the user pick one, returning that person's ID to the
 * host activity and closing it. Stored people are shown at once; when there are none, a network
 * load starts after 250 ms. LoadPeople requests the list, and on an HTTP 200 reply an AsyncTask
 * parses it off the main thread, writes each person to the database, saves the event, then swaps
 * in the new people and rebuilds the adapter. The search box filters the in-memory people by name
 * or headline on every keystroke. Each adapter row is a map keyed id, name, email, headline and
 * imageUri.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class PeopleSingleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View rootView = null;
    private ToolbarActivity mainActivity = null;
    private DatabaseHelper dh;
    /**
     * ORMLite DAO keyed by Integer, used from the background task to create or update each
     * downloaded person.
     */
    private Dao<Person, Integer> personDao;
    private GlobalContents globalContents;
    /**
     * Taken once in onCreate; every later load and search works on this event's people.
     */
    private Event event;
    private ListView peopleList;
    private PeopleAdapter adapter;
    /**
     * Only created when the stored list is empty, to post the delayed first refresh.
     */
    private Handler handler;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Source list for searches: it starts as the event's stored people and is replaced after each
     * successful download; while it is null, searching does nothing.
     */
    private List<Person> people = null;
    /**
     * Holds the latest search text; queryForPerson overwrites it with its lowercase form.
     */
    private String query = new String("");
    private boolean toSendMessage = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The database helper and event must be ready here, because onCreateView reads
        // event.getPeople() after populatePeople below has run.
        dh = ContentHelper.getDbHelper(getActivity());
        globalContents = GlobalContents.getGlobalContents(getActivity());
        event = globalContents.getCurrentEvent();

        try {
            personDao = dh.getPersonDao();
            // A SQLException here is printed and skipped, and onCreateView then works with
            // whatever people the event already holds.
            event.populatePeople(dh);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (globalContents == null) {
            globalContents = GlobalContents.getGlobalContents(getActivity());
        }

        mainActivity = (ToolbarActivity) getActivity();
        // The host must be a ToolbarActivity with a support action bar; the title is set on each
        // view creation.
        mainActivity.getSupportActionBar().setTitle(R.string.People);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_people, container, false);

        // Locate the ListView
        peopleList = (ListView) rootView.findViewById(R.id.listView);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);

        // Sets list view to pull to refresh layout
        mPullToRefreshLayout.setScrollView(peopleList);
        // Sets pull to refresh colors
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        // Populate adapter with stored data
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

        people = event.getPeople();

        // A null list counts as empty, so it also triggers a download.
        int nPeople = people != null ? people.size() : 0;

        if (nPeople == 0) {
            // With nothing stored, adapter stays unset and the list stays empty until the delayed
            // refresh's download completes.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 250);
        }
        else {
            // Copy elements to the adapter source
            for (int i = 0; i < nPeople; i++) {
                // Example: a stored person with ID 12 becomes a row map whose "id" is the string
                // "12", which the click handler parses back.
                HashMap<String, String> map = new HashMap<>();
                map.put("id", String.valueOf(people.get(i).getPersonID()));
                map.put("name", people.get(i).getName());
                map.put("email", people.get(i).getEmail());
                map.put("headline", people.get(i).getHeadline());
                map.put("imageUri", people.get(i).getImage());
                arrayList.add(map);
            }

            // Pass results to listViewAdapter Class
            adapter = new PeopleAdapter(mainActivity, arrayList);

            // Binds the Adapter to the ListView
            peopleList.setAdapter(adapter);
        }

        peopleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each row view carries its PeopleAdapter.ViewHolder as its tag, and the holder's
                // personID string is turned back into an int.
                PeopleAdapter.ViewHolder holder = (PeopleAdapter.ViewHolder) v.getTag();

                int entryID = Integer.parseInt(holder.personID);

                // The person ID is handed back as the activity's result code, not in an Intent, so
                // the caller reads it from resultCode.
                mainActivity.setResult(entryID);
                mainActivity.finish();
                // Both transition resources are applied right after finish, so the closing
                // animation uses them.
                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
            }
        });

        return rootView;
    }

    /**
     * Rebuilds the list from people, keeping only those whose name or headline contains the query,
     * ignoring case.
     */
    private void queryForPerson() {

        // people is null until onCreateView has read the event's people.
        if (people == null) {
            return;
        }

        int nPeople = people.size();

        // With an empty source list the current adapter is left as is; otherwise a new adapter is
        // built and bound for every query.
        if (nPeople > 0) {

            // Populate adapter with stored data
            ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

            // Example: typing "Dev" stores "dev", so a person with the headline "Android
            // Developer" matches, as does one named "Devon".
            query = query.toLowerCase();

            // An empty query matches every person, since every string contains the empty string,
            // so clearing the search restores the full list.
            for (int i = 0; i < nPeople; i++) {
                if (people.get(i).getName().toLowerCase().contains(query) ||
                        people.get(i).getHeadline().toLowerCase().contains(query)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(people.get(i).getPersonID()));
                    map.put("name", people.get(i).getName());
                    map.put("email", people.get(i).getEmail());
                    map.put("headline", people.get(i).getHeadline());
                    map.put("imageUri", people.get(i).getImage());
                    arrayList.add(map);
                }
            }

            // Pass results to listViewAdapter Class
            adapter = new PeopleAdapter(mainActivity, arrayList);

            // Binds the Adapter to the ListView
            peopleList.setAdapter(adapter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.people_old, menu);

        // The search action view comes from the item_search entry of the menu inflated above.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.item_search));
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submitting filters the same way typing does, and also hides the keyboard.
                query = newText;
                queryForPerson();
                GlobalContents.dismissKeyboard(mainActivity);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks the event as handled by this listener.
                query = newText;
                queryForPerson();

                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // The LoadPeople constructor starts the request itself, so no reference needs keeping.
            new LoadPeople();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh, the refresh menu item and the delayed first load all start a
        // LoadPeople.
        new LoadPeople();
    }

    /**
     * Network callback object: the constructor issues the request, and DefAPI reports back through
     * requestResults.
     */
    class LoadPeople extends Delegate {

        public LoadPeople() {
            // The spinner is cleared on every path through requestResults: no connection, a
            // non-200 status, or the end of the background parse.
            mPullToRefreshLayout.setRefreshing(true);
            // The authenticated user's token ID goes with the request, and this delegate is passed
            // to DefAPI to receive the reply.
            event.getPeople(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
        }

        @Override
        public Context getContext() {
            // Callbacks use the host activity as their context.
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }

        @Override
        public DefAPI getAPI() {
            // Returns null; the request above builds its own DefAPI.
            return null;
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String errorMessage) {

            // Without a connection only the spinner is stopped; a 200 reply is parsed in the
            // background, and any other status also just stops the spinner.
            final boolean succesful = hasInternet;

            if (!succesful) {
                mPullToRefreshLayout.setRefreshing(false);
            }

            else if (response.code() == 200) {

                // AsyncTask that parses the downloaded people in background,
                // stores them and loads them into the list view
                class LoadPeopleAsync extends AsyncTask<String, String, String> {

                    /**
                     * The parsed JSON reply, whose "data" array holds one object per person.
                     */
                    private JSONObject result;
                    /**
                     * Row maps built off the main thread and bound to the list in onPostExecute.
                     */
                    private ArrayList<HashMap<String, String>> peopleArray;
                    /**
                     * Stays null when the "data" array cannot be read, so the previous people are
                     * kept for searching.
                     */
                    private List<Person> loadedPeople;

                    public LoadPeopleAsync(JSONObject result) {
                        this.result = result;
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            JSONArray peopleList = result.getJSONArray("data");
                            int nPeople = peopleList.length();
                            // Built here and swapped into the in-memory list on the UI thread, so
                            // later searches filter the downloaded people.
                            loadedPeople = new ArrayList<>();
                            peopleArray = new ArrayList<>();

                            // Every person is written to the database and added to both lists in
                            // the same order, so the shown rows and the search source agree.
                            for (int i = 0; i < nPeople; i++) {
                                JSONObject jsonToEvent = peopleList.getJSONObject(i);
                                Person person = new Person(jsonToEvent);
                                try {
                                    // Trys to add person to database
                                    // if its already present then update data
                                    // if it's not present add a new one
                                    personDao.createOrUpdate(person);
                                } catch (SQLException e) {
                                    // A failed database write is printed and skipped; the person
                                    // still appears in the list.
                                    e.printStackTrace();
                                }
                                loadedPeople.add(person);

                                // Copy elements to the adapter source
                                HashMap<String, String> map = new HashMap<>();
                                map.put("id", String.valueOf(person.getPersonID()));
                                map.put("name", person.getName());
                                map.put("email", person.getEmail());
                                map.put("headline", person.getHeadline());
                                map.put("imageUri", person.getImage());
                                peopleArray.add(map);
                            }

                            // The event is saved only after all people have been stored.
                            event.saveToBD(mainActivity);

                            publishProgress();
                        } catch (JSONException e) {
                            // A parse error part way through leaves both lists holding the people
                            // read before it, and onPostExecute still shows them.
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {

                        // onPostExecute runs on the main thread, as the search listeners do, so
                        // replacing people here does not race with a search.
                        if (loadedPeople != null) {
                            people = loadedPeople;
                        }

                        // Pass results to listViewAdapter Class
                        adapter = new PeopleAdapter(mainActivity, peopleArray);

                        // Binds the Adapter to the ListView
                        peopleList.setAdapter(adapter);

                        // Ends the refresh spinner that the LoadPeople constructor turned on.
                        mPullToRefreshLayout.setRefreshing(false);
                    }
                }
                // Parses the response in background and fills the list on post execute
                new LoadPeopleAsync(result).execute("");
            }

            else
                mPullToRefreshLayout.setRefreshing(false);

        }

    }
}
