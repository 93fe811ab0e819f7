/*
 * Shows a paged, filterable, searchable list of events and walks a tapped event through sign-in,
 * ticket, access-code and enrollment steps until the event screen opens. On resume, cached events
 * are read from the local ORMLite database on a background task. onRefresh then posts a
 * LoadEventsEvent on EventBus, and onEventList fills or extends the adapter and saves each event
 * back to the database. Tapping an event calls loadEventFlow, then flowNext, and then either
 * refreshEvent/onRefreshedEvent or doJumpDirectlyToEvent/toolLoaded. The steps are chained through
 * bus replies and onActivityResult. The fields offset, events, lastEventClickedID, ebToken,
 * accessCode and selectedEvent carry state between these asynchronous steps, so each step relies
 * on the one before having set them.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventEnrollmentActivity;
import com.dalmeria.inevent.EventListFilterActivity;
import com.dalmeria.inevent.EventbriteActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.EventsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SpeakerService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

@SuppressWarnings("ResourceType")
public class EventListFragment extends Fragment
		implements SwipeRefreshLayout.OnRefreshListener {

	protected static final String TAG = "$EventListFragment";

	/**
	 * Events requested per page. Also the unit that turns a page index into an item offset (offset
	 * 2 skips 10 items), and the divisor onLoadMore uses to tell whether the last page came back
	 * full.
	 */
	protected static final int PAGE_SIZE = 5;

	/**
	 * Zero-based index of the last page requested. onRefresh resets it to 0, each load-more
	 * request increments it, and onEventList reads it to choose between replacing and appending.
	 */
	public int offset = 0;
	/**
	 * Lowercased search text sent with every list request, or null when the search box is empty.
	 */
	public String query = null;

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private EventsAdapter adapter;
	private View rootView;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mSwipeRefreshLayout;
	private MaterialSearchView searchView;
	private View layoutNoContent;
	/**
	 * Epoch-second bounds recomputed by setupDateBeginDateEnd before each list request; null
	 * leaves that side of the range open.
	 */
	private Long dateBegin = null;
	private Long dateEnd = null;

	private MainActivity activity;
	private DatabaseHelper dh;
	private Dao<Event, Integer> eventDao;
	private GlobalContents globalContents;
	private ProgressDialog progressDialog;
	private View layoutLogin;
	private Button buttonLogin;

	/**
	 * Static, so the value outlives any single fragment instance. It lets checkMultiEvents open
	 * the first event automatically only once until sign-in resets it.
	 */
	private static boolean checkedMultiEvents = false;
	/**
	 * ID of the event whose flow is in progress, or 0 for none. onActivityResult reloads this
	 * event from the database after the flow, ticket and purchase screens return, so it must be
	 * set before those screens start.
	 */
	private int lastEventClickedID = 0;
	/**
	 * Set true only when the server accepts an access code in flowNext's dialog; the dialog's
	 * dismiss listener requires it before refreshing the event.
	 */
	private boolean accessCodeGiven;

	/**
	 * Ticket token read from a ticket response. When it is non-null, loadEventFlow checks the
	 * ticket with it instead of an empty code; a 406 reply clears it.
	 */
	private String ebToken = null;
	/**
	 * Either the full cached list from the database or, after onEventList, only the latest page
	 * from the server or a sublist view of the held list.
	 */
	private List<Event> events = null;
	private EventListFilterActivity.Type filterType = EventListFilterActivity.Type.ALL_EVENTS;
	/**
	 * Epoch milliseconds of a specific date chosen in the filter screen. -1 means no date, which
	 * lets filterType decide the range.
	 */
	private long filterDate = -1;
	/**
	 * Last code the server accepted; it is forwarded to the enrollment screen for events not yet
	 * approved.
	 */
	private String accessCode = null;

	/**
	 * Event waiting for the tool-loaded reply. toolLoaded opens it, and while it stays null that
	 * reply only closes the progress dialog.
	 */
	private Event selectedEvent = null;

	/**
	 * Resolves the host activity, database helper and event DAO, then restores an event ID to
	 * reopen. Fragment arguments win over saved state. The cast requires the host to be
	 * MainActivity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (MainActivity) getActivity();
		dh = ContentHelper.getDbHelper(activity);
		try {
			// If the lookup fails, eventDao stays null; onResume's task and loadEventFlow fetch it
			// again.
			eventDao = dh.getEventDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		globalContents = GlobalContents.getGlobalContents(activity);

		if (getArguments() != null) {
			lastEventClickedID = getArguments().getInt("eventID", 0);
		} else if (savedInstanceState != null) {
			lastEventClickedID = savedInstanceState.getInt("eventID", 0);
		}
	}

	/**
	 * Registers this fragment on the bus, balanced by the unregister in onPause, and builds a
	 * fresh adapter. It then either reloads the list from the database or reuses the held list.
	 * Because onStop empties events, every return from the stopped state takes the database
	 * branch.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Log.d("EventListFragment", "Registered to bus");
		EventBusHelper.register(EventBus.getDefault(), this);
		configureAdapter();
		if (events == null || events.size() == 0 || adapter == null) {
			events = new ArrayList<>();

			// The DAO query, ordered by the "pos" column ascending, runs off the main thread;
			// binding happens in onPostExecute on the main thread. An empty cache forces a server
			// refresh; otherwise verifyAndRefresh refreshes only when UpdateManager reports the
			// "events" data as due.
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					try {
						eventDao = dh.getEventDao();
						QueryBuilder<Event, Integer> builder = eventDao.queryBuilder();
						builder.orderBy("pos", true);
						events = eventDao.query(builder.prepare());
					} catch (SQLException e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);

					// Nothing can be bound until onViewCreated has found the recycler view.
					if (recyclerView == null)
						return;
					if (adapter == null) {
						adapter = new EventsAdapter(activity);
						recyclerView.setAdapter(adapter);
					}
					if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);

					adapter.setDataList(events);
					layoutNoContent.setVisibility(View.GONE);
					if (events == null || events.size() == 0) verifyAndRefresh(true);
					else verifyAndRefresh(false);

					setupEndlessScroll();
				}
			}.execute();
		} else {
			// The held list is shown immediately with the empty-state view toggled to match, and a
			// server refresh is still forced.
			adapter.setDataList(events);

			if (events.size() == 0) {
				layoutNoContent.setVisibility(View.VISIBLE);
			} else {
				layoutNoContent.setVisibility(View.GONE);
			}

			setupEndlessScroll();
			verifyAndRefresh(true);
		}
	}

	/**
	 * Posts onRefresh 250 ms later when force is true or UpdateManager says the "events" data is
	 * due; otherwise it does nothing. new Handler() binds to the calling thread's looper, so
	 * callers must be on a looper thread, as the main thread is here.
	 */
	public void verifyAndRefresh(boolean force) {
		if (UpdateManager.shouldUpdate("events", getActivity()) || force) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}
			}, 250);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Bus subscribers stop here, so list, tool and event replies that arrive while paused are
		// not delivered to this fragment.
		EventBusHelper.unregister(EventBus.getDefault(), this);
	}

	/**
	 * Empties the held list and detaches the adapter, so the next onResume takes its database
	 * branch instead of showing stale items.
	 */
	@Override
	public void onStop() {
		if (events != null) {
			events.clear();
		}
		if (adapter != null) {
			adapter.setDataList(null);
		}
		if (recyclerView != null) {
			recyclerView.setAdapter(null);
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event_list, container, false);
	}

	/**
	 * Binds the views, links the custom swipe layout to the recycler and sets the empty-state
	 * texts. It hides the login banner for a signed-in user, then either resumes the flow for a
	 * restored event ID or forces a refresh. This refresh can be posted alongside the one onResume
	 * schedules afterwards.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		rootView = view;
		setHasOptionsMenu(true);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		layoutLogin = view.findViewById(R.id.layoutLogin);
		buttonLogin = (Button) view.findViewById(R.id.buttonLogin);

		layoutManager = new LinearLayoutManager(recyclerView.getContext());
		recyclerView.setLayoutManager(layoutManager);

		mSwipeRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
		mSwipeRefreshLayout.setScrollView(recyclerView);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mSwipeRefreshLayout);

		layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
		TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
		TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
		TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
		TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

		imageBig.setText(R.string.md_view_agenda);
		imageSmall.setText(R.string.md_event);
		textTitle.setText(R.string.text_no_content_events_title);
		textMessage.setText(R.string.text_no_content_events_message);

		layoutNoContent.setVisibility(View.GONE);

		// Without a user, the login banner stays visible and its button opens sign-in with no
		// event attached (ID 0).
		if (activity.user != null) {
			layoutLogin.setVisibility(View.GONE);
		} else {
			buttonLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startSignInActivityForResult(activity, REQUEST_SIGNIN, 0);
				}
			});
		}

		if (lastEventClickedID != 0) {
			loadEventFlow(lastEventClickedID);
		} else {
			verifyAndRefresh(true);
		}
	}

	/**
	 * Called from every onResume, so each resume replaces the adapter and its click listener. A
	 * tapped event for which Person.checkLevel accepts both system level 8 and company level 4
	 * skips the sign-in and ticket steps. Any other event records its ID and goes to sign-in first
	 * when no user is present, otherwise to loadEventFlow.
	 */
	private void configureAdapter() {
		adapter = new EventsAdapter(activity);
		recyclerView.setAdapter(adapter);
		if (events != null)
			adapter.setDataList(events);

		adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<EventsAdapter.ViewHolder>() {
			@Override
			public void onItemClick(View v, EventsAdapter.ViewHolder holder) {
				Event event = holder.event;

				//noinspection ConstantConditions
				if (Person.checkLevel(event.getSystemLevel(), 8) &&
						Person.checkLevel(event.getCompanyLevel(), 4)) {
					doJumpDirectlyToEvent(event);
				} else {
					lastEventClickedID = event.getEventID();
					if (activity.user == null) {
						startSignInActivityForResult(activity, REQUEST_SIGNIN, event.getEventID());
					} else {
						loadEventFlow(lastEventClickedID);
					}
				}
			}
		});
	}

	/**
	 * Restarts paging from page 0 with fresh date bounds, asks for the tool to be reloaded and
	 * requests the first page with a null item offset. Results arrive in onEventList.
	 */
	@Override
	public void onRefresh() {
		if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);

		offset = 0;
		setupDateBeginDateEnd();

		try {
			// Any failure here, such as no activity once the fragment is detached, is swallowed so
			// the list request below is still posted.
			EventBus.getDefault().post(new CompanyService.LoadToolEvent(getActivity().getApplicationContext()));
		} catch (Exception ignored) {
		}

		EventBus.getDefault().post(new EventService.LoadEventsEvent(
				activity.user, query, dateBegin, dateEnd,
				PAGE_SIZE, null));
	}

	/**
	 * Returns today at 00:00:00.000 in GMT, so day boundaries are UTC midnights whatever the
	 * device time zone. At 23:30 in UTC-3 (02:30 UTC), it returns the midnight that begins the
	 * next local calendar day.
	 */
	public Calendar getFreshCalendar() {
		Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		now.set(Calendar.HOUR_OF_DAY, now.getActualMinimum(Calendar.HOUR_OF_DAY));
		now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
		now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
		now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
		return now;
	}

	/**
	 * Converts the current filter into epoch-second bounds. A chosen filterDate overrides
	 * filterType and sets only a lower bound. For TODAY with UTC midnight M ms, dateBegin is
	 * M/1000 and dateEnd is M/1000 + 86400.
	 */
	public void setupDateBeginDateEnd() {
		dateBegin = null;
		dateEnd = null;
		if (filterDate != -1) {
			Calendar d = getFreshCalendar();
			// setTimeInMillis replaces the whole time, so the midnight reset has no effect here;
			// dateBegin is simply filterDate / 1000.
			d.setTimeInMillis(filterDate);
			dateBegin = d.getTimeInMillis() / 1000;
		} else {
			Calendar now = getFreshCalendar();
			// A null filterType is treated as ALL_EVENTS, which leaves both bounds open.
			switch (filterType != null ? filterType : EventListFilterActivity.Type.ALL_EVENTS) {
				case ALL_EVENTS:
					dateBegin = null;
					dateEnd = null;
					break;
				case TODAY:
					dateBegin = now.getTimeInMillis() / 1000;
					now.add(Calendar.DATE, 1);
					dateEnd = now.getTimeInMillis() / 1000;
					break;
				case TOMORROW:
					now.add(Calendar.DATE, 1);
					dateBegin = now.getTimeInMillis() / 1000;
					now.add(Calendar.DATE, 1);
					dateEnd = now.getTimeInMillis() / 1000;
					break;
				// Open-ended ranges: NEXT_EVENTS starts at today's UTC midnight, and PAST_EVENTS
				// ends there.
				case NEXT_EVENTS:
					dateBegin = now.getTimeInMillis() / 1000;
					break;
				case PAST_EVENTS:
					dateEnd = now.getTimeInMillis() / 1000;
					break;
			}
		}
	}

	/**
	 * Handles a list reply on the main thread; a null body counts as a failure. On page 0 a
	 * failure shows a snackbar and the empty state. On later pages it falls back to the held list.
	 * A successful page 0 replaces the adapter data, and later pages are appended with a
	 * range-insert notification starting at the old item count.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventList(final EventService.EventListEvent ev) {
		if (ev.response.body() == null) {
			if (offset == 0)
				SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
			if (offset == 0)
				layoutNoContent.setVisibility(View.VISIBLE);
			else {
				//fall back to the locally held list when the next page could not be loaded
				if (events != null && events.size() > ((offset + 1) * PAGE_SIZE)) {
					events = events.subList(offset * PAGE_SIZE, (offset + 1) * PAGE_SIZE);

					int start = adapter.getItemCount();
					adapter.appendToDataList(events);
					adapter.notifyItemRangeInserted(start, events.size());
				} else {
					SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
					layoutNoContent.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// events now holds only this page, not everything shown in the adapter.
			events = ev.response.body();
			if (offset == 0) {
				adapter.setDataList(events);

				if (events.size() == 0) {
					layoutNoContent.setVisibility(View.VISIBLE);
				} else {
					layoutNoContent.setVisibility(View.GONE);
				}
			} else {
				int start = adapter.getItemCount();
				adapter.appendToDataList(events);
				adapter.notifyItemRangeInserted(start, events.size());
			}
		}
		if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);

		// Defers the database writes to a later turn of the main loop; a detached fragment or a
		// failed reply skips them. checkMultiEvents is posted after the writes, so it sees this
		// page in events.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) return;
				if (ev.response.body() == null) return;
				for (Event event : ev.response.body()) {
					event.saveToBD(getActivity());
				}

				new Handler(getActivity().getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						checkMultiEvents();
					}
				});
			}
		});

	}

	/**
	 * Replaces any earlier scroll listener with one that asks for the next page. A request is sent
	 * only when itemCount is a multiple of 5, since a short page means the server had no more.
	 * After a refresh, 5 items lead to offset 1 and skip 5, then 10 items lead to offset 2 and
	 * skip 10. The null check keeps it idle until the view is bound.
	 */
	public void setupEndlessScroll() {
		if (recyclerView == null) return;
		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {

			@Override
			public void onLoadMore(int pos, int itemCount) {
				if (itemCount % PAGE_SIZE == 0 && mSwipeRefreshLayout != null) {
					setupDateBeginDateEnd();
					EventBus.getDefault().post(new EventService.LoadEventsEvent(
							activity.user, query, dateBegin, dateEnd,
							PAGE_SIZE, ++offset * PAGE_SIZE));
					mSwipeRefreshLayout.setRefreshing(true);
				}
			}
		});
	}

	/**
	 * Dispatches every screen result by request code; each branch continues the flow that launched
	 * that screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The first recognized phrase is placed in the search box without submitting it.
		if (requestCode == REQUEST_VOICE && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches != null && matches.size() > 0) {
				String searchWrd = matches.get(0);
				if (!TextUtils.isEmpty(searchWrd)) {
					if (searchView != null) searchView.setQuery(searchWrd, false);
				}
			}
		} else if (requestCode == REQUEST_EVENTSFLOW) {
			// The flow screen reports success by returning its own request code (16), and the
			// event is then opened directly.
			if (resultCode == REQUEST_EVENTSFLOW) {
				try {
					Event event = eventDao.queryForId(lastEventClickedID);
					doJumpDirectlyToEvent(event);
				} catch (SQLException e) {
				}
			}
		} else if (requestCode == REQUEST_FILTER) {
			// The filter screen reports success with code 111. The menu is rebuilt so its icon
			// matches the active filter, then the list is reloaded.
			if (resultCode == 111) {
				filterDate = data.getExtras().getLong("date", -1);
				filterType = (EventListFilterActivity.Type) data.getExtras().get("type");
				activity.invalidateOptionsMenu();
				onRefresh();
			}
		} else if (requestCode == REQUEST_SIGNOUT) {
			if (resultCode == RESULT_SIGN_OUT) {
				EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
				activity.invalidateOptionsMenu();
			}
		} else if (requestCode == REQUEST_SIGNIN
				|| requestCode == REQUEST_EVENTS) {
			// After sign-in, the user is read again, the menu and list are refreshed, and the
			// host's tabs are rebuilt for a non-null user. Any other result shows the login banner
			// again.
			if (resultCode == RESULT_SIGNED_IN) {
				activity.user = globalContents.getAuthenticatedUser();
				activity.invalidateOptionsMenu();
				onRefresh();
				if (layoutLogin != null) {
					layoutLogin.setVisibility(View.GONE);
				}
				activity.user = globalContents.getAuthenticatedUser();
				if (activity.user != null) {
					activity.refreshTabs();
				}
			} else {
				layoutLogin.setVisibility(View.VISIBLE);
				buttonLogin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startSignInActivityForResult(activity, REQUEST_SIGNIN, 0);
					}
				});
			}
		} else if (requestCode == REQUEST_EVENTBRITE_AUTH) {
			// RESULT_BACK_EVENTBRITE is 0, the same value as Activity.RESULT_CANCELED. Any other
			// result carries an authorization "code", which is sent to the ticket check with the
			// false flag.
			if (resultCode == RESULT_BACK_EVENTBRITE) {
				ToastHelper.make(R.string.toastSigninEventbrite, activity);
			} else {
				final String code = data.getStringExtra("code");

				try {
					final Event event = eventDao.queryForId(lastEventClickedID);
					if (event != null) {
						final ProgressDialog progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(getString(R.string.progress_looking_for_ticket));
						progressDialog.setIndeterminate(true);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();

						event.ticket(activity.user.getTokenID(), code, false,
								new DefAPI(new Delegate() {
									@Override
									public Context getContext() {
										return null;
									}

									@Override
									public void requestResults(boolean networkAvailable, Response<String> response, JSONObject json, String urlRequest) {
										progressDialog.dismiss();
										if (networkAvailable) {
											int code = response.code();
											switch (code) {
												case 200: //has access
													boolean placedOrder = false;
													try {
														// Reads data[0].status and data[0].ebToken. A parse
														// failure leaves placedOrder false, so the purchase
														// screen opens instead of flowNext.
														JSONArray ticketObjects = json.getJSONArray("data");
														placedOrder = ticketObjects.getJSONObject(0).getString("status").equals("placed");
														ebToken = ticketObjects.getJSONObject(0).getString("ebToken");
													} catch (JSONException e) {
														e.printStackTrace();
													}
													if (placedOrder) flowNext(event);
													else {
														Intent intent = new Intent(activity, EventbriteActivity.class);
														intent.putExtra("type", "buy");
														intent.putExtra("eventID", event.getEventID());
														startActivityForResult(intent, REQUEST_PURCHASE);
														activity.overridePendingTransition(R.anim.fade_in, R.anim.none);
													}
													break;
												// 406 means the ticket is already in use; the stored
												// token is dropped so the next attempt starts
												// without it.
												case 406:
													ebToken = null;
													ToastHelper.make(R.string.toastTicketAlreadyInUse, activity);
													break;
												default:
													SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
													break;
											}
										} else {
											SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
										}
									}
								}));
					}
				} catch (SQLException sql) {
				}
			}
		} else if (requestCode == REQUEST_PURCHASE) {
			// Reloads the event whose purchase screen just returned; a database failure ends
			// handling here.
			final Event event;
			try {
				event = eventDao.queryForId(lastEventClickedID);
			} catch (SQLException ignored) {
				return;
			}
			if (resultCode == Activity.RESULT_OK) {
				final ProgressDialog progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(getString(R.string.progress_looking_for_ticket));
				progressDialog.setIndeterminate(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();

				// After a completed purchase, the ticket is checked again with the token saved
				// from the authorization reply. Only a "placed" status continues the flow.
				event.ticket(activity.user.getTokenID(), ebToken, true, new DefAPI(new Delegate() {
					@Override
					public Context getContext() {
						return null;
					}

					@Override
					public void requestResults(boolean networkAvailable, Response<String> response, JSONObject json, String urlRequest) {
						progressDialog.dismiss();
						if (networkAvailable) {
							int code = response.code();
							switch (code) {
								case 200: //has access
									boolean placedOrder = false;
									try {
										JSONArray ticketObjects = json.getJSONArray("data");
										placedOrder = ticketObjects.getJSONObject(0).getString("status").equals("placed");
									} catch (JSONException e) {
									}
									if (placedOrder) {
										flowNext(event);
									} else {
										SnackbarHelper.error(rootView, R.string.snackbar_text_network_error);
									}
									break;
								case 406:
									ebToken = null;
									ToastHelper.make(R.string.toastTicketAlreadyInUse, activity);
									break;
								default:
									SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
									break;
							}
						} else {
							SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
						}
					}
				}));
			}
		}
	}

	/**
	 * Picks the menu whose filter icon marks an active filter (any date, or a type other than
	 * ALL_EVENTS) and connects the host activity's search view to this fragment's query.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (filterDate != -1 || filterType != EventListFilterActivity.Type.ALL_EVENTS) {
			inflater.inflate(R.menu.filter_active, menu);
		} else {
			inflater.inflate(R.menu.filter_inactive, menu);
		}

		searchView = (MaterialSearchView) getActivity().findViewById(R.id.search_view);
		MenuItem item = menu.findItem(R.id.search);
		searchView.setMenuItem(item);
		searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
			// Debounces typing with a one-second timer on the main looper. The first run only
			// records a time and reposts, so the first search fires about 2 s after the last
			// keystroke. lastTimestamp is never reset afterwards, so later searches fire about 1 s
			// after the last keystroke.
			private Handler handler = new Handler(Looper.getMainLooper());
			private long lastTimestamp = 0;
			private Runnable runnable = new Runnable() {
				@Override
				public void run() {
					long now = new Date().getTime();
					if (lastTimestamp != 0 && now - lastTimestamp > 2) {
						onRefresh();
					} else {
						lastTimestamp = now;
						handler.postDelayed(this, 1000);
					}
				}
			};

			@Override
			public boolean onQueryTextSubmit(String s) {
				GlobalContents.dismissKeyboard(getActivity());
				handler.removeCallbacks(runnable);
				onRefresh();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Non-empty text is stored lowercased and debounced; clearing the box sets query
				// to null and reloads immediately.
				if (s.length() > 0) {
					query = s.toLowerCase();
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 1000);
				} else {
					query = null;
					onRefresh();
				}

				return true;
			}
		});

		searchView.setVoiceSearch(true);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * searchView is assigned in onCreateOptionsMenu, so this method and closeSearch require the
	 * menu to have been created.
	 */
	public boolean isSearchOpen() {
		return searchView.isSearchOpen();
	}

	public void closeSearch() {
		searchView.closeSearch();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.filter) {
			// Passes the current filter so the filter screen opens with it selected; the choice
			// comes back in the REQUEST_FILTER branch.
			Intent intent = new Intent(getActivity(), EventListFilterActivity.class);
			intent.putExtra("date", filterDate);
			intent.putExtra("type", filterType);
			startActivityForResult(intent, REQUEST_FILTER);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Acts only when the tool is in single-event mode. Without a user it opens sign-in and clears
	 * the static flag. With a user it opens the first held event once, guarded by
	 * checkedMultiEvents. It runs after each saved page.
	 */
	public void checkMultiEvents() {
		if (activity == null) activity = (MainActivity) getActivity();
		if (activity == null) return;
		if (activity.tool != null) {
			if (!activity.tool.isMultipleEvents() && activity.user == null) {
				startSignInActivityForResult(activity, REQUEST_SIGNIN, 0);
				checkedMultiEvents = false;
			} else if (!activity.tool.isMultipleEvents()) {
				if (events != null && events.size() > 0 && !checkedMultiEvents) {
					loadEventFlow(events.get(0).getEventID());
					checkedMultiEvents = true;
				}
			}
		}
	}

	/**
	 * Starts sign-in with the given event ID (0 for none); the result is handled under the given
	 * request code in onActivityResult.
	 */
	private void startSignInActivityForResult(MainActivity activity, int code, int eventID) {
		Intent intent = new Intent(activity, SignInActivity.class);
		intent.putExtra("eventID", eventID);
		startActivityForResult(intent, code);
		GlobalContents.slideTransitionBegin(activity);
	}

	/**
	 * Reads the event from the database and returns silently if it is unknown. An event that needs
	 * a ticket and is not yet approved ("1") first has its ticket status checked; every other
	 * event goes straight to flowNext. A database failure ends the flow without feedback.
	 */
	private void loadEventFlow(int eventID) {
		try {
			if (eventDao == null) eventDao = dh.getEventDao();
			final Event event = eventDao.queryForId(eventID);
			if (event == null) return;
			lastEventClickedID = eventID;
			if (event.isRequiresTicket() && !event.getApproved().equals("1")) {
				if (ebToken == null) {
					final ProgressDialog progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(getString(R.string.progress_looking_for_ticket));
					progressDialog.setIndeterminate(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();

					// First check uses an empty code. Only a 200 reply whose data[0].status is
					// "placed" grants access. Any other code, a network failure or a parse error
					// leads to the dialog that offers the authorization screen.
					event.ticket(activity.user.getTokenID(), "", true, new DefAPI(new Delegate() {
						@Override
						public Context getContext() {
							return null;
						}

						@Override
						public void requestResults(boolean networkAvailable, Response<String> response, JSONObject json, String urlRequest) {
							progressDialog.dismiss();
							boolean hasAccess = false;
							if (networkAvailable) {
								int code = response.code();
								switch (code) {
									case 200:
										boolean placedOrder = false;
										try {
											JSONArray ticketObjects = json.getJSONArray("data");
											placedOrder = ticketObjects.getJSONObject(0).getString("status").equals("placed");
										} catch (JSONException e) {
										}
										if (placedOrder) hasAccess = true;
								}
							}
							if (!hasAccess) {
								new AlertDialog.Builder(activity)
										.setTitle(R.string.eventbriteDialogTitle)
										.setMessage(R.string.eventbriteDialogMessage)
										.setPositiveButton(R.string.buttonProceed, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												Intent intent = new Intent(activity, EventbriteActivity.class);
												intent.putExtra("type", "auth");
												intent.putExtra("eventID", event.getEventID());
												startActivityForResult(intent, REQUEST_EVENTBRITE_AUTH);
												activity.overridePendingTransition(R.anim.fade_in, R.anim.none);
											}
										})
										.setNegativeButton(R.string.buttonCancel, null)
										.create().show();
							} else {
								flowNext(event);
							}
						}
					}));
				}else{
					final ProgressDialog progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(getString(R.string.progress_looking_for_ticket));
					progressDialog.setIndeterminate(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();

					// Second-chance check with the saved token. "placed" continues the flow,
					// another status opens the purchase screen, and 406 drops the token.
					event.ticket(activity.user.getTokenID(), ebToken, true, new DefAPI(new Delegate() {
						@Override
						public Context getContext() {
							return null;
						}

						@Override
						public void requestResults(boolean networkAvailable, Response<String> response, JSONObject json, String urlRequest) {
							progressDialog.dismiss();
							if (networkAvailable) {
								int code = response.code();
								switch (code) {
									case 200: //has access
										boolean placedOrder = false;
										try {
											JSONArray ticketObjects = json.getJSONArray("data");
											placedOrder = ticketObjects.getJSONObject(0).getString("status").equals("placed");
										} catch (JSONException e) {
										}
										if (placedOrder) {
											flowNext(event);
										} else {
											Intent intent = new Intent(activity, EventbriteActivity.class);
											intent.putExtra("type", "buy");
											intent.putExtra("eventID", event.getEventID());
											startActivityForResult(intent, REQUEST_PURCHASE);
											activity.overridePendingTransition(R.anim.fade_in, R.anim.none);
										}
										break;
									case 406:
										ebToken = null;
										ToastHelper.make(R.string.toastTicketAlreadyInUse, activity);
										break;
									default:
										SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
										break;
								}
							} else {
								SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
							}
						}
					}));
				}
			} else {
				flowNext(event);
			}
		} catch (SQLException ignored) {
		}
	}

	/**
	 * Picks one of three paths. A private event not yet approved goes through an
	 * enrollment-deadline check and an access-code dialog. An approved event with filled data
	 * updates the user's level and opens the event. Anything else is refreshed from the server,
	 * which leads to enrollment.
	 */
	private void flowNext(final Event event) {
		try {
			//noinspection ConstantConditions
			if (!event.isPublic() && !event.getApproved().equals("1")) {
				accessCodeGiven = false;
				Calendar enrollmentEnd = new GregorianCalendar();
				Calendar currentCalendar = new GregorianCalendar();
				// getEnrollmentEnd holds epoch seconds as text, so "1000" becomes 1,000,000 ms. A
				// non-numeric value reaches the outer catch and stops the flow. The time zone
				// calls do not change getTimeInMillis, so the comparison is between instants.
				enrollmentEnd.setTime(new Timestamp(Long.parseLong(event.getEnrollmentEnd()) * 1000));
				enrollmentEnd.setTimeZone(TimeZone.getDefault());
				currentCalendar.setTimeZone(TimeZone.getDefault());

				if (currentCalendar.getTimeInMillis() >= enrollmentEnd.getTimeInMillis()) {
					SnackbarHelper.make(rootView, R.string.toastEnrollmentEnd);
					return;
				}

				activity.tracking.track(new Tracking.Data(event.getEventID(), "screen/passcode", 0, new Date().getTime()));

				View view = LayoutInflater.from(activity).inflate(R.layout.dialog_password, null);
				// The positive button gets a null listener here and is rebound in onShow. That way
				// a wrong code does not close the dialog, because a listener set directly on the
				// Button replaces the dialog's automatic dismiss.
				final AlertDialog askPassword = new AlertDialog.Builder(activity)
						.setTitle(R.string.passwordDialogTitle)
						.setView(view)
						.setPositiveButton("OK", null)
						.setNegativeButton(getString(R.string.buttonCancel), null)
						.setCancelable(false)
						.create();
				final AlertDialog blocked = new AlertDialog.Builder(activity)
						.setTitle(R.string.passwordBlocked)
						.setPositiveButton("OK", null)
						.setCancelable(false)
						.create();

				final MaterialEditText password = (MaterialEditText) view.findViewById(R.id.editPassword);
				final Button requestPassword = (Button) view.findViewById(R.id.buttonRequestPassword);

				final ContentHelper helper = ContentHelper.getContentHelper(activity);

				askPassword.setOnShowListener(new DialogInterface.OnShowListener() {

					// Read once when the dialog's show listener is created. Each 403 increments it
					// and saves it, and the fifth failure switches to the blocked dialog.
					int tries = helper.getTriesForPassword(activity, event);

					@Override
					public void onShow(DialogInterface dialogInterface) {
						Button btYes = askPassword.getButton(AlertDialog.BUTTON_POSITIVE);
						Button btNo = askPassword.getButton(AlertDialog.BUTTON_NEGATIVE);

						btYes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Surrounding spaces and every dot are removed before the code is
								// sent, so " 12.34 " becomes "1234".
								final String passwordGiven = password.getText().toString().trim().replace(".", "");
								if (passwordGiven.length() == 0) {
									password.setError(getString(R.string.errTextTooShort));
								} else {
									final ProgressDialog progress = new ProgressDialog(activity);
									progress.setMessage(getString(R.string.progress_please_wait));
									progress.setIndeterminate(true);
									progress.setCanceledOnTouchOutside(false);
									progress.show();

									Delegate delegate = new Delegate() {

										@Override
										public void requestResults(boolean networkAvailable, Response<String> response, JSONObject json, String urlRequest) {
											progress.dismiss();
											if (networkAvailable) {
												int code = response.code();
												switch (code) {
													case 200:
														// A 200 reply records success and dismisses the
														// dialog, which lets the dismiss listener refresh
														// the event.
														accessCodeGiven = true;
														helper.setHasGivenCorrectPassword(activity, event);
														askPassword.dismiss();
														accessCode = passwordGiven;
														break;
													case 403:
														password.setError(getString(R.string.passwordIncorrect));
														helper.setTriesForPassword(activity, event, ++tries);
														requestPassword.setVisibility(View.VISIBLE);
														// Exactly 5 ends the dialog here; a count already at
														// 5 or more is caught before showing, by the check
														// below.
														if (tries == 5) {
															askPassword.dismiss();
															blocked.show();
														}
														break;
													default:
														SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
														askPassword.dismiss();
														break;
												}
											} else {
												SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
												askPassword.dismiss();
											}
										}

										@Override
										public Context getContext() {
											return activity;
										}
									};

									DefAPI api = new DefAPI(delegate);

									event.checkAccessCode(activity.user.getTokenID(), passwordGiven, api);
								}
							}
						});

						btNo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								askPassword.dismiss();
							}
						});

						// Opens an email chooser addressed to the event's contact, with subject
						// and body formatted around the event name.
						requestPassword.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setData(Uri.parse("mailto:"));
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_EMAIL, new String[]{event.getEmail()});
								intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.subjectRequestPassword), event.getName()));
								intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.messageRequestPassword), event.getName()));

								startActivity(Intent.createChooser(intent, getString(R.string.buttonSendEmail)));
							}
						});

					}

				});

				// Every dismissal comes through here. Cancel, network errors and the blocked case
				// do nothing, because refreshEvent runs only when globalContents reports a correct
				// password for the event and this dialog set accessCodeGiven.
				askPassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (globalContents.hasGivenCorrectPassword(event) && accessCodeGiven) {
							refreshEvent(event);
						}
					}
				});

				if (helper.getTriesForPassword(activity, event) >= 5) {
					blocked.show();
				} else {
					askPassword.show();
				}
			} else if (event.getApproved().equals("1") && event.isFilled()) {
				// Updates the signed-in user from the event; a level that cannot be parsed as an
				// integer falls back to 0.
				activity.user.refresh(event, activity);
				try {
					activity.user.setLevel(Integer.parseInt(event.getLevel()));
				} catch (Exception e) {
					activity.user.setLevel(0);
				}
				doJumpDirectlyToEvent(event);
			} else {
				refreshEvent(event);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remembers the event and shows the reusable progress dialog. Opening the event continues in
	 * toolLoaded once the bus reports the tool refreshed.
	 */
	private void doJumpDirectlyToEvent(Event event) {
		selectedEvent = event;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
		}
		progressDialog.setMessage(activity.getString(R.string.progress_please_wait));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		Tool.refreshTool(event.getEventID(), activity);
	}

	/**
	 * Reached by every tool-loaded reply, including the one triggered by onRefresh, but it acts
	 * only when an event is waiting. It fires preload requests, stores the event as current for
	 * the session, opens the event screen and finishes the host activity.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	synchronized public void toolLoaded(CompanyService.ToolLoadedEvent ev) {
		if (progressDialog != null) progressDialog.dismiss();
		if (selectedEvent != null) {
			preloadSpeakers(selectedEvent);
			preloadSchedule(selectedEvent);
			preloadNetworking(selectedEvent);

			globalContents.setCurrentEvent(selectedEvent);
			globalContents.storeCurrentEventForSession();

			Intent intent = new Intent(activity, EventActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	synchronized public void toolError(CompanyService.CompanyErrorEvent ev) {
		if (progressDialog != null) progressDialog.dismiss();
		// Any tool failure shows a network-error snackbar, including one from onRefresh's
		// background tool request.
		SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
	}

	/**
	 * Needs the view to be created, since it drives the swipe spinner. It replaces the shared
	 * progress dialog, and the reply comes back in onRefreshedEvent or onRefreshedEventError.
	 */
	public void refreshEvent(Event event) {
		mSwipeRefreshLayout.setRefreshing(true);

		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.progress_please_wait));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		EventBus.getDefault().post(new EventService.LoadEvent(activity.user, event));
	}

	/**
	 * Saves the fresh copy of the event. An approved event with filled data opens directly;
	 * otherwise the user goes to enrollment. The deadline check applies only to events not yet
	 * approved. The host activity finishes after enrollment starts.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshedEvent(EventService.EventLoaded ev) {
		mSwipeRefreshLayout.setRefreshing(false);
		if (progressDialog != null) progressDialog.dismiss();

		Event event = ev.response.body();
		if (event == null) {
			SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
			return;
		}
		event.saveToBD(activity);
		if (event.getApproved().equals("1") && event.isFilled()) {
			doJumpDirectlyToEvent(event);
		} else {
			Calendar enrollmentEnd = new GregorianCalendar();
			Calendar currentCalendar = new GregorianCalendar();
			enrollmentEnd.setTime(new Timestamp(Long.parseLong(event.getEnrollmentEnd()) * 1000));
			enrollmentEnd.setTimeZone(TimeZone.getDefault());
			currentCalendar.setTimeZone(TimeZone.getDefault());

			if (currentCalendar.getTimeInMillis() >= enrollmentEnd.getTimeInMillis() && !event.getApproved().equals("1")) {
				SnackbarHelper.make(rootView, R.string.toastEnrollmentEnd);
				return;
			}

			GlobalContents.dismissKeyboard(activity);

			Intent intent = new Intent(activity, EventEnrollmentActivity.class);
			intent.putExtra("eventID", event.getEventID());
			// Events not yet approved carry the accepted access code, which may be null. Approved
			// events that still need data are marked with "filled" true instead.
			if (!event.getApproved().equals("1")) {
				intent.putExtra("accessCode", accessCode);
			} else {
				intent.putExtra("filled", true);
			}
			activity.startActivity(intent);

			activity.finish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshedEventError(EventService.EventErrorEvent ev) {
		mSwipeRefreshLayout.setRefreshing(false);
		if (progressDialog != null) progressDialog.dismiss();
		SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
	}

	/**
	 * These three preload requests are sent and not awaited; this fragment subscribes to none of
	 * their replies.
	 */
	private void preloadNetworking(Event event) {
		EventBus.getDefault().post(
				new PersonService.LoadPeopleListEvent(activity.user, event, null,
						200, 0,
						0));
	}

	private void preloadSpeakers(Event event) {
		EventBus.getDefault().post(new SpeakerService.LoadSpeakerListEvent(activity.user.getTokenID(), event));
	}

	private void preloadSchedule(Event event) {
		EventBus.getDefault().post(new LectureService.LoadLectureListEvent(activity.user, event, false));
	}

	/**
	 * Request codes must stay distinct because onActivityResult dispatches on them.
	 * REQUEST_EVENTSFLOW doubles as that screen's success result code.
	 */
	private static final int REQUEST_SIGNOUT = 1;
	private static final int REQUEST_SIGNIN = 6;
	private static final int REQUEST_EVENTS = 8;
	private static final int REQUEST_FILTER = 11;
	private static final int REQUEST_EVENTSFLOW = 16;
	private static final int REQUEST_EVENTBRITE_AUTH = 402;
	private static final int REQUEST_PURCHASE = 405;
	private static final int REQUEST_VOICE = 9999;

	/**
	 * Result codes compared in onActivityResult. RESULT_BACK_EVENTBRITE has the same value as
	 * Activity.RESULT_CANCELED.
	 */
	private static final int RESULT_BACK_EVENTBRITE = 0;
	private static final int RESULT_SIGNED_IN = 106;
	private static final int RESULT_SIGN_OUT = 100;

}
