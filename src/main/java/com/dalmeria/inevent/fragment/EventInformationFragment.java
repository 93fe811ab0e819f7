/*
 * Shows the current event's details and keeps them in sync with the server. onResume loads the
 * tool settings, global contents, the signed-in user and the current event, then calls
 * elaborateView, which fills every view and attaches every listener from currentEvent. When
 * UpdateManager reports that "event" data is due, it also triggers a silent refresh. A refresh
 * builds RefreshEventInformation, which sends the request, replaces the shared current event,
 * rebuilds the view and then refreshes tags and user. elaborateView also posts an ad lookup on
 * EventBus, and the answer reaches onAdFoundEvent only while the fragment is registered, between
 * onResume and onStop.
 */
package com.dalmeria.inevent.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventEnrollmentActivity;
import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.SaveTheDateHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TextUtil;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.AdvertisementService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Acts as the pull-to-refresh listener for its own layout, and as an InEventTab so the hosting
 * tabs can ask for its type and forward reselection.
 */
public class EventInformationFragment extends InEventFragment implements
		SwipeRefreshLayout.OnRefreshListener,
		InEventTab {
	/**
	 * Read at click time by every listener created in elaborateView, so once a refresh swaps in a
	 * new Event, existing listeners act on the new data.
	 */
	private Event currentEvent;
	/**
	 * The host must be a ToolbarActivity because of the cast in onResume; it supplies tracking,
	 * the snackbar coordinator layout, the menu inflater and activity launching.
	 */
	private ToolbarActivity mainActivity = null;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

	private View rootView;
	private GlobalContents globalContents;
	private Person user;
	private Tool tool;
	/**
	 * Set by onCreateContextMenu to the long-pressed TextView and read by onContextItemSelected
	 * when the user picks copy.
	 */
	private TextView forCopy = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// Not attached here because the fragment manager attaches it; the reference is kept
		// because elaborateView and onAdFoundEvent look views up from it later.
		rootView = inflater.inflate(R.layout.fragment_event_info, container,
				false);

		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();
		mainActivity = (ToolbarActivity) getActivity();

		// onResume runs every time the fragment comes back, and EventBus rejects a second
		// registration of the same subscriber, hence the check; onStop unregisters.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

		this.setHasOptionsMenu(true);

		// Re-read on every resume so that a login or an event switch made on another screen shows
		// up here.
		tool = GlobalContents.getTool(getActivity());
		globalContents = GlobalContents.getGlobalContents(getActivity());
		user = globalContents.getAuthenticatedUser();

		currentEvent = globalContents.getCurrentEvent();

		mainActivity = (ToolbarActivity) getActivity();

		// Without a current event there is nothing to show and elaborateView would dereference
		// null, so the host activity is closed and setup stops.
		if (currentEvent == null){
			mainActivity.finish();
			return;
		}

		if (mainActivity.getSupportActionBar() != null)
			mainActivity.getSupportActionBar().setTitle(tool.getTabText("event",currentEvent.getName()));

		mainActivity.getSupportActionBar().setDisplayUseLogoEnabled(true);

		// Cached data is drawn first so the screen is filled at once; a refresh, when one runs,
		// rebuilds the same views afterwards.
		elaborateView();

		// Passing false skips the spinner, so the background update stays silent.
		if (UpdateManager.shouldUpdate("event", mainActivity))
			refresh(false);

		if (tool.isQuickPreview()) {
			mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}


		// Track Event Visit
		mainActivity.tracking.track(new Tracking.Data(
						currentEvent.getEventID(),
						"screen/event" ,
						0,
						new Date().getTime()
				)
		);
	}// OnResume


	/**
	 * Can run more than once: onResume calls it, and so does every successful refresh. Each call
	 * looks the views up again and replaces their listeners and texts from the current
	 * currentEvent.
	 */
	private void elaborateView() {

		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		// Elaborate items
		final TextView eventDateBegin = (TextView) rootView.findViewById(R.id.eventDateBegin);
		final TextView eventDateEnd = (TextView) rootView.findViewById(R.id.eventDateEnd);
		final TextView eventLocation = (TextView) rootView.findViewById(R.id.eventLocation);
		final TextView eventDescription = (TextView) rootView.findViewById(R.id.eventDescription);
		final View layoutDescription = rootView.findViewById(R.id.layoutDescription);
		final TextView eventWireless = (TextView) rootView.findViewById(R.id.eventWifi);
		final View layoutInteractions = rootView.findViewById(R.id.layoutInteractions);
		final View layoutWifi = rootView.findViewById(R.id.layoutWifi);
		// These views open the copy context menu on long press; onCreateContextMenu records which
		// one was pressed.
		registerForContextMenu(eventLocation);
		registerForContextMenu(eventDescription);
		registerForContextMenu(eventDateBegin);
		registerForContextMenu(eventWireless);

		final Tool tool = GlobalContents.getTool(getActivity());

		final TextView eventFugleman = (TextView) rootView
				.findViewById(R.id.eventFugleman);
		final TextView eventURL = (TextView) rootView
				.findViewById(R.id.eventURL);
		final TextView eventEmail = (TextView) rootView
				.findViewById(R.id.eventEmail);
		final TextView eventRegister = (TextView) rootView
				.findViewById(R.id.eventRegister);
		final ImageView eventCover = (ImageView) rootView
				.findViewById(R.id.eventCover);
		final View actionSendFeedback = rootView
				.findViewById(R.id.actionSendFeedback);
		final View actionSaveToCalendar = rootView
				.findViewById(R.id.actionSaveToCalendar);
		final View actionShare = rootView
				.findViewById(R.id.actionShare);

		final View actionAlert = rootView
				.findViewById(R.id.actionAlert);

		final View extViewRegister = rootView
				.findViewById(R.id.extViewRegister);
		// Already approved attendees don't need the registration call-out, so it is hidden.
		if (currentEvent.isApproved()) {
			extViewRegister.setVisibility(View.GONE);
		}
		final View actionRegister = rootView.findViewById(R.id.actionRegister);
		final View layoutURL = rootView.findViewById(R.id.layoutURL);
		final View layoutEmail = rootView.findViewById(R.id.layoutEmail);

		if (currentEvent == null)
			currentEvent = globalContents.getCurrentEvent();

		actionSaveToCalendar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				saveToCalendar();
			}
		});

		if (tool.isBlockSharing()) {
			actionShare.setVisibility(View.GONE);
		} else {
			actionShare.setVisibility(View.VISIBLE);
		}

		// The alert button is shown only to an admin; with no user it stays hidden.
		if (user!=null && user.isAdmin()){
			actionAlert.setVisibility(View.VISIBLE);
		}
		else{
			actionAlert.setVisibility(View.GONE);
		}

		actionAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Started from the host activity, so the result for Constants.FOR_SEND_MESSAGE
				// returns to the activity, not to this fragment.
				Intent i = new Intent(mainActivity, SendMessageActivity.class);
				i.putExtra("TARGET", Constants.MESSAGE_EVENT);
				mainActivity.startActivityForResult(i, Constants.FOR_SEND_MESSAGE);
				mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
			}
		});

		actionShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {


				mainActivity.tracking.track(new Tracking.Data(
								currentEvent.getEventID(),
								"action/share/event",
								0,
								new Date().getTime()
						)
				);


				// Fills the share template with the event name and a hashtag made from the
				// nickname, e.g. nickname "expo" gives "#expo"; the share is carried out by
				// whichever subscriber handles ShareIntentEvent.
				String text =String.format(getString(R.string.event_share_text), currentEvent.getName(), "#"+currentEvent.getNickname());

				EventBus.getDefault().post(new InEvent.ShareIntentEvent(text, null,mainActivity));

			}
		});

		// Load registration button state (Open/Closed)
		final Long now = Calendar.getInstance().getTimeInMillis();
		// Enrollment and access times arrive as strings of Unix seconds and are multiplied by 1000
		// to compare with milliseconds: begin "1700000000" becomes 1,700,000,000,000 ms.
		// Registration counts as closed before enrollment opens, after it ends, or after access
		// ends. A string that isn't a number throws here, outside any try.
		boolean isRegistrationClosed = (now < Long
				.parseLong(currentEvent.getEnrollmentBegin())*1000)
				|| (now > Long.parseLong(currentEvent.getEnrollmentEnd())*1000)
				|| (now > Long.parseLong(currentEvent.getAccessEnd())*1000);

		// A closed registration only changes the label and attaches no click listener; an open one
		// attaches a listener that starts enrollment.
		if (isRegistrationClosed) {
			eventRegister.setText(R.string.buttonSignUpClosed);
		} else {
			actionRegister.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Opens enrollment for this event ID and finishes the host activity, so back
					// does not return to this screen.
					final Intent i = new Intent(getActivity(),
							EventEnrollmentActivity.class);
					i.putExtra("eventID", currentEvent.getEventID());
					startActivity(i);
					getActivity().finish();
				}
			});
		}

		// The bundled cover is shown first, and a remote load replaces it unless the event's cover
		// path is the default image path.
		eventCover.setImageResource(R.drawable.event_cover);
		if (!currentEvent.getCover().equals("images/512-InEvent-iOS.png")) {
			globalContents.getImageLoader(currentEvent.getCover(), eventCover);
		}

		// The static map image is centred on "latitude,longitude" with a red marker at the same
		// point, at zoom 17 and 640x360 pixels.
		final String latitude = currentEvent.getLatitude();
		final String longitude = currentEvent.getLongitude();
		final String center = latitude + "," + longitude;
		final ImageView map = (ImageView) rootView.findViewById(R.id.imageMap);
		globalContents
				.getImageLoader(
						"https://maps.googleapis.com/maps/api/staticmap?center="
								+ center
								+ "&markers=color:red|"
								+ center
								+ "&zoom=17&size=640x360&key=YOUR_MAPS_API_KEY",
						map);
		// A tap searches a maps page by address text, "address, city - state", at zoom 15, not by
		// the coordinates used for the image.
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final String queryURL = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%s&z=%d", 
						currentEvent.getAddress()+", "+currentEvent.getCity()+" - "+currentEvent.getState(),
						15);
				final Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(queryURL));
				mainActivity.startActivity(i);
			}
		});

		// Organizer text that is blank after trimming hides the field; otherwise TextUtil renders
		// it as HTML with links.
		if (currentEvent.getFugleman().trim().equals("")) {
			eventFugleman.setVisibility(View.GONE);
		} else {
			TextUtil.htmlLinkify(eventFugleman, currentEvent.getFugleman()); 
		}

		// Dates are Unix seconds turned into milliseconds. Any parse or format failure is
		// swallowed and leaves the date views as they were. One formatter serves both begin and
		// end.
		try {
			final Calendar begin = Calendar.getInstance();
			begin.setTimeInMillis(Long.parseLong(currentEvent.getDateBegin()) * 1000);

			final Calendar end = Calendar.getInstance();
			end.setTimeInMillis(Long.parseLong(currentEvent.getDateEnd()) * 1000);

			SimpleDateFormat formatBegin;
			if (getResources().getConfiguration().locale.getLanguage().equals("pt")) {
				formatBegin = UTCDate.format("dd 'de' MMMM 'às' HH:mm");
			} else {
				formatBegin = UTCDate.format("MMMM, dd 'at' hh:mm a");
			}
			// The underline marks the dates as tappable; touching either one calls saveToCalendar.
			SpannableString contentString = new SpannableString(formatBegin.format(begin.getTime()));
			contentString.setSpan(new UnderlineSpan(), 0,
					contentString.length(), 0);
			SpannableString contentStringEnd = new SpannableString(formatBegin.format(end.getTime()));
			contentStringEnd.setSpan(new UnderlineSpan(), 0,
					contentStringEnd.length(), 0);

			eventDateBegin.setText(contentString);
			eventDateEnd.setText(contentStringEnd);
		} catch (final Exception ignored) {}

        // The Wi-Fi row is both hidden and shown here, so it follows the data across repeated
        // calls.
        if (currentEvent.getWireless().equals("")) {
            layoutWifi.setVisibility(View.GONE);
        }
        else {
            layoutWifi.setVisibility(View.VISIBLE);
            eventWireless.setText(currentEvent.getWireless());
        }

        TextUtil.htmlLinkify(eventDescription, currentEvent.getDescription());
		if (currentEvent.getDescription().equals("")) {
			layoutDescription.setVisibility(View.GONE);
		}

		// Shown as "address - city, state", in a different order from the maps query built below.
		SpannableString contentString = new SpannableString(
				currentEvent.getAddress() +" - "+currentEvent.getCity()+", "+currentEvent.getState());
		contentString.setSpan(new UnderlineSpan(), 0, contentString.length(), 0);
		eventLocation.setText(contentString);

		contentString = new SpannableString(currentEvent.getTicketURL());
		contentString.setSpan(new UnderlineSpan(), 0, contentString.length(), 0);
		eventURL.setText(contentString);

		if (currentEvent.getTicketURL().length() == 0) {
			layoutURL.setVisibility(View.GONE);
		}
		// Acts only on ACTION_UP and consumes it. Other actions return false so the down event
		// still reaches the long-press context menu. If no app can open the URL, a toast is shown
		// instead of crashing.
		eventURL.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Open site for ticket
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(currentEvent.getTicketURL()));
					try {
						mainActivity.startActivity(i);
					} catch (final ActivityNotFoundException anfe) {
						ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
					}
					return true;
				}
				return false;
			}

		});

		contentString = new SpannableString(currentEvent.getEmail());
		contentString.setSpan(new UnderlineSpan(), 0, contentString.length(), 0);
		eventEmail.setText(contentString);
		if (currentEvent.getEmail().length() == 0) {
			layoutEmail.setVisibility(View.GONE);
		}
		// Sends the event address in EXTRA_EMAIL as a one-element array, through a chooser so the
		// user picks the mail app.
		eventEmail.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Open email send
					final Intent i = new Intent(Intent.ACTION_SEND);
					i.setData(Uri.parse("mailto:"));
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { currentEvent.getEmail() });
					mainActivity.startActivity(Intent.createChooser(i,
							getString(R.string.buttonSendEmail)));

					return true;
				}
				return false;
			}

		});

		eventLocation.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					final String queryURL = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%s&z=%d",
							currentEvent.getAddress()+", "+currentEvent.getCity()+" - "+currentEvent.getState(),
							15);
					final Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(queryURL));
					mainActivity.startActivity(i);
					return true;
				}
				return false;
			}

		});

		eventDateBegin.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					saveToCalendar();
					return true;
				}
				return false;
			}
		});

		eventDateEnd.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					saveToCalendar();
					return true;
				}
				return false;
			}
		});

		actionSendFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				mainActivity.tracking.track(new Tracking.Data(
								currentEvent.getEventID(),
								"screen/event/feedback" ,
								0,
								new Date().getTime()
						)
				);
				final Intent i = new Intent(getActivity(),
						FeedbackActivity.class);
				i.putExtra("eventID", currentEvent.getEventID());
				startActivity(i);
			}
		});
		if (user != null && tool.isFeedback()) {
			actionSendFeedback.setVisibility(View.VISIBLE);
		} else {
			actionSendFeedback.setVisibility(View.GONE);
		}

		// The interactions block is hidden only when nobody is signed in and the material tool is
		// off as well.
		if (user == null && !(tool.isMaterial() )) {
			layoutInteractions.setVisibility(View.GONE);
		}

		final View locationContainer = rootView.findViewById(R.id.locationContainer);
		final View onlineContainer = rootView.findViewById(R.id.onlineContainer);

		// Online events swap the location block for the online block. Both lookups are
		// null-checked, so layouts without these containers still work.
		if(!currentEvent.isPresential()) {

			if (locationContainer != null)
				locationContainer.setVisibility(View.GONE);

			if (onlineContainer != null)
				onlineContainer.setVisibility(View.VISIBLE);

			final TextView link = (TextView) rootView.findViewById(R.id.link);

			if (link != null) {

				if (!currentEvent.getWebsite().isEmpty())
					link.setText(currentEvent.getWebsite());
				else if (!currentEvent.getCname().isEmpty())
					link.setText("https://" + currentEvent.getCname() + "/");
				else
					link.setText(NetworkHelper.baseWebsite() + currentEvent.getNickname());

			}

		}
		else {

			if (locationContainer != null)
				locationContainer.setVisibility(View.VISIBLE);

			if (onlineContainer != null)
				onlineContainer.setVisibility(View.GONE);
		}


		// Asks the ad service for this event's ads; the reply comes back asynchronously as
		// AdFoundEvent to onAdFoundEvent.
		EventBus.getDefault().post(new AdvertisementService.AdFindEvent(currentEvent));

	}// elaborateView

	/**
	 * Passes the raw second-based date strings and the event timezone to the helper, with the
	 * location in the same form as the location label.
	 */
	public void saveToCalendar() {
		String location = currentEvent.getAddress()+" - "+currentEvent.getCity()+", "+currentEvent.getState();
		String timeZone = currentEvent.getTimezone();
		String dateBegin = currentEvent.getDateBegin();
		String dateEnd = currentEvent.getDateEnd();
		String name = currentEvent.getName();
		String description = currentEvent.getDescription();

		SaveTheDateHelper.saveToCalendar(getActivity(), location, timeZone,dateBegin, dateEnd, name, description);
	}

	/**
	 * Runs on the main thread because it changes views. A missing response or body leaves the ad
	 * block as it was.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdFoundEvent(AdvertisementService.AdFoundEvent event) {
		View layoutMainAd = rootView.findViewById(R.id.layoutMainAd);
		ImageView mainAdImageView = (ImageView) rootView.findViewById(R.id.mainAd);

		if (event.response==null || event.response.body()==null){
			return;
		}

		JsonArray arr = event.response.body().getAsJsonArray("data");

		int i;
		// Scans "data" for the first ad whose "main" is "1"; the loop index stays on the match.
		// With ads marked "0", "1", "1", the index stops at 1.
		for (i=0; i<arr.size(); i++){
			JsonObject ad = arr.get(i).getAsJsonObject();
			String main = ad.get("main").getAsString();
			if (!main.isEmpty() && main.equals("1")){
				break;
			}
		}

		// The index reaching the array size means no main ad exists, so the ad block stays hidden.
		if (i>=arr.size()){
			return;
		}

		layoutMainAd.setVisibility(View.VISIBLE);

		JsonObject ad = arr.get(i).getAsJsonObject();
		String image = ad.get("image").getAsString();
		globalContents.getImageLoader(image, mainAdImageView);

		final String link = ad.get("link").getAsString();
		// With an empty link the image is shown but not clickable.
		if (!link.equals("")) {
			// Set ad as clicable and open link
			mainAdImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(i);
				}
			});
		}

		int adID = ad.get("adID").getAsInt();

		// Track Ad Visit
		mainActivity.tracking.track(new Tracking.Data(
						currentEvent.getEventID(),
						"passive/ad/event" ,
						adID,
						new Date().getTime()
				)
		);

	}

	/**
	 * Pairs with the guarded registration in onResume; ad replies posted after this point are not
	 * delivered to the fragment.
	 */
	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * True shows the spinner first, because starting a refresh in code does not display it on its
	 * own; false refreshes without the spinner.
	 */
	private void refresh(final boolean b) {
		if (b)
			mPullToRefreshLayout.setRefreshing(true);
		onRefresh();
	}

	/**
	 * Waits 250 ms on the looper of the calling thread before a visible refresh.
	 */
	public void refreshWithDelay() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh(true);
			}
		}, 250);
	}

	/**
	 * Constructing an instance sends the request, and the instance itself is the delegate that
	 * receives the reply. The call is authenticated with the user's token when someone is signed
	 * in.
	 */
	class RefreshEventInformation extends Delegate {

		public RefreshEventInformation() {
			if (user != null)
				currentEvent.refresh(user.getTokenID(), new DefAPI(this));
			else
				currentEvent.refresh(new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String formattedURL) {
			if (hasInternet) {
				if (response.code() == 200) {
					try {
						JSONObject obj = result.getJSONArray("data").getJSONObject(0);
						Event event = new Event(obj);

						event.saveToBD(mainActivity);
						currentEvent = event;
						globalContents.setCurrentEvent(event);
						globalContents.storeCurrentEventForSession();

						// elaborateView and the chained calls use resources and the activity,
						// which throw IllegalStateException once the fragment is detached; in that
						// case this method returns at once.
						try {
							elaborateView();
							refreshTags();
							refreshUser();
						} catch (final IllegalStateException ise) {
							return;
						}

					} catch (JSONException e) {
						e.printStackTrace();
						SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
					}
				} else {
					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
				}
			} else {
				SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
			}
			// Reached after success, after JSON errors and after network errors, so the pull
			// spinner stops in all of those cases.
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		/**
		 * Sends the event ID as a string. An empty "data" array means the user is not enrolled,
		 * shown as a toast. Otherwise the user is rebuilt from the first element, keeping the
		 * current token, and replaces both the global user and the field.
		 */
		private void refreshUser() {
			if (user == null)
				return;
			user.refresh(String.valueOf(currentEvent
					.getEventID()), new DefAPI(new Delegate() {
				@Override
				public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String formattedURL) {
					if (hasInternet) {
						if (response.code() == 200) {
							try {
								if (result.getJSONArray("data").length() == 0) {
									ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());
								} else {
									JSONObject obj = result.getJSONArray("data")
											.getJSONObject(0);
									// The existing token is written into the JSON before Person is
									// built, and set again afterwards, so the new user object
									// keeps the session token.
									obj.put("tokenID", user.getTokenID());

									// Update associations
									JSONArray tagsArray = obj.getJSONArray("tags");
									// Each tag gets this event's ID before it is built, and is
									// bound to the previous user object and saved. The previous
									// object is replaced only after the loop.
									for (int i = 0; i < tagsArray.length(); i++) {
										JSONObject tagObj = tagsArray.getJSONObject(i);
										tagObj.put("eventID", currentEvent.getEventID());
										Tag tag = new Tag(tagObj);
										user.bindTag(tag, mainActivity);
										tag.saveToBD(mainActivity);
									}

									Person person = new Person(obj);
									person.setTokenID(user.getTokenID());
									globalContents.setAuthenticatedUser(person);
									user = person;
								}

							} catch (JSONException e) {
								e.printStackTrace();
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							}
						} else {
							SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						}
					} else {
						SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
					}

				}

				@Override
				public Context getContext() {
					return mainActivity;
				}
			}));
		}

		/**
		 * Runs only for a signed-in user. Each tag in "data" is built and saved; this method
		 * removes no stored tags.
		 */
		private void refreshTags() {
			if (user == null)
				return;
			currentEvent.getTags(user.getTokenID(), new DefAPI(
					new Delegate() {
						@Override
						public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String formattedURL) {
							if (hasInternet) {
								if (response.code() == 200) {
									try {
										// Update tags
										JSONArray tagsArray = result
												.getJSONArray("data");
										for (int i = 0; i < tagsArray.length(); i++) {
											JSONObject obj = tagsArray
													.getJSONObject(i);
											Tag tag = new Tag(obj);
											tag.saveToBD(mainActivity);
										}

									} catch (JSONException e) {
										e.printStackTrace();
										SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
									}

								} else {
									SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
								}

							} else {
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							}

						}

						@Override
						public Context getContext() {
							return mainActivity;
						}
					}));
		}
	}

	/**
	 * Called by the pull gesture and by refresh. Each call sends a new request, and nothing here
	 * stops overlapping refreshes.
	 */
	@Override
	public void onRefresh() {
		new RefreshEventInformation();
	}

	@Override
	public void onTabReSelect() {}

	@Override
	public Tab.Type getType() {
		return Tab.Type.EVENT;
	}

	/**
	 * Only TextViews are registered for context menus, so the cast holds. The menu is cleared
	 * first so items don't pile up across long presses.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
		mainActivity.getMenuInflater().inflate(R.menu.copy_share, menu);
		forCopy = (TextView) v;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Only copy is handled here: the pressed view's text goes to the clipboard and a toast
		// confirms it. Every item, copy included, is still passed on to super.
		if (item.getItemId() == R.id.action_copy) {
			final ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(forCopy.getText());
			ToastHelper.make(R.string.toastTextCopied, mainActivity);
		}
		return super.onContextItemSelected(item);
	}

}// EventInformationFragment class
