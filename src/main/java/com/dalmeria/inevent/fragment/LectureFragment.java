/*
 * Shows one lecture of the current event inside a LectureActivity: its name, description, times
 * with a progress bar, place, tags, speakers and sponsors, plus organizer and attendee actions.
 * onCreateView takes its data from the host activity and the local database. onViewCreated then
 * wires the views, after configureActionViewsVisibility has removed the actions that the logged-in
 * user, the user's-schedule mode and the event's tool flags rule out. Speakers and sponsors are
 * shown from local data first. When there are none, a load request is posted on EventBus, and the
 * replies are stored on a background thread and redrawn through marker events on the main thread.
 * Enrollment and delay go through network calls whose success updates the stored lecture and then
 * recreates or refreshes the activity.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.LectureCommentsActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.PresenceActivity;
import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.StreamActivity;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.adapter.SponsorsAdapter;
import com.dalmeria.inevent.content.Category;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.SponsorLecture;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.LectureBinder;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.SaveTheDateHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TextUtil;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.view.MenuItemView;
import com.dalmeria.view.RoundedProgressBar;
import com.dalmeria.view.TagView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Must be hosted by a LectureActivity: it reads the current lecture, event, tracking and
 * coordinator layout from that activity's public fields and calls its finish, onRefresh and
 * fragment manager.
 */
public class LectureFragment extends Fragment {

	/**
	 * Public so a host can reach it; it is handed to loadedScrollViewListener as soon as
	 * onViewCreated finds it.
	 */
	public ScrollView scrollView;
	/**
	 * Set through setLoadedScrollViewListener. Only a listener set before onViewCreated runs gets
	 * the loaded call, since nothing calls it later.
	 */
	private LoadedScrollViewListener loadedScrollViewListener;

	/**
	 * Cast of getActivity() taken in onCreate; dialogs, intents and database calls go through it,
	 * so the host must really be a LectureActivity or the cast throws.
	 */
	private LectureActivity mainActivity = null;

	/**
	 * Copied from the activity's currentLecture in onCreateView; every view and action reads it,
	 * and enrollment changes its approved flag.
	 */
	private Lecture lecture = null;
	private View rootView = null;
	/**
	 * Shared by the bind callbacks: startLoading creates and shows it, finishLoading dismisses it
	 * if it is still showing.
	 */
	private ProgressDialog progressDialog;

	private GlobalContents globalContents;
	private Person user;
	private Tool tool;
	/**
	 * Fetched in onCreateView and used by the event-bus handlers to store the speakers, categories
	 * and sponsor links returned by the services.
	 */
	private Dao<Speaker, Integer> speakerDao;
	private Dao<Sponsor, Integer> sponsorDao;
	private Dao<SponsorLecture, Integer> sponsorLecturDao;
	private Dao<Category, Integer> categoryDao;
	private DatabaseHelper dh = null;
	/**
	 * Looked up by the current event's ID in onCreate; stays null if that lookup throws.
	 */
	private EventTool eventTool;

	/**
	 * Each inflate call replaces these with a fresh HashSet built from the lecture's lists, so
	 * they hold what was last shown.
	 */
	private Set<Speaker> speakerList = new HashSet<>();
	private Set<Sponsor> sponsorList = new HashSet<>();

	private ListView listSponsors;
	private SponsorsAdapter sponsorsAdapter;
	private SpeakerAdapter speakersAdapter;
	private ListView listSpeakers;
	private View layoutSpeakers;
	private View layoutSponsors;
	private View layoutTracks;
	/**
	 * Wrappers for the organizer and attendee action groups; configureActionViewsVisibility hides
	 * them as a whole, while single items inside the two grids are removed one by one.
	 */
	private View groupActionStaff;
	private View groupActionAttendee;
	private View actionEdit;
	private View actionSeePeople;
	private View actionSendMessage;
	private View actionDelay;
	private View actionSendFeedback;
	private View actionMaterial;
	private View actionSeeComments;
	private View actionSeeQuizzes;
	private View actionAddCalendar;
	private View actionSeeQuestions;
	private View actionShare;
	private MenuItemView actionInscribe;
	private GridLayout organizerToolsGrid;
	private GridLayout activityInteractionsGrid;
	private View actionWatchStream;
	private View actionDownloadMaterial;
	private View actionReminder;


	/**
	 * Resolves the host, shared contents, tool flags and database helper before super.onCreate.
	 * The event falls back to the global current event when the activity has none. An exception
	 * from the event-tool query is printed and leaves eventTool null instead of stopping creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mainActivity = (LectureActivity) getActivity();
		globalContents = GlobalContents.getGlobalContents(mainActivity);

		tool = GlobalContents.getTool(getActivity());

		//BD Reference
		dh = ContentHelper.getDbHelper(mainActivity);

		if(mainActivity.currentEvent == null)
			mainActivity.currentEvent = globalContents.getCurrentEvent();

		try {
			eventTool = dh.getEventToolDao().queryForId(mainActivity.currentEvent.getEventID());
		} catch (Exception e) {e.printStackTrace();}

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Stores the lecture's activity ID under "lectureID"; this relies on lecture having been set
	 * by onCreateView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("lectureID", lecture.getActivityID());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Inflates the layout and prepares data only; views are wired later in onViewCreated. The
	 * authenticated user may be null, which later hides both action groups.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_lecture, container, false);

		user = globalContents.getAuthenticatedUser();

		lecture = mainActivity.currentLecture;

		// Loads the lecture's speakers and sponsors from the local database. A database error, or
		// a null anywhere in this block, closes the activity and returns no view, so onViewCreated
		// is not called for this instance.
		try {
			speakerDao = dh.getSpeakerDao();
			sponsorDao = dh.getSponsorDao();
			sponsorLecturDao = dh.getSponsorLectureDao();
			categoryDao = dh.getCategoryDao();

			lecture.populateSpeakers(dh);
			lecture.populateSponsors(dh);
		} catch (SQLException e) {
			e.printStackTrace();
			mainActivity.finish();
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			mainActivity.finish();
			return null;
		}

		if (mainActivity.getSupportActionBar() != null)
			mainActivity.getSupportActionBar().setTitle(R.string.Lecture);

		return rootView;
	}

	/**
	 * Finds every view, settles which actions are shown, fills the header texts and progress,
	 * attaches click handlers and finally starts loading speakers and sponsors. The find calls
	 * must come before configureActionViewsVisibility, which works on these fields.
	 */
	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		// The listener fires here once per view creation, right after the scroll view is found.
		if (loadedScrollViewListener != null)
			loadedScrollViewListener.loaded(scrollView);

		TextView textName = (TextView) rootView.findViewById(R.id.lectureName);
		TextView textDescription = (TextView) rootView.findViewById(R.id.lectureDescription);
		View headerDescription = rootView.findViewById(R.id.headerDescription);
		TextView textStart = (TextView) rootView.findViewById(R.id.lectureStartTime);
		TextView textFinish = (TextView) rootView.findViewById(R.id.lectureEndTime);
		TextView textRemaining = (TextView) rootView.findViewById(R.id.lectureTimeRemaining);
		RoundedProgressBar progressBar = (RoundedProgressBar) rootView.findViewById(R.id.lectureProgress);
		TextView textPlace = (TextView) rootView.findViewById(R.id.lecturePlace);
		groupActionStaff = rootView.findViewById(R.id.actionStaff);
		groupActionAttendee = rootView.findViewById(R.id.actionAttendee);
		organizerToolsGrid = (GridLayout) rootView.findViewById(R.id.organizerToolsGrid);
		actionEdit = rootView.findViewById(R.id.actionEdit);
		actionSeePeople = rootView.findViewById(R.id.actionSeePeople);
		actionSendMessage = rootView.findViewById(R.id.actionSendMessage);
		actionDelay = rootView.findViewById(R.id.actionDelay);
		activityInteractionsGrid = (GridLayout) rootView.findViewById(R.id.activityInteractionsGrid);
		actionSendFeedback = rootView.findViewById(R.id.actionSendFeedback);
		actionMaterial = rootView.findViewById(R.id.actionMaterial);
		actionSeeComments = rootView.findViewById(R.id.actionSeeComments);
		actionSeeQuizzes = rootView.findViewById(R.id.actionSeeQuizzes);
		actionAddCalendar = rootView.findViewById(R.id.actionAddCalendar);
		actionSeeQuestions = rootView.findViewById(R.id.actionSeeQuestions);
		actionDownloadMaterial = rootView.findViewById(R.id.actionDownloadMaterial);
		actionReminder = rootView.findViewById(R.id.actionReminder);
		actionWatchStream = rootView.findViewById(R.id.actionWatchStream);
		actionShare = rootView.findViewById(R.id.actionShare);
		layoutTracks = rootView.findViewById(R.id.layoutTracks);
		actionInscribe = (MenuItemView) rootView.findViewById(R.id.actionInscribe);
		layoutSpeakers = rootView.findViewById(R.id.layoutSpeakers);
		listSpeakers = (ListView) rootView.findViewById(R.id.listSpeakers);
		layoutSponsors = rootView.findViewById(R.id.layoutSponsors);
		listSponsors = (ListView) rootView.findViewById(R.id.listSponsors);

		// Runs before the per-feature checks below, which remove further items from the same
		// grids.
		configureActionViewsVisibility();

		// The reminder action only gets a handler when someone is logged in.
		if(user != null) {
			actionReminder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mainActivity)
							.setTitle("Reminder")
							.setItems(R.array.lectureReminder, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Calendar date = new GregorianCalendar();

									// The begin date is stored as Unix seconds, so it is scaled to
									// milliseconds; e.g. "1500000000" becomes 1500000000000 ms.
									date.setTime(new Timestamp(Long.parseLong(lecture.getDateBegin()) * 1000L));

									// Choice 0 moves the alarm 15 minutes before the start, choice
									// 1 five minutes before; choice 2 or any other index keeps the
									// exact start time.
									switch (which) {
										case 0:
											date.add(Calendar.MINUTE, -15);
											break;

										case 1:
											date.add(Calendar.MINUTE, -5);
											break;

										case 2:
											break;

										default:
											break;
									}

									// The type 1 extra together with activityID tells
									// InEventAlarmReceiver which lecture the alarm belongs to.
									Intent i = new Intent(getActivity(), InEventAlarmReceiver.class);
									i.putExtra("activityID", lecture.getActivityID());
									i.putExtra("type", 1); //Type == 1 then is an Activity alarm.data=activityID

									// The request code is the lecture's ID, because extras do not
									// count when matching PendingIntents. So each lecture has its
									// own alarm slot, and a new reminder replaces only that
									// lecture's earlier one.
									PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), lecture.getActivityID(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);

									// Cancelling before setting keeps at most one pending reminder
									// per lecture; RTC_WAKEUP lets the broadcast wake the device
									// at that wall-clock time.
									AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

									am.cancel(pendingIntent);
									am.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pendingIntent);

									SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_reminder_created);
								}
							})
							.create()
							.show();
				}
			});
		}

		//Name
		textName.setText(lecture.getName());

		//Description
		if(lecture.getDescription().equals(""))
		{
			// An empty description hides both the text and its header; any other text goes through
			// htmlLinkify.
			textDescription.setVisibility(View.GONE);
			headerDescription.setVisibility(View.GONE);
		}
		else
		{
			TextUtil.htmlLinkify(textDescription, lecture.getDescription());
		}

		//Times
		Calendar calendarA = Calendar.getInstance();
		// Begin and end arrive as Unix seconds, so both are multiplied by 1000 before use.
		calendarA.setTimeInMillis(Long.parseLong(lecture.getDateBegin()) * 1000);

		Calendar calendarB = Calendar.getInstance();
		calendarB.setTimeInMillis(Long.parseLong(lecture.getDateEnd()) * 1000);

		// The current time goes through UTCDate.convert before it is compared with the lecture
		// times.
		Calendar now = UTCDate.convert(Calendar.getInstance());

		// Zeroing seconds on all three calendars makes the comparisons and the remaining-minutes
		// count work at whole-minute precision.
		calendarA.set(Calendar.SECOND, 0);
		calendarB.set(Calendar.SECOND, 0);
		now.set(Calendar.SECOND, 0);

		textStart.setText(TextUtil.formatLocaleDateTime(calendarA.getTime(), 3));
		textFinish.setText(TextUtil.formatLocaleTime(calendarB.getTime(), 3));

		long b = calendarB.getTimeInMillis();
		long a = calendarA.getTimeInMillis();
		long result = now.getTimeInMillis();

		// Before the start the bar is empty and after the end it is full; in between it shows
		// elapsed over total time. Example: begin 10:00, end 11:00, now 10:30 gives time 1,800,000
		// ms and total 3,600,000 ms, so the text shows 31 minutes (1,800,000 / 60000 + 1) and the
		// bar 0.5. The + 1 makes the last partial minute show as 1 rather than 0, and now equal to
		// the begin counts as started with 0 progress.
		if(result < a) {
			textRemaining.setText(getString(R.string.lecture_hasnt_started));
			progressBar.setPercent(0);
		}
		else if(result > b) {
			textRemaining.setText(getString(R.string.lecture_finished));
			progressBar.setPercent(1);
		}
		else {
			long time = b - result;
			long total = b - a;
			textRemaining.setText(getString(R.string.lecture_time_remaining, time / 60000 + 1));
			progressBar.setPercent((float)(total - time) / total);
		}

		// FEEDBACK :
		if(tool.isFeedback() && lecture.isHasFeedback() && lecture.getApproved().equals("1"))
			actionSendFeedback.setVisibility(View.VISIBLE);
		else
			removeActivityInteractionItem(actionSendFeedback);

		// PLACE
		if (lecture.getPlaceID() != 0) {
			// A non-zero place ID wins and shows the place name. With no place and an empty
			// location the event address is used; otherwise the free-text location is shown.
			textPlace.setVisibility(View.VISIBLE);
			textPlace.setText(lecture.getPlaceName());
		} else if (lecture.getLocation().equals("")) {
			textPlace.setText(mainActivity.currentEvent.getAddress());
		} else {
			textPlace.setText(lecture.getLocation());
		}

		// Logs a tracking entry for the feedback screen before opening it with the lecture's ID.
		// The feedback action stays only when the tool enables feedback, the lecture has it and
		// the lecture is approved ("1"); otherwise it was removed just above.
		View.OnClickListener openSendFeedback = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "screen/activity/feedback", lecture.getActivityID(), new Date().getTime()));
				Intent intent = new Intent(getActivity(), FeedbackActivity.class);
				intent.putExtra("activityID", lecture.getActivityID());
				startActivity(intent);
			}
		};

		actionSendFeedback.setOnClickListener(openSendFeedback);

		actionSeeComments.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity,LectureCommentsActivity.class);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		// Opens the message composer aimed at this lecture, started for a result under
		// FOR_SEND_MESSAGE, so the host activity receives the reply.
		actionSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity,SendMessageActivity.class);
				intent.putExtra("TARGET", Constants.MESSAGE_ACTIVITY);
				intent.putExtra("LECTURE", lecture.getActivityID());
				mainActivity.startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
				mainActivity.overridePendingTransition(R.animator.schedule_selector_transition,R.animator.schedule_selector_transition_back);
			}
		});

		// Materials for organizers; it is removed when materials are off or in a user's schedule.
		actionMaterial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity,MaterialsActivity.class);
				intent.putExtra("lectureID", lecture.getActivityID());
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		// Opens the same materials screen as actionMaterial. One sits in the organizer grid and
		// the other in the attendee grid, and both are removed when materials are unavailable.
		actionDownloadMaterial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity, MaterialsActivity.class);
				intent.putExtra("lectureID", lecture.getActivityID());
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		// Lets an organizer push the lecture back by 1 to 60 minutes, with the checkbox value
		// passed along to the delay request.
		actionDelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = mainActivity.getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.dialog_delay, null);

				final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
				numberPicker.setMinValue(1);
				numberPicker.setMaxValue(60);

				final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);

				new AlertDialog.Builder(mainActivity)
						.setTitle(R.string.delayDialogTitle)
						.setView(dialogView)
						.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A local dialog, separate from the progressDialog field, covers
								// this single request and is dismissed first in the callback,
								// whatever the outcome.
								final ProgressDialog progressDialog = new ProgressDialog(mainActivity);

								progressDialog.setMessage(getString(R.string.progress_please_wait));
								progressDialog.setIndeterminate(true);
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.show();

								// Uses the user's token, so this path needs a logged-in user; the
								// staff group holding this action is hidden when user is null.
								lecture.delay(user.getTokenID(), numberPicker.getValue(), checkBox.isChecked(),
										new DefAPI(new Delegate() {
											@Override
											public void requestResults(boolean hasInternet, Response<String> response,
																	   JSONObject defaultResponse, String error) {
												progressDialog.dismiss();

												if (hasInternet) {
													// On status 200 the "data" array holds lectures;
													// each is saved locally, then the host refreshes. A
													// JSON exception skips the rest of the loop and the
													// refresh. Any other status, or no connection, shows
													// the no-network placeholder.
													if (response.code() == 200) {
														try {
															JSONArray jsonArray = defaultResponse.getJSONArray("data");

															for (int i = 0; i < jsonArray.length(); i++) {
																Lecture l = new Lecture(jsonArray.getJSONObject(i));
																l.saveToBD(mainActivity);
															}

															mainActivity.onRefresh();
														} catch (JSONException e) {}
													} else {
														mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
													}
												} else {
													mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
												}
											}

											@Override
											public Context getContext() {
												return null;
											}
										}));
							}
						})
						.setNegativeButton(R.string.buttonCancel, null)
						.create()
						.show();
			}
		});

		actionSeeQuestions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity,QuestionerActivity.class);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		// Opens the presence list in lecture mode; kept only when presence is enabled and the
		// lecture is approved.
		actionSeePeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity,PresenceActivity.class);
				intent.putExtra("presenceFor", PresenceFor.LECTURE);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		// Kept only when quizzes are enabled, the lecture has a quiz and it is approved.
		actionSeeQuizzes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity, QuizActivity.class);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		actionAddCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayCalendar();
			}
		});

		// Each row's tag is the adapter's ViewHolder, from which the tapped speaker's ID is read
		// and passed to SpeakerActivity.
		listSpeakers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SpeakerAdapter.ViewHolder holder = (SpeakerAdapter.ViewHolder) view.getTag();

				int speakerID = holder.speaker.getSpeakerID();

				Intent i = new Intent(mainActivity, SpeakerActivity.class);
				i.putExtra("speakerID", speakerID);

				mainActivity.startActivity(i);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		// The stream action appears only when the tool allows streams and the lecture's stream
		// value is non-empty; otherwise it is removed from the grid.
		if(tool.isStream() && !lecture.getStream().equals("")) {
			actionWatchStream.setVisibility(View.VISIBLE);

			actionWatchStream.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mainActivity, StreamActivity.class);
					intent.putExtra("lectureID", lecture.getActivityID());
					mainActivity.startActivity(intent);
					GlobalContents.slideTransitionBegin(mainActivity);
				}
			});
		}
		else {
			removeActivityInteractionItem(actionWatchStream);
		}

		// With sharing blocked, a logged-in user cannot share until the event begins. Both times
		// are compared in UTC, and the event's begin date is Unix seconds scaled to milliseconds.
		if(tool.isBlockSharing() && user != null) {
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

			cal.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000);

			if(new GregorianCalendar(TimeZone.getTimeZone("UTC")).before(cal))
				removeActivityInteractionItem(actionShare);
		}

		// Builds one text-only share intent per installed app whose package name contains
		// facebook, twitter or whatsapp. The first becomes the chooser's main intent and the rest
		// go in EXTRA_INITIAL_INTENTS. WhatsApp gets the same text as Facebook, which carries the
		// event web link.
		actionShare.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/share/activity", lecture.getActivityID(), new Date().getTime()));

				String share_twitter_message = String.format(mainActivity.getString(R.string.twitter_lecture_share), "@sampleapp", "#" + mainActivity.currentEvent.getNickname(), lecture.getName());
				String share_facebook_message = String.format(mainActivity.getString(R.string.facebook_lecture_share), "#" + mainActivity.currentEvent.getNickname(),lecture.getName(), NetworkHelper.baseWebsite() + mainActivity.currentEvent.getNickname() + "/#event/" + lecture.getActivityID());

				ArrayList<Intent> targetedShareIntents = new ArrayList<>();

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/jpeg");
				final PackageManager pm = mainActivity.getPackageManager(); //get share intents from the targeted applications
				// Apps are found by querying for image/jpeg senders, while the targeted intents
				// themselves are sent as text/plain. When the query finds nothing, the click does
				// nothing, not even the toast.
				List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);

				if (!resInfo.isEmpty()) {
					int canSend = 0;

					for (ResolveInfo info : resInfo) {
						String packageName = info.activityInfo.packageName;

						Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);

						targetedShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						targetedShare.setType("text/plain");

						if (packageName.contains("facebook")) {
							targetedShare.putExtra(Intent.EXTRA_TEXT, share_facebook_message);
						}
						else if(packageName.contains("twitter")) {
							targetedShare.putExtra(Intent.EXTRA_TEXT, share_twitter_message);
						}
						else if(packageName.contains("whatsapp")) {
							targetedShare.putExtra(Intent.EXTRA_TEXT, share_facebook_message);
						}
						else {
							continue;
						}

						targetedShare.setPackage(packageName);
						canSend++;

						targetedShareIntents.add(targetedShare);
					}

					// canSend always equals the size of targetedShareIntents, so remove(0) below
					// is reached only with at least one entry.
					if (canSend == 0) {
						ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
					} else {
						Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

						startActivity(chooserIntent);
					}
				}
			}
		});

		// Replaces the shown fragment with LectureEditFragment in R.id.container through two
		// separate transactions, a removal and then an add.
		actionEdit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mainActivity.getSupportFragmentManager().beginTransaction().remove(mainActivity.currentFragment).commit();
				mainActivity.currentFragment = new LectureEditFragment();
				mainActivity.getSupportFragmentManager().beginTransaction().add(R.id.container,mainActivity.currentFragment).commit();
			}
		});

		// Both branches ask for confirmation and then call doBind. They differ only in the
		// message, chosen by whether the lecture is approved ("1") or not.
		if(actionInscribe != null) {
			actionInscribe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lecture.getApproved().equals("1")) { //Check if lecture is already in Schedule
						new android.support.v7.app.AlertDialog.Builder(mainActivity)
								.setTitle(R.string.lecture_dismiss_dialog_title)
								.setMessage(R.string.lecture_dismiss_dialog_message)
								.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										doBind();
									}
								})
								.setNegativeButton(R.string.buttonNo, null)
								.setCancelable(false) //can't close the dialog without making choice
								.create().show();
					} else {
						new android.support.v7.app.AlertDialog.Builder(mainActivity)
								.setTitle(R.string.lecture_dismiss_dialog_title)
								.setMessage(R.string.lecture_pin_dialog_message)
								.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										doBind();
									}
								})
								.setNegativeButton(R.string.buttonNo, null)
								.setCancelable(false) //can't close the dialog without making choice
								.create().show();
					}
				}
			});
		}

		// Each loader shows local data at once and asks the services only when nothing is stored
		// locally.
		loadSpeakers();
		loadSponsors();
	}

	/**
	 * Hides the item and detaches it from the attendee grid if it is a direct child; the loop
	 * stops at the first match. An item already removed, or not in the grid, is only hidden, so
	 * calling this twice on the same view has no further effect.
	 */
	public void removeActivityInteractionItem(View item) {
		item.setVisibility(View.GONE);

		for(int j = 0; j < activityInteractionsGrid.getChildCount(); j++) {
			if(item == activityInteractionsGrid.getChildAt(j)) {
				activityInteractionsGrid.removeViewAt(j);
				break;
			}
		}
	}

	/**
	 * Same as removeActivityInteractionItem, for the organizer grid.
	 */
	public void removeOrganizerToolsItem(View item) {
		item.setVisibility(View.GONE);

		for(int j = 0; j < organizerToolsGrid.getChildCount(); j++) {
			if(item == organizerToolsGrid.getChildAt(j)) {
				organizerToolsGrid.removeViewAt(j);
				break;
			}
		}
	}

	/**
	 * First forces the optional items and groups visible, then hides or removes what the user, the
	 * schedule mode and the feature flags rule out. Removed items leave their grid for good, so
	 * only hiding can be undone by this first block.
	 */
	public void configureActionViewsVisibility() {
		if(layoutTracks != null)  layoutTracks.setVisibility(View.VISIBLE);
		if(groupActionStaff != null)  groupActionStaff.setVisibility(View.VISIBLE);
		if(groupActionAttendee != null)  groupActionAttendee.setVisibility(View.VISIBLE);
		if(actionDownloadMaterial != null)  actionDownloadMaterial.setVisibility(View.VISIBLE);
		if(actionSendFeedback != null)  actionSendFeedback.setVisibility(View.VISIBLE);
		if(actionMaterial != null)  actionMaterial.setVisibility(View.VISIBLE);
		if(actionSeeComments != null)  actionSeeComments.setVisibility(View.VISIBLE);
		if(actionSeeQuizzes != null)  actionSeeQuizzes.setVisibility(View.VISIBLE);
		if(actionAddCalendar != null)  actionAddCalendar.setVisibility(View.VISIBLE);
		if(actionSeeQuestions != null)  actionSeeQuestions.setVisibility(View.VISIBLE);
		if(actionInscribe != null)  actionInscribe.setVisibility(View.VISIBLE);

		// TAGS
		ViewGroup trackContainer = (ViewGroup) rootView.findViewById(R.id.tracks);

		List<Tag> tags = lecture.getTags();

		// Null tags, an empty list or no container in the layout all hide the track section.
		// Otherwise old tag views are cleared before one TagView per tag is added.
		if (tags == null || tags.isEmpty() || trackContainer == null) {
			layoutTracks.setVisibility(View.GONE);
		} else {
			trackContainer.removeAllViews();

			for(Tag tag : tags) {
				trackContainer.addView(TagView.createTag(getActivity(), tag));
			}
		}

		// TOOLS
		// Before the ifs below, is necessary to handle views groupActionStaff and groupActionAttendee corretly
		// in order to avoid that the visibility of these groups are always SHOWN
		if(user == null) {
			groupActionStaff.setVisibility(View.GONE);
			groupActionAttendee.setVisibility(View.GONE);
		}
		// If the user is not an administrator, unable the view groupActionStaff
		if(user != null && !user.isAdmin()) {
			groupActionStaff.setVisibility(View.GONE);
		}

		// If it was a Users Schedule... 
		if(mainActivity.usersSchedule) {
			groupActionStaff.setVisibility(View.GONE);
			removeOrganizerToolsItem(actionMaterial);
			removeActivityInteractionItem(actionSendFeedback);
			removeActivityInteractionItem(actionSeeComments);
			removeActivityInteractionItem(actionSeeQuizzes);
			removeActivityInteractionItem(actionAddCalendar);
			removeActivityInteractionItem(actionSeeQuestions);
			removeActivityInteractionItem(actionDownloadMaterial);
		}

		// Each feature below needs both its tool flag and an approved lecture ("1"); quizzes and
		// materials also need the lecture to have them. Missing materials remove both the
		// organizer and the attendee entry.
		if(!tool.isPresence() || !lecture.getApproved().equals("1")) {
			removeActivityInteractionItem(actionSeePeople);
		}

		if(!tool.isComment() || !lecture.getApproved().equals("1")) {
			removeActivityInteractionItem(actionSeeComments);
		}

		if(!tool.isQuestion() || !lecture.getApproved().equals("1")) {
			removeActivityInteractionItem(actionSeeQuestions);
		}

		if(!tool.isQuiz() || !lecture.isHasQuiz() || !lecture.getApproved().equals("1")) {
			removeActivityInteractionItem(actionSeeQuizzes);
		}

		if(!tool.isMaterial() || !lecture.isHasMaterial() || !lecture.getApproved().equals("1")) {
			removeOrganizerToolsItem(actionMaterial);
			removeActivityInteractionItem(actionDownloadMaterial);
		}

		// Enrollment is offered only when the tool does not block the schedule and the lecture
		// does not lock operations; its label then comes from the placeholder texts.
		if(actionInscribe != null) {
			if(!tool.isBlockSchedule() && !lecture.isLockOperations()) {
				actionInscribe.setVisibility(View.VISIBLE);

				Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());

				handleInscribeView(actionInscribe, placeholder);
			}
			else {
				removeActivityInteractionItem(actionInscribe);
			}
		}
	}

	/**
	 * Approved lectures get a red remove icon with the dismiss text, others an add icon with the
	 * enroll text; the placeholder builds each text from a string resource passed in. Does nothing
	 * when the activity is gone or finishing.
	 */
	public void handleInscribeView(MenuItemView action, Placeholder placeholder) {
		if(getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		if (lecture.getApproved().equals("1")) {
			action.setIconString(R.string.md_remove_circle, R.color.infoBoxRed);
			action.setText(placeholder.getActivityDismissButton(getActivity().getString(R.string.action_dismiss)));
		}
		else {
			action.setIconString(R.string.md_add_circle);
			action.setText(placeholder.getActivityBindButton(getActivity().getString(R.string.action_enroll)));
		}
	}

	/**
	 * Hands the enroll or dismiss request to LectureBinder; the callbacks show and hide
	 * progressDialog and, on success, apply the change locally.
	 */
	public void doBind() {
		LectureBinder.doBind(lecture, user, mainActivity, new LectureBinder.BindCallback() {
			@Override
			public void onInitBind() {}

			@Override
			public void startLoading() {
				if(getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.progress_please_wait));
				progressDialog.show();
			}

			@Override
			public void finishLoading() {
				if(getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}

			@Override
			public void onRequestSucceed() {
			}

			@Override
			public void onSuccess(Response<JsonResponse> response) {
				// Success flips the approved flag between "1" and "0", saves the lecture and
				// updates the button, then recreates the activity so every view is rebuilt with
				// the new state.
				if (lecture.getApproved().equals("1")) {
					lecture.setApproved("0");
				} else {
					lecture.setApproved("1");
				}

				lecture.saveToBD(mainActivity);

				Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
				handleInscribeView(actionInscribe, placeholder);

				getActivity().recreate();
			}

			@Override
			public void onFail() {}
		});
	}

	/**
	 * Registers with the default EventBus only while resumed, and onPause undoes it, so the
	 * service replies handled below reach this fragment only in that window.
	 */
	@Override
	public void onResume() {
		super.onResume();

		EventBusHelper.register(EventBus.getDefault(), this);
	}

	@Override
	public void onPause() {
		EventBusHelper.unregister(EventBus.getDefault(), this);

		super.onPause();
	}

	/**
	 * Rebuilds the speaker list from the lecture, treating null as empty. The section is hidden
	 * first and shown again only with at least one speaker; the return value tells whether
	 * anything was shown.
	 */
	private boolean inflateSpeakers() {
		List<Speaker> speakers;

		if(lecture.getSpeakers() != null)
			speakers = lecture.getSpeakers();
		else
			speakers = new ArrayList<>();

		// Passing through a HashSet merges entries that Speaker's equals treats as the same and
		// does not keep the original order; mountSpeakersByCategory then arranges the rows.
		speakerList = new HashSet<>(speakers);
		layoutSpeakers.setVisibility(View.GONE);

		if(speakerList.size() > 0) {
			speakersAdapter = new SpeakerAdapter(SpeakerAdapter.mountSpeakersByCategory(new ArrayList<>(speakerList)), mainActivity);
			listSpeakers.setAdapter(speakersAdapter);
			layoutSpeakers.setVisibility(View.VISIBLE);

			return true;
		}

		return false;
	}

	/**
	 * Only when no local speakers were shown and a user is logged in does this ask SpeakerService,
	 * with the user's token; the reply arrives in onSpeakerListLoadedEvent.
	 */
	private void loadSpeakers() {
		if(!inflateSpeakers()) {
			if(globalContents.getAuthenticatedUser() != null) {
				EventBus.getDefault().post(new SpeakerService.LoadSpeakerListEvent(globalContents.getAuthenticatedUser().getTokenID(), lecture));
			}
		}
	}

	/**
	 * Runs on a background thread. It stores each returned speaker, links it to the lecture and
	 * sets the growing list on the lecture after each one. LoadSpeakersOnUiEvent is posted at the
	 * end even without a usable response, so the list is rebuilt on the main thread either way.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSpeakerListLoadedEvent(SpeakerService.SpeakerListEvent event) {
		if(event.response != null && event.response.body() != null) {
			List<Speaker> speakers = event.response.body();

			if(speakers != null) {
				if(speakers.isEmpty() && layoutSpeakers != null)
					layoutSpeakers.setVisibility(View.GONE);

				List<Speaker> speakerList = new ArrayList<>();

				for(Speaker speaker : speakers) {
					try {
						speakerDao.createOrUpdate(speaker);
					} catch (SQLException e) {}

					speaker.bindLecture(lecture, mainActivity);

					speakerList.add(speaker);
					lecture.setSpeakers(speakerList);
				}
			}
		}

		EventBus.getDefault().post(new LoadSpeakersOnUiEvent());
	}

	/**
	 * Delivered on the main thread, so inflateSpeakers can touch the views.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadSpeakersOnUiEvent(LoadSpeakersOnUiEvent event) {
		inflateSpeakers();
	}

	/**
	 * Marker events that move work from the async handlers to the main thread.
	 */
	public class LoadSpeakersOnUiEvent {}
	public class LoadSponsorsOnUiEvent {}

	/**
	 * Same pattern as inflateSpeakers, for sponsors; row taps are forwarded to the adapter with
	 * the section and row taken from the row's ViewHolder.
	 */
	private boolean inflateSponsors() {
		List<Sponsor> sponsors;

		if(lecture.getSponsors() != null)
			sponsors = lecture.getSponsors();
		else
			sponsors = new ArrayList<>();

		sponsorList = new HashSet<>(sponsors);

		layoutSponsors.setVisibility(View.GONE);

		if(sponsorList.size() > 0) {
			sponsorsAdapter = new SponsorsAdapter(new ArrayList<>(sponsorList), mainActivity);
			listSponsors.setAdapter(sponsorsAdapter);

			sponsorsAdapter.notifyDataSetChanged();

			listSponsors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SponsorsAdapter.ViewHolder holder = (SponsorsAdapter.ViewHolder) view.getTag();
					sponsorsAdapter.onRowItemClick(parent, view, holder.section, holder.row, id);
				}
			});

			layoutSponsors.setVisibility(View.VISIBLE);

			return true;
		}

		return false;
	}

	/**
	 * Asks LectureService for sponsors only when none are stored locally and a user is logged in;
	 * the result arrives in onSponsorListLoadedEvent.
	 */
	private void loadSponsors() {
		if(!inflateSponsors()) {
			if(globalContents.getAuthenticatedUser() != null) {
				EventBus.getDefault().post(new LectureService.LoadSponsorListEvent(globalContents.getAuthenticatedUser(), lecture, globalContents.getCurrentEvent()));
			}
		}
	}

	/**
	 * Runs on a background thread. Each body entry is one category group with "category", "index"
	 * and "sponsors"; the category, each of its sponsors and a SponsorLecture link are stored.
	 * After each group the lecture's sponsors are set to the list gathered so far, and
	 * LoadSponsorsOnUiEvent is posted at the end in every case.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSponsorListLoadedEvent(LectureService.SponsorListLoadedEvent event) {
		if(event.reponse.body() != null) {
			List<JsonResponse> body = event.reponse.body();

			if(body != null) {
				if(body.isEmpty() && layoutSponsors != null)
					layoutSponsors.setVisibility(View.GONE);

				List<Sponsor> sponsorList = new ArrayList<>();

				for(JsonResponse sponsorJson : body) {
					String jsonCategory = sponsorJson.self.get("category").getAsString();
					// Normalizes the category name to a capital first letter and the rest lower
					// case, e.g. "GOLD SPONSORS" becomes "Gold sponsors".
					StringBuilder stringBuilder = new StringBuilder(jsonCategory.toLowerCase());
					stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.charAt(0)));
					String category = stringBuilder.toString();
					int index = sponsorJson.self.get("index").getAsInt();

					// Create Category
					Category cat = new Category(index, category);

					try {
						categoryDao.createOrUpdate(cat);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					JsonArray sponsors = sponsorJson.self.get("sponsors").getAsJsonArray();

					for(JsonElement jsonEl : sponsors) {
						JsonObject sponsor = jsonEl.getAsJsonObject();

						// Create Sponsor Object
						Sponsor spo = new Sponsor(sponsor);

						spo.setCategory(cat);

						// Save Sponsor on the Local DB
						spo.saveToBD(getActivity());

						// Relationship SponsorLecture
						SponsorLecture spl = new SponsorLecture(lecture, spo);
						try {
							sponsorLecturDao.createOrUpdate(spl);
						} catch (SQLException e) {
							e.printStackTrace();
						}

						sponsorList.add(spo);
					}

					lecture.setSponsors(sponsorList);
				}
			}
		}

		EventBus.getDefault().post(new LoadSponsorsOnUiEvent());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadSponsorsOnUiEvent(LoadSponsorsOnUiEvent event) {
		inflateSponsors();
	}

	/**
	 * Adds the lecture to the device calendar through SaveTheDateHelper, passing the event's
	 * timezone with the raw begin and end strings; skipped when the activity is gone or finishing.
	 */
	private void displayCalendar() {
		if(getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		SaveTheDateHelper.saveToCalendar(getActivity(),
				lecture.getLocation(),
				globalContents.getCurrentEvent().getTimezone(),
				lecture.getDateBegin(),
				lecture.getDateEnd(),
				lecture.getName(),
				lecture.getDescription()
		);
	}

	/**
	 * Callback for hosts that need the lecture's ScrollView once it exists.
	 */
	public static abstract class LoadedScrollViewListener {
		public abstract void loaded(ScrollView scrollView);
	}

	public void setLoadedScrollViewListener(LoadedScrollViewListener loadedScrollViewListener) {
		this.loadedScrollViewListener = loadedScrollViewListener;
	}
}
