/*
 * Shows an event's approved lectures and its meetings in a swipeable pager with one tab per UTC
 * calendar day. refresh first loads lectures from the local database on a background thread, then
 * asks the server for meetings, saves each one locally, merges and sorts them, and hands the list
 * to drawContent. drawContent splits the list into days and builds one MeetingDayFragment per day,
 * giving each only the lecture and meeting IDs; each day fragment reloads its rows through the
 * parent's DAOs. The DAOs and the hosting MeetingActivity's user, host and event are shared by
 * every step. NewMeeting runs a chain of dialogs (place, date, time, duration) and ends by
 * creating the meeting on the server.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.inevent.MeetingActivity;
import com.dalmeria.inevent.PeopleSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MeetingAdapter;
import com.dalmeria.inevent.adapter.MeetingBaseAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.SlidingTabLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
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
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Must be attached to a MeetingActivity: onCreate casts getActivity(), and every later step reads
 * that activity's user, host and event fields.
 */
public class MeetingsFragment extends Fragment {

	/**
	 * Public so the day fragments can reach them through getParentFragment(); both stay null if
	 * the database helper throws while creating them.
	 */
	public Dao<Lecture, Integer> lectureDao = null;
	public Dao<Meeting, Integer> meetingDao = null;

	private View rootView;

	/**
	 * Rebuilt on every refresh: lectures from the database first, then server meetings appended,
	 * then sorted; drawContent reads whatever this field holds when it runs.
	 */
	private List<SortableModel> dataList;

	private MeetingActivity mainActivity;
	private SlidingTabLayout tabs;
	private MViewPager pager;
	private MeetingPagerAdapter adapter;
	/**
	 * Shown once in onCreate and dismissed after the first server response, whether or not that
	 * response succeeded.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainActivity = (MeetingActivity) getActivity();

		// The dialog appears before any view exists, so the user sees it for the whole first
		// database and network load.
		progressDialog = new ProgressDialog(mainActivity);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.progress_please_wait));
		progressDialog.show();

		setHasOptionsMenu(true);
		// The DAOs must be set here, before onViewCreated calls refresh, because the background
		// query uses lectureDao directly.
		DatabaseHelper databaseHelper = ContentHelper.getDbHelper(getActivity());
		try {
			lectureDao = databaseHelper.getLectureDao();
            meetingDao = databaseHelper.getMeetingDao();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_meetings, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
		pager = (MViewPager) rootView.findViewById(R.id.pager);

		// An empty adapter gives the pager something to bind to until data arrives; drawContent
		// replaces it with a fresh adapter.
		adapter = new MeetingPagerAdapter(getChildFragmentManager(), new ArrayList<MeetingDayFragment>());
		pager.setAdapter(adapter);

		// No listener is passed because there is no swipe indicator to stop on the first load.
		refresh(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(getChildFragmentManager().getFragments() != null)
			getChildFragmentManager().getFragments().clear();
	}

	/**
	 * Two phases: a database query in the background, then a server request started from
	 * onPostExecute. The listener, when not null, is called once after the server callback, on
	 * success or failure alike, so a pull-to-refresh spinner always stops.
	 */
	public void refresh(final OnRefreshListener onRefreshListener) {
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				// A new list on each run means results from an earlier refresh are never mixed in.
				dataList = new ArrayList<>();

				try {
					QueryBuilder<Lecture, Integer> queryBuilder = lectureDao.queryBuilder();
					Where<Lecture, Integer> where = queryBuilder.where();
					where.eq("eventID", String.valueOf(mainActivity.event.getEventID())).and()
							.eq("approved", "1");
					queryBuilder.setWhere(where);
					queryBuilder.orderBy("dateBegin", true);

					dataList.addAll(queryBuilder.query());
                } catch(SQLException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// This runs on the UI thread after the query; the server's meetings are appended
				// to the same dataList in the callback.
				Meeting.find(mainActivity.user.getTokenID(), mainActivity.event,
						mainActivity.host, new DefAPI(new Delegate() {
					@Override
					public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String errorMessage) {
						// Meetings are parsed only on HTTP 200 with a connection; otherwise the
						// tabs are still drawn from the lectures alone.
						if(hasInternet && response.code() == 200) {
							try {
								JSONArray array = json.getJSONArray("data");

								for(int i = 0; i < array.length(); i++) {
									// Each meeting is persisted so that a day fragment can load it
									// again by meetingID from meetingDao.
									Meeting meeting = new Meeting(array.getJSONObject(i), mainActivity);
                                    meeting.saveToBD(mainActivity);

									dataList.add(meeting);
								}

								// splitInDays starts a new day whenever the formatted date
								// changes, so entries of one day must end up next to each other in
								// this order.
								Collections.sort(dataList);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Queues drawContent on the looper of the thread running this callback
						// instead of calling it inline.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								drawContent();
							}
						});

						// Listener and progress dialog are handled on every path, so spinners stop
						// even when the request failed.
						if(onRefreshListener != null)
							onRefreshListener.onRefreshCompleted();
						if(progressDialog != null)
							progressDialog.dismiss();
					}

					@Override
					public Context getContext() {
						return mainActivity;
					}
				}));
			}
		}.execute();
	}

	/**
	 * The background step builds the per-day fragments and their tab views; onPostExecute then
	 * swaps in a new pager adapter and wires the tab strip to it.
	 */
	public void drawContent() {
		new AsyncTask<String, String, String>() {
			// Filled in doInBackground and handed to the adapter in onPostExecute; one entry per
			// day, in day order.
			private List<MeetingDayFragment> fragmentList = new ArrayList<>();
			// Index of the tab to open after drawing; 0 leaves the pager on its first page.
			private int currentDay;
			// Custom tab views, index-aligned with fragmentList because both come from the same
			// byDayList.
			private View[] tabDays;

			@Override
			protected String doInBackground(String... params) {
				Vector<List<SortableModel>> byDayList = splitInDays(dataList);
				currentDay = 0;

				int curDay = 0;

				for(List<SortableModel> dayList: byDayList) {
					// Only IDs go into the bundle, so the fragment can be rebuilt from saved state
					// and reload its rows from the DAOs.
					ArrayList<Integer> lecturesList = new ArrayList<>();
					ArrayList<Integer> meetingsList = new ArrayList<>();

					for(SortableModel glc: dayList) {
						if(glc instanceof Lecture) {
							lecturesList.add(((Lecture) glc).getActivityID());
						}
						else {
							// Every entry that is not a Lecture is cast to Meeting; any other
							// SortableModel subclass here would throw ClassCastException.
							meetingsList.add(((Meeting) glc).getMeetingID());
						}
					}

					if(dayList.size() > 0) {
						Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
						date.setTime(new Timestamp(dayList.get(0).getDate() * 1000L));

						Calendar today = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

						// Only the day of the year is compared. Example: tabs on day-of-year 100,
						// 101 and 102 with today at 101 leave currentDay at 1 (the last tab not
						// after today); if every tab is after today, it stays 0.
						if (date.get(Calendar.DAY_OF_YEAR) <= today.get(Calendar.DAY_OF_YEAR)) {
							currentDay = curDay;
						}
					}

					MeetingDayFragment mdf = new MeetingDayFragment();
					Bundle bundle = new Bundle();

					// These keys must match the ones MeetingDayFragment reads in onCreate and
					// writes in onSaveInstanceState.
					bundle.putIntegerArrayList("lectureList", lecturesList);
					bundle.putIntegerArrayList("meetingList", meetingsList);
					mdf.setArguments(bundle);

					fragmentList.add(mdf);
					curDay++;
				}

				// Runs after the loop so the views line up with the fragments just added.
				tabDays = getDays(byDayList);

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				try{
					// Clears any child back stack before the new adapter is installed; any
					// exception from the pop is swallowed so drawing still goes on.
					getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				catch(Exception e) {
					// Do nothing.
				}

				// A fresh adapter, then setFragmentList, which also calls notifyDataSetChanged;
				// the pager gets the new fragments rather than reusing the previous page set.
				adapter = new MeetingPagerAdapter(getChildFragmentManager(), new ArrayList<MeetingDayFragment>());
				adapter.setFragmentList(fragmentList);
				pager.setAdapter(adapter);
				pager.invalidate();
				tabs.setBackgroundColor(getResources().getColor(R.color.actionBarBackground));
				tabs.setSelectedIndicatorColors(getResources().getColor(R.color.tabStripColor));

				tabs.setFittingChildren(true);
				tabs.setTabType(SlidingTabLayout.TabType.CUSTOM);
				tabs.setCustomTabViewInflater(new SlidingTabLayout.CustomTabViewInflater() {
					@Override
					public View inflate(int position) {
						// Positions come from the pager, whose count equals fragmentList's size,
						// so they stay inside tabDays.
						return tabDays[position];
					}

					@Override
					public void newTabSelected(List<View> customTabViews, int position) {

					}
				});
				tabs.setViewPager(pager, getActivity());

				// Page 0 is the pager's default after setAdapter, so only a later day needs an
				// explicit jump.
				if(currentDay != 0) {
					pager.setCurrentItem(currentDay);
				}
			}
		}.execute();
	}
	
	/**
	 * Groups consecutive entries whose UTC "dd/MM" date matches. Example: a at 1 Mar 09:00, b at 1
	 * Mar 14:00, c at 2 Mar 10:00 give [[a, b], [c]]. Entries of the same day that are not
	 * adjacent would land in separate groups, which is why callers sort first. Every returned
	 * group has at least one entry.
	 */
	private Vector<List<SortableModel>> splitInDays(final List<SortableModel> data) {
		// Without this guard, data.get(0) below would throw on an empty list.
		if(data.size() == 0)
			return new Vector<List<SortableModel>>();

		Vector<List<SortableModel>> byDayList = new Vector<>();
		int dayListId = 0;
		// getDate is treated as seconds since the epoch; multiplying by 1000L gives milliseconds
		// in long arithmetic.
		Date prevDateObj = new Date(data.get(0).getDate() * 1000L);

		int dataSize = data.size();
			    		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
		// UTC here matches the UTC calendars in drawContent and getDays, so a day's grouping, its
		// tab label and its today check agree.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Seeding with the first entry's date means index 0 is never a "different day", so it goes
		// through the else branch and creates group 0.
		String prevDateStr = sdf.format(prevDateObj);
		
		for(int d = 0; d < dataSize; d++) {
			Date curDateObj = new Date(data.get(d).getDate() * 1000L);
			String curDateStr = sdf.format(curDateObj);
            
            boolean diffDay = !curDateStr.equals(prevDateStr);
            prevDateObj = curDateObj;
            prevDateStr = curDateStr;
            
            // A new day bumps dayListId and appends a new group, so dayListId always equals the
            // index of the last group.
            if(diffDay) {
            	dayListId++;
            	
            	List<SortableModel> newList = new ArrayList<>();
            	newList.add(data.get(d));
            	
            	byDayList.add(newList);
            }
            else {
            	try{
            		// Probes whether group dayListId exists yet; only the first entry reaches the
            		// catch, which creates group 0, and finally then adds the entry either way.
            		byDayList.get(dayListId);
            	}
            	catch(IndexOutOfBoundsException e) {
            		byDayList.add(new ArrayList<SortableModel>());
            	}
            	finally {
            		byDayList.get(dayListId).add(data.get(d));
            	}
            }
		}
		
		return byDayList;
	}
	
	/**
	 * Builds one tab view per day from that day's first entry, showing the uppercased weekday
	 * abbreviation and the "dd/MM" date, both in UTC. get(0) is safe because splitInDays never
	 * returns an empty group.
	 */
	private View[] getDays(final Vector<List<SortableModel>> dayList) {
		View[] dayViews = new View[dayList.size()];

		for(int i = 0; i < dayViews.length; ++i) {
			Timestamp ts = new Timestamp(dayList.get(i).get(0).getDate() * 1000L);
			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			calendar.setTime(ts);

			// Inflated with no parent; the tab strip attaches it through the custom inflater in
			// drawContent.
			dayViews[i] = mainActivity.getLayoutInflater().inflate(R.layout.adapter_schedule_title, null);

			TextView dayText = (TextView) dayViews[i].findViewById(R.id.dayText);
			TextView dayNumber = (TextView) dayViews[i].findViewById(R.id.dayNumber);

			SimpleDateFormat sdf = new SimpleDateFormat("EEE");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			dayText.setText(sdf.format(calendar.getTime()).toUpperCase());

			sdf = new SimpleDateFormat("dd/MM");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			dayNumber.setText(sdf.format(calendar.getTime()));
		}

		return dayViews;
	}

	/**
	 * Quando o usuário é administrador ou o palestrante deste evento, podemos mostrar as opções
	 * de adicionar reuniões.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the host person or an admin gets this menu, so other users see neither the add
		// action nor the refresh action.
		if(mainActivity.user.getPersonID() == mainActivity.host.getPersonID() || mainActivity.user.isAdmin()) {
			inflater.inflate(R.menu.menu_meeting, menu);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.action_add:
				// The constructor opens the first dialog and returns at once; with no break,
				// control continues into the refresh case, so the list is reloaded right away.
				new NewMeeting();
			case R.id.action_refresh:
				refresh(null);
				return true;

			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Encaminhamos o resultado da activity para os filhos
		for(MeetingDayFragment f: adapter.getFragments()) {
			f.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Holds fragment instances built ahead of time by drawContent; getItem returns the stored
	 * instance instead of creating one.
	 */
	public class MeetingPagerAdapter extends FragmentStatePagerAdapter {
		private List<MeetingDayFragment> fragmentList;

        public MeetingPagerAdapter(FragmentManager fm, List<MeetingDayFragment> fragmentList) {
            super(fm);
			this.fragmentList = fragmentList;
        }

		public void setFragmentList(List<MeetingDayFragment> fragmentList) {
			this.fragmentList = fragmentList;
			// Needed so the pager re-reads getCount and getItemPosition after the list is swapped.
			notifyDataSetChanged();
		}

		public List<MeetingDayFragment> getFragments () {
			return fragmentList;
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Fragments still in the list keep their index; any other one gets POSITION_NONE, so
			// the pager removes it after notifyDataSetChanged.
			MeetingDayFragment fragment = (MeetingDayFragment) object;
			int index = fragmentList.indexOf(fragment);

			if (index >= 0) {
				return index;
			} else {
				return POSITION_NONE;
			}
		}

		@Override
		public Fragment getItem(int i) {
			return fragmentList.get(i);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles stay empty because the tab strip draws custom views from tabDays instead.
			return "";
		}
	}

	/**
	 * Fragmento responsável por manter as reuniões agrupadas por dia.
	 */
	public static class MeetingDayFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
		/**
		 * Request code for the people selector. askedForPerson and selectedMeeting are set
		 * together before the selector starts, and onActivityResult acts only when all three
		 * match.
		 */
		private int REQUEST_PARTICIPANT_ID = 18;
		private boolean askedForPerson = false;
		private Meeting selectedMeeting = null;
		
		/**
		 * Declared as the base type but always created as a MeetingAdapter in onViewCreated.
		 */
		private MeetingBaseAdapter mAdapter;
		private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
		private View rootView;
		/**
		 * Taken from getParentFragment, so this fragment only works as a child of a
		 * MeetingsFragment.
		 */
		private MeetingsFragment mainFragment;
		private List<SortableModel> dataList;
		private ArrayList<Integer> lectureIds;
		private ArrayList<Integer> meetingIds;
		
		private ListView mListView;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mainFragment = (MeetingsFragment) getParentFragment();

			// On first creation the IDs come from the arguments built in drawContent; after
			// recreation they come from the saved state written below.
			if(savedInstanceState == null) {
                lectureIds = getArguments().getIntegerArrayList("lectureList");
                meetingIds = getArguments().getIntegerArrayList("meetingList");
            }
            else {
                lectureIds = savedInstanceState.getIntegerArrayList("lectureList");
                meetingIds = savedInstanceState.getIntegerArrayList("meetingList");
            }
		}

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putIntegerArrayList("lectureList", lectureIds);
            outState.putIntegerArrayList("meetingList", meetingIds);
        }

        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_meetings_day, container, false);
			
			return rootView;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// The quota line appears only when the user has used part of their quota and is not
			// the host. Example with quota 5: 3 left shows the "still" text in green, 1 left the
			// "just" text in orange, 0 left the "none" text in red with the total 5; 5 left hides
			// the line.
			TextView quotaText = (TextView) rootView.findViewById(R.id.textQuotaRemaining);
			mListView = (ListView) rootView.findViewById(R.id.listView);
			mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
			
			mPullToRefreshLayout.setScrollView(mListView);
			mPullToRefreshLayout.setOnRefreshListener(this);
			
			GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

			// Inicializa o texto que mostra a quantidade de inscrições restantes para o usuário
			Person user = mainFragment.mainActivity.user;

			if(user.getMeetingQuotaAmount() != user.getMeetingQuotaRemaining() && mainFragment.mainActivity.host.getPersonID() != user.getPersonID()) {
				quotaText.setVisibility(View.VISIBLE);
				if(user.getMeetingQuotaRemaining() > 1) {
					quotaText.setText(String.format(getString(R.string.text_quota_remaining_still), user.getMeetingQuotaRemaining()));
					quotaText.setBackgroundColor(getResources().getColor(R.color.infoBoxGreen));
				}
				else if(user.getMeetingQuotaRemaining() == 1) {
					quotaText.setText(getString(R.string.text_quota_remaining_just));
					quotaText.setBackgroundColor(getResources().getColor(R.color.infoBoxOrange));
				}
				else {
					quotaText.setText(String.format(getString(R.string.text_quota_remaining_none), user.getMeetingQuotaAmount()));
					quotaText.setBackgroundColor(getResources().getColor(R.color.infoBoxRed));
				}
			}
			else {
				quotaText.setVisibility(View.GONE);
			}

			mAdapter = new MeetingAdapter(getActivity(), mainFragment.mainActivity.user, mainFragment.mainActivity.host);
			MeetingAdapter meetingAdapter = (MeetingAdapter) mAdapter;
			mListView.setAdapter(meetingAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				private Meeting meeting;
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// Both lectures and meetings are in the list, but clicks act on meetings only.
					SortableModel modelClicked = mAdapter.getItem(i);
					
					if(modelClicked instanceof Meeting) {
						meeting = (Meeting) modelClicked;
						
						// Hosts and admins get management actions: admins can add a participant,
						// remove the meeting or go back, while a non-admin host can only remove or
						// go back. Everyone else gets subscribe or cancel options.
						if(mainFragment.mainActivity.user.getPersonID() == mainFragment.mainActivity.host.getPersonID() || mainFragment.mainActivity.user.isAdmin()){
							if(mainFragment.mainActivity.user.isAdmin()) {
								String[] dialogItemsAdmin = {
										getString(R.string.dialog_meeting_add_participant),
										getString(R.string.dialog_meeting_remove),
										getString(R.string.dialog_meeting_back)
								};
								ArrayAdapter<String> adapterItems = new ArrayAdapter<>(
										mainFragment.mainActivity,
										android.R.layout.select_dialog_item, dialogItemsAdmin);
								
								AlertDialog.Builder removeMeetingBuilder = new AlertDialog.Builder(mainFragment.mainActivity)
									.setTitle(getString(R.string.dialog_meeting_actions))
									.setAdapter(adapterItems, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch(which){
												case 0: // Adiciona uma pessoa a esta reunião.
													Intent intent = new Intent(mainFragment.mainActivity, PeopleSelectorActivity.class);
													// Started from the parent fragment, so the result
													// goes to MeetingsFragment.onActivityResult, which
													// forwards it to every day fragment.
													mainFragment.startActivityForResult(intent, REQUEST_PARTICIPANT_ID);
													mainFragment.mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
													// These flags mark which day fragment and meeting
													// asked for the person, so only this fragment reacts
													// to the forwarded result.
													selectedMeeting = meeting;
													askedForPerson = true;
													break;

												case 1: // Remove esta reunião para todos.
													// The constructor shows the confirmation dialog; it
													// works on the meeting stored in this listener's
													// field.
													new RemoveMeeting();
													break;
												
												case 2: // Não faz nada
												default: // Não faz nada
													break;
											}
											
											dialog.dismiss();
										}
									});
								
								AlertDialog dialog = removeMeetingBuilder.create();
								dialog.show();
							}
							else{
								String[] dialogItemsProfessor = {
										getString(R.string.dialog_meeting_remove),
										getString(R.string.dialog_meeting_back)
								};
								
								ArrayAdapter<String> adapterItems = new ArrayAdapter<>(
										mainFragment.mainActivity,
										android.R.layout.select_dialog_item, dialogItemsProfessor);
								
								AlertDialog.Builder removeMeetingBuilder = new AlertDialog.Builder(mainFragment.mainActivity)
									.setTitle(getString(R.string.dialog_meeting_actions))
									.setAdapter(adapterItems, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch(which){
											case 0: // Remove esta reunião para todos.
												new RemoveMeeting();
												break;
											
											case 1: // Não faz nada
											default: // Não faz nada
												break;
											}
											
											dialog.dismiss();
										}
									});
								
								AlertDialog dialog = removeMeetingBuilder.create();
								dialog.show();
							}
						}
						else{
							// When subscription is open, a confirmation shows the meeting's person
							// and start time before binding the user to it.
							if(meeting.isMaySubscribe()) {
								// Caso o usuário ainda está livre para se inscrever em reuniões, podemos
								// prover um despachante.
								Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
								dateBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));

								// The formatter keeps the device's default time zone, so the hour
								// shown is local time; the UTC calendar only carries the instant.
								SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
								String person = meeting.getPerson().getName();
								String time = sdf.format(dateBegin.getTime());

								new AlertDialog.Builder(mainFragment.mainActivity)
										.setTitle(R.string.dialog_meeting_title)
										.setMessage(String.format(getString(R.string.dialog_meeting_message), person, time))
										.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												meeting.bind(mainFragment.mainActivity.user.getTokenID(), new DefAPI(new Delegate() {
													@Override
													public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String errorMessage) {

														// HTTP 200 reloads all tabs and confirms; 406
														// reports an exceeded quota; any other code with a
														// connection shows nothing.
														if (hasInternet) {
															if (response.code() == 200) {
																mainFragment.refresh(null);
																SnackbarHelper.success(mainFragment.mainActivity.coordinatorLayout, R.string.toastMeetingConfirmed);
															} else if (response.code() == 406) {
																SnackbarHelper.error(mainFragment.mainActivity.coordinatorLayout, R.string.toastMeetingQuotaExceeded);
															}
														} else {
															SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.toastNetworkError);
														}
													}

													@Override
													public Context getContext() {
														return null;
													}
												}));
											}
										})
										.setNegativeButton(R.string.buttonNo, null)
										.create()
										.show();
							}
							else {
								// Any status other than -1 is treated as the user already holding
								// this meeting, so a cancel option is offered; -1 means the slot
								// is not vacant.
								if(meeting.getStatus(mainFragment.mainActivity.user) != -1) {
									// Caso o usuário já esteja inscrito nesta reunião, ele tem a opção de cancelar
									// sua inscrição.

									String[] dialogItemsUser = {
											getString(R.string.dialog_meeting_cancel),
											getString(R.string.dialog_meeting_back)
									};

									ArrayAdapter<String> adapterItems = new ArrayAdapter<>(
											mainFragment.mainActivity,
											android.R.layout.select_dialog_item, dialogItemsUser);

									AlertDialog.Builder removeMeetingBuilder = new AlertDialog.Builder(mainFragment.mainActivity)
										.setTitle(getString(R.string.dialog_meeting_actions))
										.setAdapter(adapterItems, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch(which){
												case 0: // Cancela esta reunião.
													new CancelMeeting();
													break;

												case 1: // Não faz nada
												default: // Não faz nada
													break;
												}

												dialog.dismiss();
											}
										});

									AlertDialog dialog = removeMeetingBuilder.create();
									dialog.show();
								}
								else{
									// Caso este horário não esteja livre, então mostramos um erro que informa
									// o usuário que o dispachante não está mais livre.
									SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.toastMeetingNotVacant);
								}
							}
						}
					}
				}

				// The constructor asks for confirmation with the start time; Yes calls
				// cancelMeeting, which sends the dismissal with a progress dialog and reloads all
				// tabs on HTTP 200.
				class CancelMeeting {
					public CancelMeeting() {
						Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
						dateBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));

						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
						String time = sdf.format(dateBegin.getTime());

						new AlertDialog.Builder(mainFragment.mainActivity)
								.setTitle(getString(R.string.dialog_meeting_cancel_title))
								.setMessage(String.format(getString(R.string.dialog_meeting_cancel_message), time))
								.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										cancelMeeting();
									}
								})
								.setNegativeButton(R.string.buttonNo, null)
								.create()
								.show();
					}

					private void cancelMeeting() {
						final ProgressDialog progressDialog = new ProgressDialog(mainFragment.mainActivity);
						progressDialog.setIndeterminate(true);
						progressDialog.setMessage(getString(R.string.progress_please_wait));
						// The progress dialog cannot be dismissed by touching outside, so it stays
						// until the response callback closes it.
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();

						meeting.dismiss(mainFragment.mainActivity.user.getTokenID(), new DefAPI(new Delegate() {
							@Override
							public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String errorMessage) {
								if(hasInternet) {
									// 200 means cancelled and 406 means the cancellation was
									// refused; every other outcome is reported as a network error.
									if(response.code() == 200) {
										mainFragment.refresh(null);
										SnackbarHelper.success(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_your_meeting_canceled);
									}
									else if(response.code() == 406) {
										SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_your_meeting_cant_be_canceled);
									}
									else {
										SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
									}
								}
								else {
									SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
								}

								// Reached on every branch, so the progress dialog always closes
								// once a response arrives.
								progressDialog.dismiss();
							}

							@Override
							public Context getContext() {
								return mainFragment.mainActivity;
							}
						}));
					}
				}

				// Confirms with the "begin - end" time range, then removes the meeting on the
				// server; only HTTP 200 reloads the tabs, and every other outcome shows the
				// network error text.
				class RemoveMeeting {
					public RemoveMeeting() {
						Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
						dateBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));

						Calendar dateEnd = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
						dateEnd.setTime(new Timestamp(meeting.getDateEnd() * 1000L));

						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
						String times = sdf.format(dateBegin.getTime()) + " - " + sdf.format(dateEnd.getTime());

						new AlertDialog.Builder(mainFragment.mainActivity)
								.setTitle(getString(R.string.dialog_meeting_remove_title))
								.setMessage(String.format(getString(R.string.dialog_meeting_remove_message), times))
								.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										removeMeeting();
									}
								})
								.setNegativeButton(R.string.buttonNo, null)
								.create()
								.show();
					}

					private void removeMeeting() {
						final ProgressDialog progressDialog = new ProgressDialog(mainFragment.mainActivity);
						progressDialog.setIndeterminate(true);
						progressDialog.setMessage(getString(R.string.progress_please_wait));
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();

						meeting.remove(mainFragment.mainActivity.user.getTokenID(), new DefAPI(new Delegate() {
							@Override
							public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String errorMessage) {
								if(hasInternet) {
									if(response.code() == 200) {
										mainFragment.refresh(null);
									}
									else {
										SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.toastNetworkError);
									}
								}
								else {
									SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.toastNetworkError);
								}

								progressDialog.dismiss();
							}

							@Override
							public Context getContext() {
								return mainFragment.mainActivity;
							}
						}));
					}
				}
			});
			
			// Inicializamos a lista de palestras e reuniões, ambas se agrupam para ficar
			// como se o usuário estivesse recebendo somente uma lista de atividades.
			Event currentEvent = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();

			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					try {
						// Lectures are matched by activityID and meetings by meetingID from the
						// saved ID lists, both limited to the current event, then merged and
						// sorted into one activity list.
						dataList = new ArrayList<>();
						List<Lecture> lectureList = mainFragment.lectureDao.queryBuilder().orderBy("dateBegin", true)
								.where().in("activityID", lectureIds).and()
								.eq("eventID", currentEvent.getEventID())
								.query();
						dataList.addAll(lectureList);

						List<Meeting> meetingList = mainFragment.meetingDao.queryBuilder().orderBy("dateBegin", true)
								.where().in("meetingID", meetingIds).and()
								.eq("eventID", currentEvent.getEventID())
								.query();
						dataList.addAll(meetingList);

						Collections.sort(dataList);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);

					// Meetings with no person are dropped; lectures are always kept. Only this
					// filtered list reaches the list adapter.
					ArrayList<SortableModel> filteredList = new ArrayList<>();

					for(int i = 0; i < dataList.size(); i++) {
						if(dataList.get(i) instanceof Meeting) {
							if(((Meeting) dataList.get(i)).getPerson() != null) {
								filteredList.add(dataList.get(i));
							}
						}
						else {
							filteredList.add(dataList.get(i));
						}
					}

					mAdapter.setDataList(filteredList);
				}
			}.execute();
		}
	
		@Override
		public void onRefresh() {
			mPullToRefreshLayout.setRefreshing(true);
			mainFragment.refresh(new OnRefreshListener() {
				
				@Override
				public void onRefreshCompleted() {
					mPullToRefreshLayout.setRefreshing(false);
				}
			});
		}
	
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// askedForPerson is cleared first, so the same request is handled at most once even
			// though every sibling also receives it.
			if(requestCode == REQUEST_PARTICIPANT_ID && askedForPerson && selectedMeeting != null){
				askedForPerson = false;
				
				// O seletor de pessoas devolve o ID da pessoa escolhida como resultCode
				if(resultCode != Activity.RESULT_OK){					
					Dao<Person, Integer> personDao;
					Person person = null;
					try {
						personDao = ContentHelper.getDbHelper(mainFragment.mainActivity).getPersonDao();
						person = personDao.queryForId(resultCode);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					if(person != null) {
						final Person finalPerson = person;
						new AlertDialog.Builder(mainFragment.mainActivity)
								.setTitle(R.string.dialog_meeting_add_participant_title)
								.setMessage(String.format(mainFragment.getString(R.string.dialog_meeting_add_participant_message), person.getName()))
								.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Binds the chosen person rather than the current user.
										// 200 confirms and 406 reports that person's quota as
										// exceeded; the tabs are not reloaded afterwards.
										selectedMeeting.bind(mainFragment.mainActivity.user.getTokenID(), finalPerson.getPersonID(), new DefAPI(new Delegate() {
											@Override
											public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String errorMessage) {
												if (hasInternet) {
													if (response.code() == 200) {
														SnackbarHelper.success(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_person_added_to_meeting);
													} else if (response.code() == 406) {
														ToastHelper.make(R.string.toastMeetingQuotaExceededPerson, mainFragment.mainActivity);
													} else {
														SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
													}
												} else {
													SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
												}
											}

											@Override
											public Context getContext() {
												return null;
											}
										}));
									}
								})
								.setNegativeButton(R.string.buttonNo, null)
								.create()
								.show();
					}
				}
			}
		}

	}
	
	/**
	 * Called once per refresh, after the server callback, whatever its outcome.
	 */
	public interface OnRefreshListener {
		public void onRefreshCompleted();
	}
	
	/**
	 * A chain of dialogs in which each positive button opens the next one: place and capacity,
	 * date, time, duration, then the server request. Cancel at any step stops the chain and sends
	 * nothing. The fields gather the answers along the way.
	 */
	private class NewMeeting {

		private String spot;
		private int capacity;
		/**
		 * Both calendars use the default time zone. The date and then the hour and minute are set
		 * on dateBegin, so seconds and milliseconds keep their values from when this object was
		 * created.
		 */
		private Calendar dateBegin = new GregorianCalendar();
		private Calendar dateEnd = new GregorianCalendar();

		public NewMeeting() {
			askForSpot();
		}

		private void askForSpot() {
			// Obtem o layout
			View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_place, null);

			final MaterialEditText spot = (MaterialEditText) view.findViewById(R.id.spot);
			final NumberPicker capacity = (NumberPicker) view.findViewById(R.id.capacity);

			// Capacity can only be chosen from 1 to 99.
			capacity.setMinValue(1);
			capacity.setMaxValue(99);

			new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.action_new_meeting)
					.setView(view)
					.setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d("MEETINGADD","BEFORE SET SPOT");
							NewMeeting.this.spot = spot.getText().toString();
							NewMeeting.this.capacity = capacity.getValue();

							Log.d("MEETINGADD","AFTER SET SPOT");
							askForDate();
						}
					})
					.setNegativeButton(R.string.buttonCancel, null)
					.create()
					.show();
		}
		
		private void askForDate() {
			Log.d("MEETINGADD","ASK FOR DATE");

			View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_date, null);

			final DatePicker date = (DatePicker) view.findViewById(R.id.date);

			Log.d("MEETINGADD","BEGIN OF SET MIN/MAX TIMES");
			// The event's begin and end are parsed as strings of epoch seconds and limit the
			// picker to the event's span; a non-numeric value makes parseLong throw
			// NumberFormatException.
			date.setMinDate(Long.parseLong(mainActivity.event.getDateBegin()) * 1000L);
			date.setMaxDate(Long.parseLong(mainActivity.event.getDateEnd()) * 1000L);

			Log.d("MEETINGADD","BEGIN OF DIALOG");
			new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.action_new_meeting)
					.setView(view)
					.setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int day = date.getDayOfMonth();
							// DatePicker months are zero-based, like Calendar's, so the value
							// passes straight to set.
							int month = date.getMonth();
							int year = date.getYear();

							// Only year, month and day change here; the time fields are set in the
							// next step.
							dateBegin.set(year, month, day);

							askForTime();
						}
					})
					.setNegativeButton(R.string.buttonCancel, null)
					.create()
					.show();
		}

		private void askForTime() {
			View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_time, null);

			final TimePicker time = (TimePicker) view.findViewById(R.id.time);

			new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.action_new_meeting)
					.setView(view)
					.setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The hour comes in 24-hour form, which matches HOUR_OF_DAY.
							int hour = time.getCurrentHour();
							int minute = time.getCurrentMinute();

							dateBegin.set(Calendar.HOUR_OF_DAY, hour);
							dateBegin.set(Calendar.MINUTE, minute);

							askForDuration();
						}
					})
					.setNegativeButton(R.string.buttonCancel, null)
					.create()
					.show();
		}

		private void askForDuration() {
			View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_duration, null);

			final NumberPicker duration = (NumberPicker) view.findViewById(R.id.minutes);
			// Duration runs from 0 to 60 minutes; 0 makes dateEnd equal to dateBegin.
			duration.setMinValue(0);
			duration.setMaxValue(60);

			new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.action_new_meeting)
					.setView(view)
					.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int minutes = duration.getValue();

							// dateEnd starts as a copy of dateBegin and moves forward by the
							// chosen minutes. Example: 14:30 plus 45 gives 15:15, and 23:50 plus
							// 20 rolls over to 00:10 the next day.
							dateEnd.setTime(dateBegin.getTime());
							dateEnd.add(Calendar.MINUTE, minutes);

							createNewMeeting();
						}
					})
					.setNegativeButton(R.string.buttonCancel, null)
					.create()
					.show();
		}

		private void createNewMeeting() {
			final ProgressDialog progressDialog = new ProgressDialog(mainActivity);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.progress_please_wait));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// Every response reloads the tabs and closes the progress dialog; only a missing
			// connection is reported to the user.
			Meeting.create(mainActivity.user.getTokenID(), mainActivity.event, dateBegin, dateEnd, spot, capacity, new DefAPI(new Delegate() {
				@Override
				public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String errorMessage) {
					if(!hasInternet)
						ToastHelper.make(R.string.toastNetworkError, mainActivity);
					progressDialog.dismiss();
					refresh(null);
				}

				@Override
				public Context getContext() {
					return null;
				}
			}));
		}
	}
}
