/*
 * Shows an event schedule as a pager with one page and one tab per day. A network request, with
 * LoadSchedule as its delegate, returns lectures; approved ones become modelList, and for a
 * signed-in user meetings are fetched and merged in. resumeLoader then splits the models into
 * per-day lists in splitList and builds one ScheduleDayFragment per list, plus a custom tab view
 * for each. Each page reads its own day from the parent's splitList by its pos argument, and
 * registers its RecyclerView back through setRecyclerView so the swipe-to-refresh callback can
 * check the visible list. Search and tag filters work on the cached modelList without a new
 * request. onActivityResult either adds a picked lecture and binds it, or reloads.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.PersonScheduleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class OldScheduleFragment extends Fragment {


    /**
     * Pager adapter whose page list is replaced on every load; getFragmentForDay searches its
     * pages.
     */
    private SchedulePagerAdapter adapter;

    private ToolbarActivity mainActivity = null;

    private DatabaseHelper dh = null;
    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Meeting, Integer> meetingDao = null;

    /**
     * One list per day, in model order, rebuilt on resumeLoader's background thread. Each
     * ScheduleDayFragment reads the entry at its pos through getParentFragment.
     */
    private Vector<List<SortableModel>> splitList;
    /**
     * Full result of the last successful load: approved lectures, then meetings once they arrive.
     * It stays null until a load succeeds. Search and tag filters always start from this list and
     * never overwrite it.
     */
    private List<SortableModel> modelList;

    private View layoutNoLectures;

    private GlobalContents globalContents;

    private TabLayout tablayout;

    private SwipeRefreshLayout swipeRefreshLayout;
    private CoordinatorLayout coordinatorLayout;

    private boolean lockSRL = false;

    /**
     * Indexed by pager position. Slots can hold null when a later page registered before an
     * earlier one.
     */
    private List<RecyclerView> pagerRecyclerView = new ArrayList<>();

    private View buttonRefresh;
    private View scheduleContainer;

    private MViewPager pager;

    /**
     * Tags chosen in the filter dialog. LoadSchedule(boolean) resets it, and so does a tag filter
     * that matches nothing.
     */
    private List<Tag> filteredTags = new ArrayList<>();

    private View progressBarLayout;
    private Person user;

    private View rootView;

    /**
     * Set only when the host is PersonScheduleActivity. In that case loads, binds and meeting
     * creation are made for this person instead of the signed-in user.
     */
    private Person userFromSchedule = null;
    private boolean usersSchedule = false;

    /**
     * Called by each day page from its onViewCreated. Example: if page 2 registers first on an
     * empty list, the list grows to [null, null, null] and index 2 then gets the view; pages 0 and
     * 1 fill their slots later.
     */
    public void setRecyclerView(int position, RecyclerView recyclerView){

        // Pads with empty slots up to position, then replaces, so indexes match pager positions
        // whatever order pages register in.
        while (pagerRecyclerView.size() <= position)
            pagerRecyclerView.add(null);
        pagerRecyclerView.set(position, recyclerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // If the DAO lookup throws, the exception is only printed and lectureDao and meetingDao
        // stay null.
        dh = ContentHelper.getDbHelper(getActivity());
        try {
            lectureDao = dh.getLectureDao();
            meetingDao = dh.getMeetingDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The host must be a ToolbarActivity. Its fab, coordinatorLayout and action bar are used
        // directly, and another host throws ClassCastException here.
        mainActivity = (ToolbarActivity) getActivity();

        splitList = new Vector<>();

        if (mainActivity instanceof PersonScheduleActivity) {
            usersSchedule = true;
            userFromSchedule = ((PersonScheduleActivity) mainActivity).userFromSchedule;
        }

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        // May be null. onCreateOptionsMenu checks for that, and loadMeetings then shows lectures
        // without asking for meetings.
        this.user = globalContents.getAuthenticatedUser();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onViewCreated looks up every child view through rootView.
        View rootView = inflater.inflate(R.layout.fragment_new_schedule, container, false);
        this.rootView = rootView;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tab layout belongs to the activity, not to this fragment. It stays hidden until
        // resumeLoader's onPostExecute has custom tabs ready.
        tablayout = (TabLayout) getActivity().findViewById(R.id.tablayout);
        tablayout.setVisibility(View.GONE);
        progressBarLayout = rootView.findViewById(R.id.progressBar);
        pager = (MViewPager) rootView.findViewById(R.id.pager);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        layoutNoLectures = rootView.findViewById(R.id.layoutNoLectures);
        buttonRefresh = rootView.findViewById(R.id.buttonRefresh);
        // Snackbars from this fragment and its inner classes are shown on the host's coordinator
        // layout.
        coordinatorLayout = mainActivity.coordinatorLayout;

        // The progress bar stays until the first load has finished.
        progressBarLayout.setVisibility(View.VISIBLE);

        mainActivity.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalContents.getTool(getActivity()).isMeeting()) {
                    user.isAdmin();
                } else if (!usersSchedule) {
                    user.isAdmin();
                }
            }
        });

        // The refresh spinner starts at offset 0 and comes to rest 100 pixels down.
        swipeRefreshLayout.setProgressViewOffset(false, 0, 100);
        GlobalContents.setSwipeRefreshColors(swipeRefreshLayout);

        // Starts with an empty page list, so getCount is 0 until the first load hands over real
        // pages.
        adapter = new SchedulePagerAdapter(getChildFragmentManager(), new ArrayList<ScheduleDayFragment>());

        pager.setAdapter(adapter);

        scheduleContainer = rootView.findViewById(R.id.scheduleContainer);

        // First load. The swipe spinner is not turned on because this is not a user request; the
        // progress bar above stands in for it.
        loadSchedule(false);

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSchedule(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivity.getSupportActionBar().setTitle(R.string.Schedule);

        // Any finger movement on the pager turns swipe-to-refresh off until the finger lifts or
        // the gesture is cancelled, so sideways paging between days cannot start a refresh.
        // Returning false leaves the event to the pager.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        swipeRefreshLayout.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        swipeRefreshLayout.setEnabled(true);
                        break;
                }

                return false;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSchedule(true);
            }
        });

        // Swipe-to-refresh may start only when the visible day's list is at its top. Example: a
        // first visible row with top -40 means the list is scrolled, so this returns true and the
        // refresh is blocked. A top of 0 returns false and pulling refreshes.
        swipeRefreshLayout.setCanChildScrollUpCallback(new SwipeRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canSwipeRefreshChildScrollUp() {

                // The list can be shorter than the current page index, or hold null for a page
                // that has not registered; both cases count as "not scrolled".
                RecyclerView recyclerView = pagerRecyclerView.size() > pager.getCurrentItem() ?
                        pagerRecyclerView.get(pager.getCurrentItem()) : null;

                if (recyclerView != null) {
                    // for recycle view
                    int top = 0;
                    // A list with no rows keeps top at 0, so refresh stays allowed.
                    if (recyclerView.getChildCount() > 0)
                        top = recyclerView.getChildAt(0).getTop();
                    return top < 0;
                }

                return false;
            }
        });
    }

    public void loadSchedule(boolean userRequest) {
        // The spinner is shown only for user requests. Creating LoadSchedule starts all of its
        // work in the constructor, so nothing else has to be called on it.
        if (userRequest)
            swipeRefreshLayout.setRefreshing(true);

        new LoadSchedule(userRequest);
    }

    /**
     * Formats the lecture's time (seconds, so times 1000) as dd/MM in the device time zone, the
     * same format getDay uses, and returns the first page with an equal string. Only day and month
     * are compared. It returns null when no page matches, which includes pages whose list is still
     * empty and so report "".
     */
    public ScheduleDayFragment getFragmentForDay(Lecture lecture) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM");
        df.setTimeZone(TimeZone.getDefault());

        String formattedDate = df.format(new Date((lecture.getDate() * 1000L)));

        for (ScheduleDayFragment sdf : adapter.getFragments())
            if (sdf.getDay().equals(formattedDate))
                return sdf;
        return null;
    }

    private void filterTags() {

        // Builds one chip per tag of the current event, leaving out person tags, inside a dialog.
        // A filled chip means the tag is selected.
        View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_filter_tags, null);
        final RowLayout rowLayout = (RowLayout) view.findViewById(R.id.layoutTags);

        List<Tag> tags = null;

        try {
            tags = ContentHelper.getDbHelper(mainActivity).getTagDao().queryBuilder().where()
                    .eq("eventID", globalContents.getCurrentEvent().getEventID()).and()
                    .ne("type", Tag.TYPE.person).query();

            // With no tags an error snackbar is shown, but the dialog still opens, just with no
            // chips.
            if (tags.size() == 0)
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);

            for (Tag t : tags) {
                NewTextView ntv = new NewTextView(getActivity(), 2, 12);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ntv.setHorizontallyScrolling(true);
                ntv.setPadding(16, 8, 16, 8);
                ntv.setEllipsize(TextUtils.TruncateAt.END);
                ntv.setSingleLine(true);
                ntv.setMaxLines(1);
                ntv.setLayoutParams(params);
                ntv.setText(t.getName().toUpperCase());
                ntv.setBackgroundResource(R.drawable.tag_text);

                // indexOf uses Tag's equals to decide whether this tag is already selected.
                if (filteredTags.indexOf(t) != -1) {
                    ntv.setTextColor(Color.parseColor("#ffffff"));
                    // Selected style is white text on a background filled with the tag colour and
                    // no stroke. The cast assumes the tag_text background is a GradientDrawable.
                    GradientDrawable gradientDrawable = (GradientDrawable) ntv.getBackground();
                    gradientDrawable.setStroke(0, Color.parseColor(t.getColor()));
                    gradientDrawable.setColor(Color.parseColor(t.getColor()));
                } else {
                    // Unselected style is text in the tag colour with a 1-pixel stroke in that
                    // colour on a near-white fill.
                    ntv.setTextColor(Color.parseColor(t.getColor()));
                    GradientDrawable gradientDrawable = (GradientDrawable) ntv.getBackground();
                    gradientDrawable.setStroke(1, Color.parseColor(t.getColor()));
                    gradientDrawable.setColor(Color.parseColor("#fefefe"));
                }

                // The Tag is stored on the view so the shared click logic can tell which tag was
                // tapped.
                ntv.setTag(t);
                ntv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tag currentTag = (Tag) v.getTag();
                        NewTextView ntv = (NewTextView) v;

                        // Each tap updates filteredTags at once, not when OK is pressed, and
                        // restyles the chip to match its new state.
                        if (filteredTags.indexOf(currentTag) == -1) {
                            ntv.setTextColor(Color.parseColor("#ffffff"));
                            GradientDrawable gradientDrawable = (GradientDrawable) ntv.getBackground();
                            gradientDrawable.setStroke(0, Color.parseColor(currentTag.getColor()));
                            gradientDrawable.setColor(Color.parseColor(currentTag.getColor()));
                            filteredTags.add(currentTag);
                        } else {
                            ntv.setTextColor(Color.parseColor(currentTag.getColor()));
                            GradientDrawable gradientDrawable = (GradientDrawable) ntv.getBackground();
                            gradientDrawable.setStroke(1, Color.parseColor(currentTag.getColor()));
                            gradientDrawable.setColor(Color.parseColor("#fefefe"));
                            filteredTags.remove(currentTag);
                        }
                    }
                });

                rowLayout.addView(ntv);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


        new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.filter)
                .setView(view)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK filters the cached list by the chosen tags. With nothing chosen it
                        // creates LoadSchedule(false), which clears filteredTags.
                        if (filteredTags.size() > 0)
                            new LoadSchedule(filteredTags);
                        else
                            new LoadSchedule(false);
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create().show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Admins get the staff menu. Both menus must contain item_search, because findItem is used
        // below without a null check.
        if (user != null && user.isAdmin())
            inflater.inflate(R.menu.schedule_staff, menu);
        else
            inflater.inflate(R.menu.schedule, menu);


        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(
                R.id.item_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            String query;

            @Override
            public boolean onQueryTextSubmit(String query) {
                this.query = query;
                new LoadSchedule(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                this.query = newText;
                if (newText.equals(""))
                    new LoadSchedule(false);

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.item_refresh:
                 // Creates the loader directly, so this path does not turn on the swipe spinner
                 // itself.
                 new LoadSchedule(true);
                 return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A lecture picked in selection mode comes back with the lecture's activity ID as the
        // result code. RESULT_OK (-1) and RESULT_CANCELED (0) are tested first, so those two
        // values are never read as lecture IDs.
        if (requestCode == Constants.FOR_SELECTION_LECTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // Nothing to do.
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_all_lecture_added);
            } else { // resultCode is the chosen lecture's ID
                try {
                    // The chosen lecture is read from the local database by its ID. If a page for
                    // its day exists, the lecture is added there and the pager jumps to that page
                    // at once, before the server has answered.
                    final Lecture lecture = lectureDao.queryForId(resultCode);

                    final ScheduleDayFragment fragment = getFragmentForDay(lecture);

                    if(fragment != null){
                        fragment.addModel(lecture);
                        pager.setCurrentItem(fragment.getPos());
                    }

                    // On success with no matching day page, a full reload brings the new lecture
                    // in. Without a connection, only a network error snackbar is shown and any
                    // lecture already added to a page stays there.
                    Delegate delegate = new Delegate() {
                        @Override
                        public void requestResults(boolean hasInternet, Response<String> response, JSONObject jResponse, String jsonStringResponse) {
                            if (hasInternet) {
                                SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_lecture_added);

                                if(fragment == null)
                                    loadSchedule(true);
                            } else
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }

                        @Override
                        public Context getContext() {
                            return null;
                        }
                    };
                    // The bind goes to the signed-in user's schedule, or to the viewed person's
                    // schedule when usersSchedule is set, using the signed-in user's token in both
                    // cases.
                    if (!usersSchedule)
                        lecture.bind(user.getTokenID(), new DefAPI(delegate));
                    else
                        lecture.bind(user.getTokenID(), userFromSchedule, new DefAPI(delegate));
                } catch (SQLException e) {
                    ToastHelper.make(R.string.toastSomethingWentWrong, mainActivity);
                }
            }
        } else if (requestCode == Constants.FOR_REFRESH) {
            // A child screen that reports FOR_REFRESH_OK causes a full reload with the spinner
            // shown.
            if (resultCode == Constants.FOR_REFRESH_OK)
                loadSchedule(true);
        }
    }

    /**
     * Collects a new meeting slot through a chain of dialogs: spot and capacity, then date, time
     * and duration, then the request. Each Next button stores its values in these fields and opens
     * the following dialog. Cancel at any step ends the chain with nothing sent.
     */
    private class NewMeeting {

        /**
         * Both calendars are in UTC, so the picked date and time are stored as UTC wall-clock
         * values, not device-local ones.
         */
        private Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        private Calendar dateEnd = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        private int capacity;
        private String spot;

        public NewMeeting() {
            askForSpot();
        }

        private void askForSpot() {
            final View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_place, null);
            final MaterialEditText spot = (MaterialEditText) view.findViewById(R.id.spot);
            final NumberPicker capacity = (NumberPicker) view.findViewById(R.id.capacity);

            // Capacity can be from 1 to 99 places.
            capacity.setMinValue(1);
            capacity.setMaxValue(99);

            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(view)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NewMeeting.this.spot = spot.getText().toString();
                            NewMeeting.this.capacity = capacity.getValue();
                            askForDate();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void askForDate() {
            final View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_date, null);
            final DatePicker date = (DatePicker) view.findViewById(R.id.date);

            // The event's bounds are strings of seconds. They are parsed and multiplied by 1000
            // because DatePicker takes milliseconds; a non-numeric value throws
            // NumberFormatException.
            date.setMinDate(Long.parseLong(globalContents.getCurrentEvent().getDateBegin()) * 1000);
            date.setMaxDate(Long.parseLong(globalContents.getCurrentEvent().getDateEnd()) * 1000);

            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(view)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int day = date.getDayOfMonth();
                            // DatePicker months start at 0, the same as Calendar, so the value is
                            // passed on unchanged.
                            int month = date.getMonth();
                            int year = date.getYear();

                            // Only year, month and day are set here. askForTime then sets hour and
                            // minute; seconds and milliseconds keep whatever the calendar held
                            // when it was created.
                            dateBegin.set(year, month, day);

                            askForTime();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void askForTime() {
            final View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_time, null);
            final TimePicker time = (TimePicker) view.findViewById(R.id.time);

            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(view)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getCurrentHour gives 0 to 23, which suits HOUR_OF_DAY.
                            int hour = time.getCurrentHour();
                            int minute = time.getCurrentMinute();

                            dateBegin.set(Calendar.HOUR_OF_DAY, hour);
                            dateBegin.set(Calendar.MINUTE, minute);

                            askForDuration();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void askForDuration() {
            View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_duration, null);
            final NumberPicker duration = (NumberPicker) view.findViewById(R.id.minutes);

            // Duration in minutes, from 0 to 60. A value of 0 makes the end time equal to the
            // start.
            duration.setMinValue(0);
            duration.setMaxValue(60);

            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(view)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int durationMinutes = duration.getValue();

                            // End starts as a copy of the start, then moves forward by the
                            // duration. Example: a start of 14:30 with 45 minutes gives 15:15; a
                            // start of 23:30 with 60 minutes rolls over to 00:30 on the next day.
                            dateEnd.setTime(dateBegin.getTime());
                            dateEnd.add(Calendar.MINUTE, durationMinutes);

                            createNewMeeting();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void createNewMeeting() {
            // Cannot be cancelled by tapping outside; the delegate dismisses it in both the
            // offline and the online branch.
            final ProgressDialog progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Delegate delegate = new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, Response<String> response, JSONObject jResponse, String jsonStringResponse) {
                    if (!hasInternet) {
                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                    } else {
                        try {
                            // Each meeting in the response is built from JSON, but saved to the
                            // local database only for the user's own schedule. A JSONException is
                            // only printed, and the success snackbar and reload still follow.
                            JSONArray jsonArray = jResponse.getJSONArray("data");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                Meeting meeting = new Meeting(jsonArray.getJSONObject(i), mainActivity);

                                if (!usersSchedule)
                                    meeting.saveToBD(mainActivity);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_new_meeting_slot);
                        loadSchedule(false);
                    }

                    progressDialog.dismiss();
                }

                @Override
                public Context getContext() {
                    return null;
                }
            };
            // The create call carries userFromSchedule only when viewing another person's
            // schedule.
            if (!usersSchedule)
                Meeting.create(user.getTokenID(), globalContents.getCurrentEvent(), dateBegin, dateEnd, spot, capacity, new DefAPI(delegate));
            else
                Meeting.create(user.getTokenID(), globalContents.getCurrentEvent(), dateBegin, dateEnd, spot, capacity, userFromSchedule, new DefAPI(delegate));
        }
    }

    /**
     * Three entry points share one class. The boolean constructor fetches from the network, the
     * tag-list constructor filters the cache by tags, and the string constructor searches the
     * cache. As a Delegate it receives the fetch result in requestResults, goes on to
     * loadMeetings, and ends in resumeLoader, which builds the pages.
     */
    private class LoadSchedule extends Delegate {

        private boolean shouldUpdate = false;

        private Person currentPerson;
        private Event currentEvent;

        public LoadSchedule(boolean byUserAction) {
            // Clears the tag filter on every call. It starts a request only when usersSchedule is
            // set, through getActivitiesForPerson with this object as the delegate; otherwise the
            // constructor sends nothing.
            currentPerson = globalContents.getAuthenticatedUser();
            currentEvent = globalContents.getCurrentEvent();

            filteredTags = new ArrayList<>();

            if (usersSchedule) {
                swipeRefreshLayout.setRefreshing(true);
                currentEvent.getActivitiesForPerson(user.getTokenID(), ((PersonScheduleActivity) mainActivity).userFromSchedule.getPersonID(), new DefAPI(this));
            }
        }

        public LoadSchedule(List<Tag> tagList) {
            // Does nothing before a first successful load. Only lectures carrying at least one of
            // the tags are kept, so meetings always drop out of a tag filter.
            if (modelList != null) {
                List<SortableModel> tempList = new ArrayList<>();

                for (SortableModel m : modelList) {
                    if (m instanceof Lecture) {
                        if (((Lecture) m).hasAnyOfTags(tagList))
                            tempList.add(m);
                    }//Otherwise it's a Meeting
                }

                // When nothing matches, a snackbar is shown and the selection is cleared, while
                // the pages already shown stay as they were.
                if (tempList.size() == 0) {
                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_zero_activities_found);
                    filteredTags = new ArrayList<>();
                } else {
                    resumeLoader(tempList);
                }
            }
        }

        public LoadSchedule(String query) {
            // The query is lower-cased once here; matching is left to each model's isSimilar.
            // Lectures and meetings are both searched, and an empty result leaves the current
            // pages and filteredTags as they are.
            query = query.toLowerCase();

            if (modelList != null) {
                List<SortableModel> tempList = new ArrayList<>();

                for (SortableModel m : modelList) {
                    if (m instanceof Lecture) {
                        Lecture l = (Lecture) m;
                        if (l.isSimilar(query))
                            tempList.add(l);
                    } else if (m instanceof Meeting) {
                        Meeting meeting = (Meeting) m;
                        if (meeting.isSimilar(query, mainActivity))
                            tempList.add(meeting);
                    }
                }

                if (tempList.size() == 0) {
                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_zero_activities_found);
                } else {
                    resumeLoader(tempList);
                }
            }
        }

        /**
         * The parameter hides the outer modelList, so a filtered list is shown while the outer
         * field keeps the full set. Splitting and page creation run in the background, and the
         * adapter and tabs are updated on the main thread.
         */
        private void resumeLoader(final List<SortableModel> modelList) {
            swipeRefreshLayout.setRefreshing(false);
            layoutNoLectures.setVisibility(View.GONE);

            new AsyncTask<String, String, String>() {

                private View[] tabDays;

                private int currentDay;

                private List<ScheduleDayFragment> fragmentList = new ArrayList<>();

                @Override
                protected String doInBackground(String... params) {
                    // splitList is written here and read later by every new page's own background
                    // task, which runs only after setFragmentList has attached the pages.
                    splitList = splitInDays(modelList);

                    // currentDay ends as the last day whose first item falls on or before today by
                    // UTC day of year; the year is not compared. Example: days with day-of-year
                    // 100, 101 and 102 and today 101 give matches at i=0 and i=1, so currentDay is
                    // 1.
                    currentDay = 0;
                    int i = 0;
                    for (List<SortableModel> objectList : splitList) {
                        if(objectList.size() > 0) {//There must be object inside this list.
                            Calendar current = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                            current.setTime(new Timestamp(objectList.get(0).getDate() * 1000L));

                            Calendar today = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                            if (current.get(Calendar.DAY_OF_YEAR) <= today.get(Calendar.DAY_OF_YEAR))
                                currentDay = i;
                        }

                        ScheduleDayFragment fragment = new ScheduleDayFragment();
                        Bundle args = new Bundle();
                        // i grows for every day list, so a page's pos and currentDay always match
                        // the index in splitList and in tabDays.
                        args.putInt("pos", i++);
                        fragment.setArguments(args);
                        fragmentList.add(fragment);
                    }

                    tabDays = getDays(splitList);
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    // Removes the old pages and swaps in the new ones. Because getItemPosition
                    // returns POSITION_NONE, every page is rebuilt.
                    adapter.setFragmentList(fragmentList);

                    if (pager != null)
                        pager.invalidate();

                    if (tabDays.length > 0) {
                        // setupWithViewPager rebuilds the tabs from the adapter, so the tab count
                        // equals fragmentList's size and tabDays' length, and each tab gets the
                        // view at its index.
                        tablayout.setupWithViewPager(pager);

                        for (int i = 0; i < tablayout.getTabCount(); i++) {
                            TabLayout.Tab tab = tablayout.getTabAt(i);
                            tab.setCustomView(tabDays[i]);
                        }

                        // The pager is moved only when the current day is not the first one.
                        if (currentDay != 0)
                            pager.setCurrentItem(currentDay);
                    }

                    // Every load that reaches resumeLoader ends here, hiding the progress bar and
                    // showing the tabs.
                    progressBarLayout.setVisibility(View.GONE);
                    tablayout.setVisibility(View.VISIBLE);
                }
            }.execute();

        }

        private Vector<List<SortableModel>> splitInDays(List<SortableModel> modelList) {
            // One list per distinct day, in the order the models come.

            if (modelList.size() == 0) {
                return new Vector<>();
            }

            Vector<List<SortableModel>> tempList = new Vector<>();
            int index = 0;
            int modelListSize = modelList.size();

            Date previousDate = new Date(modelList.get(0).getDate() * 1000L);

            SimpleDateFormat df = new SimpleDateFormat("dd/MM");
            // Uses the device time zone with dd/MM, as getDay and getFragmentForDay do, so page
            // days and lecture days compare equal.
            df.setTimeZone(TimeZone.getDefault());

            for (SortableModel model : modelList) {
                Date date = new Date(model.getDate() * 1000L);
                if (!df.format(date).equals(df.format(previousDate))) {
                    index++;
                    List<SortableModel> list = new ArrayList<>();
                    list.add(model);
                    tempList.add(list);
                    previousDate = date;
                } else {
                    try {
                        tempList.get(index);
                    } catch (IndexOutOfBoundsException ex) {
                        tempList.add(new ArrayList<SortableModel>());
                    } finally {
                        tempList.get(index).add(model);
                    }
                }
            }

            return tempList;
        }

        /**
         * Builds one tab view per day from the first item of each list, which must therefore be
         * non-empty. It shows the upper-cased short weekday and dd/MM. These SimpleDateFormat
         * objects use the device's default zone; the UTC calendar only carries the instant.
         */
        private View[] getDays(Vector<List<SortableModel>> dayList) {

            View[] tabDays = new View[dayList.size()];

            for (int i = 0; i < tabDays.length; i++) {
                Timestamp stamp = new Timestamp(dayList.get(i).get(0).getDate() * 1000L);
                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                cal.setTime(stamp);

                tabDays[i] = mainActivity.getLayoutInflater().inflate(R.layout.adapter_schedule_title, null);

                ((TextView) tabDays[i].findViewById(R.id.dayText)).setText(new SimpleDateFormat("EEE").format(cal.getTime()).toUpperCase());
                ((TextView) tabDays[i].findViewById(R.id.dayNumber)).setText(new SimpleDateFormat("dd/MM").format(cal.getTime()));
            }

            return tabDays;
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject jResponse, String jsonStringResponse) {
            if (hasInternet) {
                // Any status other than 200 only shows a network error and falls through to the
                // cleanup below.
                if (response.code() != 200) {
                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                } else {
                    try {
                        JSONArray jsonArray = jResponse.getJSONArray("data");

                        int jsonArraySize = jsonArray.length();
                        if (jsonArraySize > 0) {
                            List<Lecture> tempList = new ArrayList<>();
                            GlobalContents.getTool(mainActivity);

                            for (int i = 0; i < jsonArraySize; i++) {
                                Lecture l = new Lecture(jsonArray.getJSONObject(i));

                                // Cache the tags so they can be used later.
                                JSONArray tagArray = jsonArray.getJSONObject(i).getJSONArray("tags");
                                for (int j = 0; j < tagArray.length(); j++) {
                                    JSONObject jsonTag = tagArray.getJSONObject(j);
                                    new Tag(jsonTag).saveToBD(mainActivity);
                                }

                                // approved is compared as the string "1"; every other value leaves
                                // the lecture out.
                                if (l.getApproved().equals("1"))
                                    tempList.add(l);
                            }

                            // A fresh list, because loadMeetings appends meetings to it.
                            modelList = new ArrayList<>();
                            modelList.addAll(tempList);

                            loadMeetings();

                            // The early return skips the cleanup below; loadMeetings and
                            // resumeLoader take over hiding the progress bar and spinner.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            }

            // Reached on no connection, a non-200 status, an empty data array or a JSON error.
            // With an empty array, modelList keeps the models from the previous load.
            if (modelList == null || modelList.size() == 0)
                layoutNoLectures.setVisibility(View.VISIBLE);

            progressBarLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public Context getContext() {
            // Supplies the host activity as the request's context.
            return mainActivity;
        }

        private void loadMeetings() {
            // Without a signed-in user, lectures are shown on their own.
            if (user == null) {
                resumeLoader(modelList);
                return;
            }
            Delegate delegate = new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, Response<String> response, JSONObject jResponse, String jsonStringResponse) {
                    // On failure or a non-200 status, the lectures are still shown, only without
                    // meetings. Sorting happens only when meetings were added, so the day split
                    // sees one list ordered by SortableModel's compareTo.
                    if (hasInternet && response.code() == 200) {
                        try {
                            JSONArray jsonArray = jResponse.getJSONArray("data");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                Meeting meeting = new Meeting(jsonArray.getJSONObject(i), mainActivity);
                                modelList.add(meeting);
                            }

                            Collections.sort(modelList);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    resumeLoader(modelList);
                }

                @Override
                public Context getContext() {
                    return mainActivity;
                }
            };
            // userFromSchedule is null for the user's own schedule and is passed either way.
            Meeting.find(user.getTokenID(), globalContents.getCurrentEvent(), userFromSchedule, new DefAPI(delegate));
        }
    }

    /**
     * Holds the day pages directly. saveState returns null, so no page state is restored, and
     * getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds every page.
     */
    public class SchedulePagerAdapter extends FragmentStatePagerAdapter {

        private List<ScheduleDayFragment> fragmentList;
        private FragmentManager fm;

        public SchedulePagerAdapter(FragmentManager fm, List<ScheduleDayFragment> scheduleDayFragmentList) {
            super(fm);
            this.fm = fm;
            fragmentList = scheduleDayFragmentList;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        public void setFragmentList(List<ScheduleDayFragment> fragmentList) {
            // Old pages are removed from the child fragment manager before the swap.
            // commitAllowingStateLoss lets this run even when onPostExecute arrives after the
            // state has been saved.
            if (this.fragmentList != null && !this.fragmentList.isEmpty()) {
                FragmentTransaction ft = fm.beginTransaction();
                for (Fragment frag : this.fragmentList) {
                    ft.remove(frag);
                }
                ft.commitAllowingStateLoss();
            }

            this.fragmentList = fragmentList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        public List<ScheduleDayFragment> getFragments() {
            return fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns the page's title field, which is empty unless set; the visible tab text
            // comes from getDays' custom views.
            return fragmentList.get(position).getTitle();
        }

        public void refresh(int pos) {
            // Uses the outer fragment's adapter and pager to instantiate the page at pos.
            adapter.instantiateItem(pager, pos);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * One day's list. It must be a child of OldScheduleFragment, because it casts
     * getParentFragment to reach splitList, setRecyclerView and loadSchedule. pos picks its day
     * and is kept across recreation.
     */
    public static class ScheduleDayFragment extends Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {

        private String title = "";

        private List<SortableModel> modelListForDay;
        private Person user;
        private AlertDialog dialog;
        private View rootView;

        private GlobalContents globalContents;

        private ToolbarActivity mainActivity = null;

        private DatabaseHelper dh = null;
        private Dao<Lecture, Integer> lectureDao = null;
        private Dao<Meeting, Integer> meetingDao = null;

        private ScheduleAdapter adapter;


        private Person userFromSchedule = null;
        private boolean usersSchedule = false;

        /**
         * -1 until onCreate reads it; the background task can also lower it to the last day.
         */
        private int pos = -1;

        public ScheduleDayFragment() {

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Kept so that a recreated page reads the same day from splitList.
            outState.putInt("pos", pos);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mainActivity = (ToolbarActivity) getActivity();
            globalContents = GlobalContents.getGlobalContents(mainActivity);
            user = globalContents.getAuthenticatedUser();

            dh = ContentHelper.getDbHelper(getActivity());

            /*
            Mount personSchedule. In case one is trying to see someone else schedule.
             */
            if (mainActivity instanceof PersonScheduleActivity) {
                usersSchedule = true;
                userFromSchedule = ((PersonScheduleActivity) mainActivity).userFromSchedule;
            }

            // On first creation pos comes from the arguments that resumeLoader set; after
            // recreation it comes from the saved state.
            if (savedInstanceState == null) {
                pos = getArguments().getInt("pos", -1);
            } else {
                pos = savedInstanceState.getInt("pos", -1);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
            this.rootView = rootView;
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Registered before any data loads, so the parent's swipe check can see this page's
            // list straight away.
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

            ((OldScheduleFragment) getParentFragment()).setRecyclerView(pos, recyclerView);

            adapter = new ScheduleAdapter(mainActivity, false);

            LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            // Copies this page's day into a new list, fills in speakers from the database and
            // calls getTags on each lecture, sorts the copy, and hands it to the adapter on the
            // main thread. If populateSpeakers throws, the error is only printed and the lecture
            // is still shown.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    modelListForDay = new ArrayList<>();

                    OldScheduleFragment outerThis = (OldScheduleFragment) getParentFragment();

                    // If splitList shrank after this page's pos was saved, the last remaining day
                    // is shown instead. With no days loaded yet, the page stays empty.
                    if (outerThis.splitList.isEmpty())
                        return null;
                    if (pos >= outerThis.splitList.size())
                        pos = outerThis.splitList.size() - 1;

                    List<SortableModel> partialList = outerThis.splitList.get(pos);

                    for (SortableModel object : partialList) {
                        if (object instanceof Lecture) {
                            Lecture l = (Lecture) object;
                            try {
                                l.populateSpeakers(dh);
                                l.getTags();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The copy holds the same model objects but leaves the parent's splitList
                    // untouched, so addModel changes only this page.
                    modelListForDay.addAll(partialList);

                    Collections.sort(modelListForDay);

                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    adapter.setDataList(modelListForDay);
                }
            }.execute();

            adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<ScheduleAdapter.ViewHolder>() {
                @Override
                public void onItemClick(View view, ScheduleAdapter.ViewHolder holder) {
                    // Lectures open LectureActivity or return a selection, and every other model
                    // is treated as a Meeting and opens MeetingSingleActivity. A
                    // NumberFormatException from these calls is only printed.
                    SortableModel model = holder.object;

                    try {
                        if (model instanceof Lecture) {
                            Lecture l = (Lecture) model;
                            // In message-sending mode the click returns the lecture's activity ID
                            // as the host's result code and closes the host. OldScheduleFragment's
                            // FOR_SELECTION_LECTURE branch reads any code other than RESULT_OK or
                            // RESULT_CANCELED as a lecture ID.
                            if (!mainActivity.toSendMessage) {
                                GlobalContents.getGlobalContents(mainActivity).setCurrentLecture(l);
                                Intent intent = new Intent(mainActivity, LectureActivity.class);

                                if (usersSchedule) {
                                    // These extras tell LectureActivity whose schedule the lecture
                                    // belongs to.
                                    intent.putExtra("usersSchedule", true);
                                    intent.putExtra("userFromScheduleId", userFromSchedule.getPersonID());
                                }

                                intent.putExtra("lectureID", l.getActivityID());
                                // Started through the parent fragment, so FOR_REFRESH_OK reaches
                                // OldScheduleFragment.onActivityResult, which reloads.
                                getParentFragment().startActivityForResult(intent, Constants.FOR_REFRESH);
                                GlobalContents.slideTransitionBegin(mainActivity);
                            } else {
                                mainActivity.setResult(l.getActivityID());
                                mainActivity.finish();
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition,
                                        R.animator.schedule_selector_transition_back);
                            }
                        } else {
                            // The cast assumes the schedule holds only Lecture and Meeting models.
                            Meeting m = (Meeting) model;
                            Intent intent = new Intent(mainActivity, MeetingSingleActivity.class);
                            intent.putExtra("meetingID", m.getMeetingID());
                            // Like the lecture branch, this starts through the parent so that a
                            // FOR_REFRESH_OK result reloads the whole schedule.
                            getParentFragment().startActivityForResult(intent, Constants.FOR_REFRESH);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public int getPos() {
            return pos;
        }

        /**
         * Returns "" until the background task has filled the list, or when the day is empty.
         * getFragmentForDay relies on this to match lectures to pages.
         */
        public String getDay() {
            SimpleDateFormat df = new SimpleDateFormat("dd/MM");
            df.setTimeZone(TimeZone.getDefault());

            if (modelListForDay == null || modelListForDay.size() <= 0)
                return "";
            else
                return df.format(new Date((modelListForDay.get(0).getDate() * 1000L)));
        }

        public void addModel(SortableModel sortableModel) {
            // The list must already exist, which is true only after the background task has
            // started. The list is sorted again and passed back to the adapter.
            modelListForDay.add(sortableModel);
            Collections.sort(modelListForDay);
            adapter.setDataList(modelListForDay);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == Constants.FOR_REFRESH) {
                if (resultCode == Constants.FOR_REFRESH_OK)
                    onRefresh();
            }
        }

        @Override
        public void onRefresh() {
            ((OldScheduleFragment) getParentFragment()).loadSchedule(true);
        }

        public String getTitle() {
            return title;
        }
    }

}
