/*
 * Shows one lecture loaded from the local database by its "lectureID" (taken from saved state or
 * the intent) inside a fragment in R.id.container, and refreshes it from the network when the user
 * pulls down. onCreate gets the event and user from GlobalContents. It finishes when the lecture
 * or a requested schedule owner cannot be loaded. It then places either an edit fragment (when a
 * "forEdit" extra exists) or a LectureFragment. A pull starts a RefreshLecture request: a 200
 * reply rewrites the lecture and its speakers in the database and rebuilds the LectureFragment,
 * while a 404 closes the screen.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.fragment.LectureEditFragment;
import com.dalmeria.inevent.fragment.LectureFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class LectureActivity
extends ToolbarActivity
implements SwipeRefreshLayout.OnRefreshListener {

	protected static final String TAG = "Lecture";
	public final static String PREFS_NAME = "com.dalmeria.inevent";

	/**
	 * Whatever fragment sits in R.id.container: set on first creation, looked up from the
	 * FragmentManager after recreation, and swapped by updateFragments after a refresh.
	 */
	public Fragment currentFragment = null;

	public Event currentEvent = null;
	public Person currentUser = null;
	public Lecture currentLecture = null;
	private Dao<Lecture, Integer> lectureDao = null;
	private boolean inEditMode = false;

	private GlobalContents globalContents; 
	
	// Variables for refreshing and validate
	public com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

	//Variable if the UserSchedule uses that activity
	public boolean usersSchedule = false;
	/**
	 * Loaded from the "userFromScheduleId" extra or saved state; when an ID is given but no Person
	 * row comes back, the screen finishes.
	 */
	public Person userFromSchedule = null;
	
	public Tracking tracking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracking = Tracking.getInstance(this);
		setContentView(R.layout.activity_lecture);

		layoutEmpty = findViewById(R.id.layoutEmpty);
		textEmptyText = (TextView) findViewById(R.id.textEmptyText);
		layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
		unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);
		
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		// Set the colors of refresh
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		
		globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();
		currentUser = globalContents.getAuthenticatedUser();

		int activityID;
		// Saved state is read first so a recreated screen reopens the same lecture, since
		// onSaveInstanceState always writes lectureID; a missing intent extra gives -1, and if no
		// row matches the screen finishes at the null check below.
		if (savedInstanceState != null) {
			activityID = savedInstanceState.getInt("lectureID");
		}
		else {
			activityID = getIntent().getIntExtra("lectureID", -1);
		}

		DatabaseHelper dbHelper = ContentHelper.getDbHelper(this);
		try {
			lectureDao = dbHelper.getLectureDao();
			currentLecture = lectureDao.queryForId(activityID);
		} catch (SQLException e) {
			e.printStackTrace();
			finish();
			return;
		}

		if (currentLecture == null) {
			finish();
			return;
		}
		
		// Records a screen view keyed by the event ID, the "screen/activity" label, the lecture ID
		// and the current time in milliseconds; currentEvent must already be set in
		// GlobalContents, as it is read without a null check.
		Tracking.Data trackingData = new Tracking.Data (
			currentEvent.getEventID(), "screen/activity", currentLecture.getActivityID(), new Date().getTime());
		
		tracking.track(trackingData);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		int userFromScheduleId = -1;
		
		if (savedInstanceState == null) {
			Bundle bundle = getIntent().getExtras();
			
			if (bundle != null) {
				// Only the key's presence matters, not its value; this branch returns at once, so
				// no scroll listener is attached and usersSchedule stays false and
				// userFromSchedule null.
				if (bundle.get("forEdit") != null) {
					currentFragment = new LectureEditFragment();
					
					getSupportFragmentManager().beginTransaction()
					   .add(R.id.container, currentFragment).commit();
					
					return;
				}
				
				usersSchedule = bundle.getBoolean("usersSchedule", false);
				userFromScheduleId = bundle.getInt("userFromScheduleId", -1);
			}
			
			currentFragment = new LectureFragment();
			// We need to Pass the ScrollView to RefreshLayout, cause it's loads
			// after
			listenForScrollView((LectureFragment) currentFragment);
			
			getSupportFragmentManager().beginTransaction()
			   .add(R.id.container, currentFragment).commit();
			

		} else {
			// After recreation the FragmentManager has already put the fragment back, so it is
			// looked up rather than added twice; the scroll listener is rebound only when it is a
			// LectureFragment.
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (currentFragment instanceof LectureFragment) {
				listenForScrollView((LectureFragment) currentFragment);
			}
			usersSchedule = savedInstanceState.getBoolean("usersSchedule", false);
			userFromScheduleId = savedInstanceState.getInt("userFromScheduleId", -1);
		}
		
		// -1 means no schedule owner was passed; when an ID was passed but the lookup throws or
		// finds nothing, the screen closes.
		if (userFromScheduleId != -1) {
			try {
				userFromSchedule = ContentHelper.getDbHelper(this).getPersonDao().queryForId(userFromScheduleId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (userFromSchedule == null)
				finish();
		}
	}
	
	/**
	 * Hands the lecture's ScrollView, once it is loaded, to the pull-to-refresh layout.
	 */
	private void listenForScrollView(LectureFragment fragment) {
		fragment.setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {

			@Override
			public void loaded(ScrollView scrollView) {
				mPullToRefreshLayout.setScrollView(scrollView);
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		bundle.putBoolean("usersSchedule", usersSchedule);
		
		// The owner ID is written only when one was loaded; on restore the missing key reads as -1
		// and the lookup is skipped.
		if (userFromSchedule != null) {
			bundle.putInt("userFromScheduleId", userFromSchedule.getPersonID());
		}
		
		bundle.putInt("lectureID", currentLecture.getActivityID());
	}
	
	/**
	 * Rebuilds the lecture view after a refresh by replacing the container with a fresh
	 * LectureFragment wired to the refresh layout. commitAllowingStateLoss lets the replace run
	 * even if the network reply lands after state was saved; any exception is dropped, leaving the
	 * old fragment shown.
	 */
	public void updateFragments () {
		try {
			currentFragment = new LectureFragment();
			((LectureFragment) currentFragment)
					.setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {

						@Override
						public void loaded(ScrollView scrollView) {
							mPullToRefreshLayout.setScrollView(scrollView);
						}
					});
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, currentFragment)
					.commitAllowingStateLoss();
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tracking != null)
			tracking.dispatch();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home goes through onBackPressed so it ends with the same slide transition; other
				// items return false and are left unhandled here.
				onBackPressed();
			return true;
			default:
			return false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRefresh() {

		// The request is sent from RefreshLecture's constructor; the instance is not kept here,
		// and its reply comes back through requestResults.
		RefreshLecture refresher = new RefreshLecture();
	}
	
	/**
	 * Delegate that sends the lecture request and handles its reply; it passes itself to DefAPI,
	 * and getContext and getAPI hand back the outer activity and that same api.
	 */
	class RefreshLecture extends Delegate {

		/**
		 * Field initializers run before the constructor body, so api already exists when the
		 * constructor sends the request.
		 */
		private DefAPI api = new DefAPI(this);

		public RefreshLecture() {

			// Hide the error messages
			unavailableContentHandler.dismiss();

			// A signed-in user's token goes with the request; with no user the lecture is fetched
			// without one.
			if (currentUser != null) {
				currentLecture.get(currentUser.getTokenID(), api);
				
			} else {
				currentLecture.get(api);
			}
		}
		
		@Override
		public void bitmapDelegate(Bitmap bm, int view, int position) {
		}

		/*
		 * Delegate method from Retrofit return the results
		 */
		@Override
		public void requestResults(boolean status, Response<String> response,
				JSONObject jsonObject, String rawJSONString) {
			if (status) {
				switch (response.code()) {
				case 200:

					try {

						// Only the first element of the data array is used as the lecture.
						JSONArray dataArray = jsonObject
								.getJSONArray("data");
						
						Lecture newLectureData = new Lecture(
								dataArray.getJSONObject(0));
						
						// Delete the relation with Speakers, to them be refreshed too
						newLectureData.dismissSpeakers(LectureActivity.this);

						// Save or update it's content
						newLectureData.saveToBD(LectureActivity.this);
						
						// A missing speakers key throws JSONException and shows the no-network
						// view, though the lecture row has already been saved by then.
						JSONArray speakers = dataArray.getJSONObject(0).getJSONArray("speakers");
						
						// Each speaker is saved, then linked to the lecture and to the current
						// event; a reply with two speakers yields two Speaker rows, each with both
						// links.
						for (int indexSpeaker = 0; indexSpeaker < speakers.length(); indexSpeaker++) {
							JSONObject dataSpeaker = speakers.getJSONObject(indexSpeaker);
							Speaker newSpeaker = new Speaker (dataSpeaker);
							newSpeaker.saveToBD(LectureActivity.this);
							
							// Relationation between Person and Speaker
							newSpeaker.bindLecture(newLectureData, LectureActivity.this);
							newSpeaker.bindEvent(currentEvent, LectureActivity.this);
						}
						
						// GlobalContents receives the new lecture before the fragment is rebuilt
						// from it.
						globalContents.setCurrentLecture(newLectureData);
						updateFragments();
						
					} catch (JSONException e) {
						// Any missing or mistyped field in the reply lands here and is shown as
						// the no-network view.
						unavailableContentHandler
								.show(UnavailableContent.Type.NO_NETWORK);
						e.printStackTrace();
					}

					break;
				case 404:
					// FOR_REFRESH_OK goes with the toast saying the activity no longer exists, so the
					// caller can react to the removal.
					setResult(Constants.FOR_REFRESH_OK);
					
					ToastHelper.make(R.string.toastActivityNoLongerExists,
									LectureActivity.this);
					// The screen closes, but the spinner is still stopped at the end of this
					// method.
					finish();
					break;
				// Any other status code, like a failed request below, shows the no-network view.
				default:
					unavailableContentHandler
							.show(UnavailableContent.Type.NO_NETWORK);
					break;
				}
			} else {
				unavailableContentHandler
						.show(UnavailableContent.Type.NO_NETWORK);
			}

			// Runs after every branch, including after finish on 404, so the refresh spinner stops
			// whatever the outcome.
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public Context getContext() {
			return LectureActivity.this;
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

	}

}
