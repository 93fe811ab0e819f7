/*
 * Shows one meeting's details. onCreate gets a meeting ID from the saved state or the launching
 * intent and looks it up in the local ORMLite database. A found meeting is rendered at once by
 * draw; a missing one is fetched by loadMeeting, which stores it and then draws it. draw fills the
 * header, the time range and the guest list from the meeting's guests JSON array. onActivityResult
 * and the inner EditMeeting, ExitMeeting and RemoveMeeting classes each confirm through a dialog,
 * call the server with the user's token, then redraw, save or close the screen. All of them read
 * the meeting, user and tool fields that onCreate sets, so onCreate must have completed first.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.MeetingPeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MeetingSingleActivity extends ToolbarActivity {

	/**
	 * Request code that onActivityResult compares against to recognise results of a participant
	 * picking request.
	 */
	private int REQUEST_PARTICIPANT_ID = 18;
	/**
	 * Meeting shown on screen. It stays null until it is found in the database, and loadMeeting
	 * replaces it with the server's copy when the local lookup finds nothing.
	 */
	public Meeting meeting;
	public Person user;
	public Event event;
	public Tool tool;
	public GlobalContents globalContents;
	public DatabaseHelper dh;
	public Dao<Meeting, Integer> meetingDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_meeting);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar)).setTitle(getString(R.string.Meeting));

		int meetingID;
		/* Fetching meetingID */
		if (savedInstanceState != null) {
			// A recreated activity reads the ID written by onSaveInstanceState; -1 stands for a
			// missing key and goes through the same lookup as any other ID.
			meetingID = savedInstanceState.getInt("meetingID", -1);
		} else {
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				meetingID = extra.getInt("meetingID", -1);
			} else {
				// Without extras there is no ID to look up, so the screen closes, and the return
				// keeps the rest of onCreate from running on a finishing activity.
				ToastHelper.make("NO MEETINGID", this);
				this.finish();
				return;
			}
		}

		/* Defining global variables */
		globalContents = GlobalContents.getGlobalContents(this);
		user = globalContents.getAuthenticatedUser();
		event = globalContents.getCurrentEvent();
		tool = GlobalContents.getTool(this);

		dh = ContentHelper.getDbHelper(this);
		try {
			meetingDao = dh.getMeetingDao();
			// ORMLite's queryForId returns null when no row matches, which leads to loadMeeting
			// below rather than into this catch.
			meeting = meetingDao.queryForId(meetingID);
		} catch (SQLException e) {
			// A database error closes the screen instead of falling back to the server.
			MeetingSingleActivity.this.finish();
			ToastHelper.make("CANT FIND MEETINGID EXCEPT", this);
			return;
		}

		getSupportActionBar().setTitle(R.string.headerProfileMeeting);

		// draw dereferences meeting immediately, so a meeting missing locally has to be fetched
		// before anything is drawn.
		if (meeting == null) {
			loadMeeting(meetingID);
		} else {
			draw();
		}
	}

	/**
	 * Draws the entire Meeting UI while it gets the contents ready to be
	 * displayed.
	 */
	private void draw() {
		/* Defining an layout elements */
		final TextView meetingName = (TextView) findViewById(R.id.meetingName);
		final TextView meetingDuration = (TextView) findViewById(R.id.meetingDuration);
		final TextView meetingPlace = (TextView) findViewById(R.id.meetingPlace);
		ListView listPeople = (ListView) findViewById(R.id.listPeople);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

		fab.setVisibility(View.VISIBLE);
		// Admins see the button. The meeting's own person sees it unless the tool's
		// isMeetingAdminDismiss flag is set, and everyone else has it hidden.
		if (user.isAdmin()) {
			fab.setVisibility(View.VISIBLE);
		} else if ((meeting.getPerson().getPersonID() == user.getPersonID())) {
			if (!tool.isMeetingAdminDismiss()) {
				fab.setVisibility(View.VISIBLE);
			} else {
				fab.setVisibility(View.GONE);
			}
		} else {
			fab.setVisibility(View.GONE);
		}
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!user.isAdmin() && meeting.getPerson().getPersonID() == user.getPersonID()) {
					tool.isMeetingAdminDismiss();
				}
			}
		});

		final View layoutPeople = findViewById(R.id.layoutPeople);

		meetingName.setText(getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName());

		Calendar dateBegin = Calendar.getInstance();
		// Stored dates are in seconds and are multiplied by 1000L to get milliseconds. The L
		// suffix makes the product use long arithmetic, so 1,500,000,000 s becomes
		// 1,500,000,000,000 ms.
		dateBegin.setTimeInMillis(meeting.getDateBegin() * 1000L);

		Calendar dateEnd = Calendar.getInstance();
		dateEnd.setTimeInMillis(meeting.getDateEnd() * 1000L);

		SimpleDateFormat dfTime = UTCDate.format("HH:mm");
		// A 09:00 start and a 09:30 end give "09:00 ~ 09:30", and the whole string is underlined.
		String meetingTime = dfTime.format(dateBegin.getTime()) + " ~ " + dfTime.format(dateEnd.getTime());
		SpannableString content = new SpannableString(meetingTime);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		meetingDuration.setText(content);
		meetingPlace.setText(meeting.getSpot());

		final MeetingPeopleAdapter meetingPeopleAdapter = new MeetingPeopleAdapter(this, meeting);
		/* Checking if there are any people associated to the meeting */
		JSONArray guests = meeting.getGuests();
		List<MeetingPeopleAdapter.Data> dataList = new ArrayList<>();
		MeetingPeopleAdapter.Data data;
		// Each guest needs personID, personName and checkIn, where 1 means checked in; personImage
		// is optional. A guest missing a required key is dropped by the catch, so the list can
		// hold fewer entries than the array.
		for (int i = 0; i < guests.length(); i++) {
			try {
				JSONObject guest = guests.getJSONObject(i);
				data = new MeetingPeopleAdapter.Data();
				data.personID = guest.getInt("personID");
				data.personName = guest.getString("personName");
				data.personImage = guest.optString("personImage");
				data.checkIn = guest.getInt("checkIn") == 1;
				dataList.add(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// With no parsed guests the whole people section is hidden and the adapter is never
		// attached.
		if (dataList.size() == 0) {
			layoutPeople.setVisibility(View.GONE);
		} else {
			layoutPeople.setVisibility(View.VISIBLE);
			meetingPeopleAdapter.setDataList(dataList);
			listPeople.setAdapter(meetingPeopleAdapter);
		}
	}

	/**
	 * Loads the meeting from the server when it has not been stored locally yet.
	 * @param id The ID of the meeting that needs to be loaded
	 */
	private void loadMeeting(int id) {
		// The dialog cannot be closed by an outside tap, so the user waits for the callback, which
		// dismisses it on every branch.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.progress_please_wait));
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.show();
		Meeting.get(user.getTokenID(), id, new DefAPI(new Delegate() {
			@Override
			public Context getContext() {
				return null;
			}

			@Override
			public void requestResults(boolean connect, Response<String> responseWeb, JSONObject response, String msg) {

				progressDialog.dismiss();

				if (connect) {
					if (responseWeb.code() == 200) {
						try {
							// Only the first element of the data array is used. It is saved
							// locally, so a later opening of this meeting finds it in the database
							// and skips the network.
							JSONObject obj = response.getJSONArray("data").getJSONObject(0);
							meeting = new Meeting(obj, MeetingSingleActivity.this.getApplicationContext());
							meeting.saveToBD(MeetingSingleActivity.this);
							draw();
							// The return skips the finish below, which every failure branch
							// reaches after showing its snackbar.
							return;
						} catch (JSONException e) {
							e.printStackTrace();
							SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
						}
					} else {
						SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
					}
				} else {
					SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
				}
				finish();
			}
		}));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Applying the transition in finish also covers closes made from code, such as a failed
		// load, an exit or a removal, and not only the back button.
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Falls back to the intent's extra when no meeting was loaded, so a recreated screen looks
		// up the same ID again.
		outState.putInt("meetingID", meeting != null ? meeting.getMeetingID() : getIntent().getIntExtra("meetingID", -1));
	}

	/**
	 * Executes an action when the user taps a button on the top action bar; only the home button is handled.
	 *
	 * @param item Button tapped
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		// Items other than home are not consumed here.
		return false;
	}

	/**
	 * Handler for the results of a participant picking request, asking whether the picked person should be added to the meeting.
	 *
	 * @param requestCode Code of the request to be handled
	 * @param resultCode  ID of the picked person
	 * @param data        Data given by the request
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PARTICIPANT_ID) {
			// Any result code other than RESULT_OK is used as the picked person's ID for a local
			// lookup. A missing person or a database error ends the handling with no dialog.
			if (resultCode != RESULT_OK) {
				Person person = null;
				try {
					person = ContentHelper.getDbHelper(this).getPersonDao().queryForId(resultCode);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (person != null) {
					final Person finalPerson = person;
					new AlertDialog.Builder(this).setTitle(R.string.dialog_meeting_add_participant_title)
							.setMessage(String.format(getString(R.string.dialog_meeting_add_participant_message), person.getName()))
							.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// bind asks the server to add the person. On 200 the first
									// element of the returned data is added as a guest and draw
									// rebuilds the list; 406 shows the quota-exceeded toast, and
									// any other reply shows a network error.
									meeting.bind(user.getTokenID(), finalPerson.getPersonID(), new DefAPI(new Delegate() {
										@Override
										public Context getContext() {
											return null;
										}

										@Override
										public void requestResults(boolean connect, Response<String> responseWeb, JSONObject response, String msg) {
											if (connect) {
												if (responseWeb.code() == 200) {
													SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_person_added_to_meeting);
													try {
														meeting.addGuest(response.getJSONArray("data").getJSONObject(0), MeetingSingleActivity.this);
													} catch (JSONException e) {
														e.printStackTrace();
													}
													draw();
												} else if (responseWeb.code() == 406) {
													ToastHelper.make(R.string.toastMeetingQuotaExceededPerson, MeetingSingleActivity.this);
												} else {
													/* Network Error */
													SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
												}
											} else {
												/* Network Error */
												SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
											}
										}
									}));
								}
							}).setNegativeButton(R.string.buttonNo, null).create().show();
				}
			}
		}
	}

	/**
	 * Constructing one opens a dialog prefilled with the current spot. OK copies the typed text
	 * into the spot field and then calls save.
	 */
	class EditMeeting {
		private String spot;

		public EditMeeting() {
			askForSpot();
		}

		private void askForSpot() {
			final View view = getLayoutInflater().inflate(R.layout.dialog_edit_meeting_place, null);
			final MaterialEditText spot = (MaterialEditText) view.findViewById(R.id.spot);

			spot.setText(meeting.getSpot());

			new AlertDialog.Builder(MeetingSingleActivity.this).setTitle(R.string.action_edit).setView(view).setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditMeeting.this.spot = spot.getText().toString();

					EditMeeting.this.save();
				}
			}).setNegativeButton(R.string.buttonCancel, null).create().show();
		}

		private void save() {
			String[] fieldsToEdit = new String[]{"spot"};
			// The in-memory meeting changes before the request is sent, and draw at the end shows
			// the new spot at once. The database copy is written only on a 200 reply, so a failed
			// request leaves the screen and the database out of step.
			meeting.setSpot(spot);
			meeting.edit(user, fieldsToEdit, new DefAPI(new Delegate() {
				@Override
				public Context getContext() {
					return MeetingSingleActivity.this;
				}

				@Override
				public void requestResults(boolean connect, Response<String> responseWeb, JSONObject response, String msg) {
					if (connect) {
						if (responseWeb.code() == 200) {
							meeting.saveToBD(MeetingSingleActivity.this);
							// FOR_REFRESH_OK tells the caller that the meeting content changed.
							setResult(Constants.FOR_REFRESH_OK);
							/* Tells the user that his information has been successfully saved */
							SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_content_updated);
						} else {
							SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
						}
					} else {
						SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
					}
				}
			}));
			draw();
		}
	}

	/**
	 * Constructing one asks for confirmation. Yes calls exitMeeting, which sends dismiss with the
	 * user's token and closes the screen on a 200 reply.
	 */
	class ExitMeeting {
		public ExitMeeting() {
			Calendar dateBegin = new GregorianCalendar();
			dateBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));
			dateBegin.setTimeZone(TimeZone.getDefault());

			Calendar dateEnd = new GregorianCalendar();
			dateEnd.setTime(new Timestamp(meeting.getDateEnd() * 1000L));
			dateEnd.setTimeZone(TimeZone.getDefault());

			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			dateFormat.format(dateBegin.getTime());
			dateFormat.format(dateEnd.getTime());

			new AlertDialog.Builder(MeetingSingleActivity.this).setTitle(MeetingSingleActivity.this.getString(R.string.dialog_meeting_exit))
					.setMessage(MeetingSingleActivity.this.getString(R.string.dialog_meeting_exit_message)).setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitMeeting();
				}
			}).setNegativeButton(R.string.buttonNo, null).create().show();
		}

		private void exitMeeting() {
			final ProgressDialog progressDialog = new ProgressDialog(MeetingSingleActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.progress_please_wait));
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();

			meeting.dismiss(user.getTokenID(), new DefAPI(new Delegate() {
				@Override
				public Context getContext() {
					return MeetingSingleActivity.this;
				}

				@Override
				public void requestResults(boolean connect, Response<String> responseWeb, JSONObject response, String msg) {
					if (connect) {
						if (responseWeb.code() == 200) {
							SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_exit_meeting);
							finish();
						} else {
							SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
						}
					} else {
						SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
					}
					// Runs after the result is handled, on success as well as on failure.
					progressDialog.dismiss();
				}
			}));
		}
	}

	/**
	 * The confirmation message gets an "HH:mm - HH:mm" range in the device's default time zone,
	 * for example "14:00 - 14:30". Yes calls removeMeeting.
	 */
	class RemoveMeeting {
		public RemoveMeeting() {
			Calendar dateBegin = new GregorianCalendar();
			dateBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));
			dateBegin.setTimeZone(TimeZone.getDefault());

			Calendar dateEnd = new GregorianCalendar();
			dateEnd.setTime(new Timestamp(meeting.getDateEnd() * 1000L));
			dateEnd.setTimeZone(TimeZone.getDefault());

			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			String mMeetingDate = dateFormat.format(dateBegin.getTime()) + " - " + dateFormat.format(dateEnd.getTime());

			new AlertDialog.Builder(MeetingSingleActivity.this).setTitle(MeetingSingleActivity.this.getString(R.string.dialog_meeting_remove_title))
					.setMessage(String.format(MeetingSingleActivity.this.getString(R.string.dialog_meeting_remove_message), mMeetingDate)).setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeMeeting();
				}
			}).setNegativeButton(R.string.buttonNo, null).create().show();
		}

		private void removeMeeting() {
			final ProgressDialog progressDialog = new ProgressDialog(MeetingSingleActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.progress_please_wait));
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();

			// A 200 reply closes the screen after the success snackbar. Any other reply, or no
			// connection, keeps the screen open with an error snackbar.
			meeting.remove(user.getTokenID(), new DefAPI(new Delegate() {
				@Override
				public Context getContext() {
					return MeetingSingleActivity.this;
				}

				@Override
				public void requestResults(boolean connect, Response<String> responseWeb, JSONObject response, String msg) {
					if (connect) {
						if (responseWeb.code() == 200) {
							SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_meeting_slot_removed);
							finish();
						} else {
							SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
						}
					} else {
						SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
					}
					progressDialog.dismiss();
				}
			}));
		}
	}
}
