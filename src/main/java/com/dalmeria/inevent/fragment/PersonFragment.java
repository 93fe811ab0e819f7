/*
 * Shows the profile of the person held in the host activity's currentPerson. It fills in name,
 * picture, headline, city, summary and tags, and wires buttons for social links, email, call,
 * add-to-contacts, chat, schedule and favorite. Each part is hidden when its field is empty or
 * when a Tool flag blocks it. Most click handlers start an activity and then record a
 * Tracking.Data entry with the current event id, an action path, the person id and the current
 * time. Favorite clicks update and save the person locally. The dialog path reads a typed message
 * and hands it to SendMessage, which posts it and reports the result as a toast.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PersonScheduleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.SocialNetworkHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.MenuItemView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Fields set in onCreate and onCreateView are read by the anonymous listeners at click time,
 * through the fragment instance, so they see whatever value the field holds then.
 */
public class PersonFragment extends Fragment {
	// UI variables
	private View rootView = null;
	/**
	 * Cast in both onCreate and onCreateView; attaching this fragment to any other activity type
	 * throws ClassCastException.
	 */
	private PersonActivity mainActivity = null;
	private Person user;

	// Dialog variables
	private EditText message;
	/**
	 * Kept from onCreateView so sendMessage can inflate the dialog layout against the same parent
	 * without attaching it.
	 */
	private ViewGroup container;
	/**
	 * Builder and dialog live in fields so the OK and Cancel listeners can dismiss the dialog that
	 * sendMessage created.
	 */
	private AlertDialog.Builder dialogBuilder = null;
	private AlertDialog dialog = null;

	// Data objects
	private GlobalContents globalContents;
	/**
	 * Set in onCreateView after the person check; every tracking call reads its event id, so it
	 * must be set before any listener can fire.
	 */
	private Event currentEvent;

	// Initialization methods
	// -------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Turns on options-menu callbacks, so onOptionsItemSelected receives the home item.
		setHasOptionsMenu(true);

		mainActivity = (PersonActivity) getActivity();

		if(mainActivity.getSupportActionBar() != null)
            mainActivity.getSupportActionBar().setTitle(R.string.Profile);

		// Finishes Activity when no currentPerson is there, so there isn't to do
		// anything
		user = mainActivity.currentPerson;
		// finish() only requests closing and onCreate still returns normally, which is why
		// onCreateView repeats the null check before reading the person.
		if (user == null) {
			mainActivity.finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.container = container;
		// Re-read here so this method does not rely on onCreate having run first.
		mainActivity = (PersonActivity) getActivity();

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_person, container, false);

		// Binds all UI elements
		final TextView name = (TextView) rootView.findViewById(R.id.textName);
		final ImageView picture = (ImageView) rootView
				.findViewById(R.id.userPicture);
		final TextView headline = (TextView) rootView
				.findViewById(R.id.textUserHeadline);
		final TextView city = (TextView) rootView
				.findViewById(R.id.textUserCity);
		final TextView summary = (TextView) rootView
				.findViewById(R.id.txtUserSummary);

		final View actionFacebook = rootView.findViewById(R.id.actionFacebook);
		final View actionLinkedIn = rootView.findViewById(R.id.actionLinkedIn);
		final View actionTwitter = rootView.findViewById(R.id.actionTwitter);
		final View actionInstagram = rootView
				.findViewById(R.id.actionInstagram);
		final View actionWebsite = rootView.findViewById(R.id.actionWebsite);
		final MenuItemView actionEmail = (MenuItemView) rootView
				.findViewById(R.id.actionSendEmail);
		final MenuItemView actionCall = (MenuItemView) rootView
				.findViewById(R.id.actionCall);
		final View addToContacts = rootView
				.findViewById(R.id.actionAddToContacts);
		rootView.findViewById(R.id.actionSeeMeetings);
		final View actionSchedule = rootView.findViewById(R.id.actionSeeSchedule);

		final View buttonChat = rootView.findViewById(R.id.buttonChat);

		// Tool carries per-event feature flags; several sections below check it before showing a
		// control.
		Tool tool = GlobalContents.getTool(getActivity());
		if(tool.isBlockChats()) {
			buttonChat.setVisibility(View.GONE);
		} else {
			buttonChat.setVisibility(View.VISIBLE);
		}

		final View buttonFavorite = rootView.findViewById(R.id.buttonFavorite);
		final View buttonFavoriteActive = rootView
				.findViewById(R.id.buttonFavoriteActive);
		RowLayout layoutTags = (RowLayout) rootView
				.findViewById(R.id.layoutTags);
		final View layoutInterests = rootView.findViewById(R.id.layoutInterests);
		final View layoutMeeting = rootView.findViewById(R.id.layoutMeeting);
		final View layoutSchedule = rootView.findViewById(R.id.layoutSchedule);
		final View layoutSummary = rootView.findViewById(R.id.layoutSummary);
		final View layoutQRCode = rootView.findViewById(R.id.layoutQRCode);
		rootView.findViewById(R.id.actionMyCode);

		// Shared app state that supplies the current event and the signed-in user for the admin
		// check and favorites.
		globalContents = GlobalContents.getGlobalContents(getActivity());
		user = mainActivity.currentPerson;
		// Without a person, the inflated layout is returned with its default contents and no
		// listeners attached.
		if (user == null) {
			return rootView;
		}
		currentEvent = globalContents.getCurrentEvent();

		layoutQRCode.setVisibility(View.GONE);
		Person authenticatedUser = globalContents.getAuthenticatedUser();

		name.setText(user.getName());

		String initials = user.getInitials();
		// Each text getter below is used directly with equals or isEmpty, so each must return a
		// non-null string. An empty image means no photo: an initials bitmap is drawn and the
		// picture gets no click listener.
		if (!user.getImage().equals("")) {
			globalContents.getImageLoader(user.getImage(), picture,
					R.drawable.default_picture);

			picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The full-screen viewer receives the photo URL and a display flag as extras.
					Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
					intent.putExtra("photoUrl", user.getImage());
					intent.putExtra("display", true);
					mainActivity.startActivity(intent);
				}
			});
		} else {
			picture.setImageBitmap(Picture.drawTextToBitmap(mainActivity,
					initials, true));
		}

		// Blocked emails hide the row. When emails are not blocked but the address is empty, the
		// row keeps its layout text, and the email listener set further down is attached in both
		// cases.
		if(!tool.isBlockEmails()) {
			if (!user.getEmail().equals("")) {
				actionEmail.setText(user.getEmail());
			}
		} else {
			actionEmail.setVisibility(View.GONE);
		}

		// The same rule applies to the telephone, but the later empty-number check also hides the
		// row when the number is blank.
		if(!tool.isBlockTelephones()) {
			if (!user.getTelephone().equals("")) {
				actionCall.setText(user.getTelephone());
			}
		} else {
			actionCall.setVisibility(View.GONE);
		}

		if (!user.getHeadline().equals("")) {
			headline.setText(user.getHeadline());
		}

		if (!user.getTelephone().equals("")) {
			actionCall.setText(user.getTelephone());
		}

		if (!user.getSummary().isEmpty()) {
			summary.setText(user.getSummary());
		} else {
			layoutSummary.setVisibility(View.GONE);
		}

		if (!user.getCity().equals("")) {
			city.setText(user.getCity());
		} else {
			city.setVisibility(View.GONE);
		}

		// Meeting
		if(authenticatedUser.isAdmin() && tool.isMeeting()) {
			layoutMeeting.setVisibility(View.GONE);
			layoutSchedule.setVisibility(View.VISIBLE);

			actionSchedule.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), PersonScheduleActivity.class);
					intent.putExtra("personID", user.getPersonID());
					getActivity().startActivity(intent);
					GlobalContents.slideTransitionBegin(getActivity());
					// Each tracking record holds the event id, an action path, the person being
					// viewed and the current time in epoch milliseconds.
					mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"action/person/schedule",
							user.getPersonID(), new Date().getTime()));
				}
			});
		} else {
			layoutMeeting.setVisibility(View.GONE);
		}

		// Switch SocialMedia buttons
		if (user.getFacebook().equals("0") || user.getFacebook().equals("") || tool.isBlockFacebook()) {
			actionFacebook.setVisibility(View.GONE);
		} else {
			actionFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When no installed app handles the intent, startActivity throws
					// ActivityNotFoundException and a toast is shown instead; the tracking call
					// after the try runs in both cases.
					Intent i = user.getOpenFacebookIntent(mainActivity);
					try {
						mainActivity.startActivity(i);
					} catch (android.content.ActivityNotFoundException anfe) {
						ToastHelper.make(getString(R.string.app_not_found),
								mainActivity);
					}
					mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"action/person/facebook",
							user.getPersonID(), new Date().getTime()));
				}
			});
		}

		if (user.getLinkedIn().equals("0") || user.getLinkedIn().equals("") || tool.isBlockLinkedIn()) {
			actionLinkedIn.setVisibility(View.GONE);
		} else {
			actionLinkedIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Prefers the LinkedIn ID and falls back to the stored LinkedIn value when
						// the ID is empty; for example, ID "" and value "abc" pass "abc".
						startActivity(SocialNetworkHelper.getOpenLinkedinIntent(
								getActivity(),
								user.getLinkedInID().equals("") ? user.getLinkedIn() : user.getLinkedInID()));
					} catch (ActivityNotFoundException anfe) {
						ToastHelper.make(getString(R.string.app_not_found),
								mainActivity);
					}
					mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"action/person/linkedin",
							user.getPersonID(), new Date().getTime()));
				}
			});
		}

		if (user.getTwitter().equals("0") || user.getTwitter().equals("")) {
			actionTwitter.setVisibility(View.GONE);
		} else {
			actionTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = user.getOpenTwitterIntent(mainActivity);
					try {
						startActivity(i);
					} catch (android.content.ActivityNotFoundException anfe) {
						ToastHelper.make(getString(R.string.app_not_found),
								mainActivity);
					}
					mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"action/person/twitter",
							user.getPersonID(), new Date().getTime()));
				}
			});
		}

		if (user.getInstagram().equals("0") || user.getInstagram().equals("")) {
			actionInstagram.setVisibility(View.GONE);
		} else {
			actionInstagram.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = user.getOpenInstagramIntent(mainActivity);
					try {
						startActivity(i);
					} catch (android.content.ActivityNotFoundException anfe) {
						ToastHelper.make(getString(R.string.app_not_found),
								mainActivity);
					}
					mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"action/person/instagram",
							user.getPersonID(), new Date().getTime()));
				}
			});
		}

		if (user.getWebsite().equals("0") || user.getWebsite().equals("")) {
			actionWebsite.setVisibility(View.GONE);
		} else {
			actionWebsite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The website string is parsed as stored; no scheme is added before it is
					// handed to ACTION_VIEW.
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(user.getWebsite()));
					try {
						startActivity(i);
					} catch (android.content.ActivityNotFoundException anfe) {
						ToastHelper.make(getString(R.string.app_not_found),
								mainActivity);
					}
					mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"action/person/website",
							user.getPersonID(), new Date().getTime()));
				}
			});
		}

		// Attached even when chats are blocked; a GONE view receives no clicks, so the listener
		// simply never fires.
		buttonChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("personID", user.getPersonID());
				getActivity().startActivity(intent);
				GlobalContents.slideTransitionBegin(getActivity());
				mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
						"action/person/message",
						user.getPersonID(), new Date().getTime()));
			}
		});

		addToContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_INSERT with the Contacts content type opens the system contact editor
				// prefilled with the extras below.
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.NAME,
						user.getName());
				// Each optional field is added only when its Tool flag allows it, matching what
				// the profile itself shows.
				if (!tool.isBlockTelephones()) {
					intent.putExtra(ContactsContract.Intents.Insert.PHONE,
							user.getTelephone());
				}

				if (!tool.isBlockEmails()) {
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
							user.getEmail());
				}

				if (!tool.isBlockProfile()) {
					intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,
							user.getRole());
					intent.putExtra(ContactsContract.Intents.Insert.COMPANY,
							user.getCompany());
				}
				startActivity(intent);
				mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
						"action/person/contact",
						user.getPersonID(), new Date().getTime()));
			}
		});

		// Sends email
		actionEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recipient goes in as a one-element array with an empty subject and body, and
				// the chooser lets the user pick a mail app.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setData(Uri.parse("mailto:"));
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { user.getEmail() });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.buttonSendEmail)));
				mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
						"action/person/email",
						user.getPersonID(), new Date().getTime()));
			}
		});

		// Only a non-empty number gets a listener. ACTION_DIAL opens the dialer with the number
		// filled in and does not place the call itself.
		if (!user.getTelephone().equals("")) {
			actionCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent
							.setData(Uri.parse("tel:" + user.getTelephone()));
					startActivity(callIntent);
					mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"action/person/call",
							user.getPersonID(), new Date().getTime()));
				}
			});
		} else {
			actionCall.setVisibility(View.GONE);
		}

		// Tags
		List<Tag> listTags = user.getTags();
		// An empty tag list hides the whole interests section; otherwise one TagView per tag is
		// appended to the RowLayout in list order.
		if (listTags.size() == 0) {
			layoutInterests.setVisibility(View.GONE);
		} else {
			for (Tag item : listTags) {
				View newTag = TagView.createTag(getActivity(), item);
				layoutTags.addView(newTag);
			}
		}

		// The favorite state uses two buttons with exactly one visible. When favorites are
		// blocked, both are hidden.
		if (GlobalContents.getTool(getActivity()).isBlockFavorites()) {
			buttonFavorite.setVisibility(View.GONE);
			buttonFavoriteActive.setVisibility(View.GONE);
		} else {
			// Favoritar
			if (user.isFavorite()) {
				buttonFavorite.setVisibility(View.GONE);
				buttonFavoriteActive.setVisibility(View.VISIBLE);
			} else {
				buttonFavorite.setVisibility(View.VISIBLE);
				buttonFavoriteActive.setVisibility(View.GONE);
			}
		}

		// Listeners are attached even when favorites are blocked; the hidden buttons cannot be
		// clicked.
		buttonFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the person as a favorite for the signed-in user and current event,
				// persists it, then swaps which button is visible.
				user.setFavorite(true, globalContents.getAuthenticatedUser(), currentEvent);
				user.saveToBD(getActivity());
				buttonFavorite.setVisibility(View.GONE);
				buttonFavoriteActive.setVisibility(View.VISIBLE);
			}
		});

		buttonFavoriteActive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mirror of the add handler: clears the favorite, saves, and shows the
				// inactive button again.
				user.setFavorite(false, globalContents.getAuthenticatedUser(), currentEvent);
				user.saveToBD(getActivity());
				buttonFavorite.setVisibility(View.VISIBLE);
				buttonFavoriteActive.setVisibility(View.GONE);
			}
		});

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Returns true for every item, so no item is passed on to the activity; only the home item has
	 * an effect, closing the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mainActivity.finish();
			break;
		}
		return true;
	}

	// Internal classes
	class SendMessage extends Delegate {
		/**
		 * A field initializer runs before the constructor body, so api already exists when the
		 * constructor passes it on.
		 */
		private DefAPI api = new DefAPI(this);

		public SendMessage() {
			// Arguments are the viewer's token, the event id as a string, the recipient's person
			// id as a string and the typed text.
			News.createForPerson(GlobalContents
					.getGlobalContents(mainActivity).getAuthenticatedUser()
					.getTokenID(), String.valueOf(GlobalContents
					.getGlobalContents(mainActivity).getCurrentEvent()
					.getEventID()),
					String.valueOf(mainActivity.currentPerson.getPersonID()),
					message.getText().toString(), api);
		}

		@Override
		public void requestResults(boolean hasInternet, Response<String> response,
						 JSONObject responseParsed, String date) {

			// Three outcomes: no internet shows a network error, a non-200 code shows a network
			// error, and 200 shows the sent message.
			if (hasInternet) {
				if(response.code() != 200) {
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
				} else {
					// Mensagem enviada
					ToastHelper.make(R.string.toastMessageSent, mainActivity);
				}

			} else {
				// Erro na internet
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
			}
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		/**
		 * Toasts and API calls use the host activity as their context.
		 */
		@Override
		public Context getContext() {
			return mainActivity;
		}

		/**
		 * Left empty because this delegate requests no bitmaps.
		 */
		@Override
		public void bitmapDelegate(Bitmap bitmap, int maxWidth, int position) {
		}

	}

	// Business logics
	// -------------------------------------------------------------------------

	private void sendMessage() {
		// Builds and shows a modal dialog for typing a message to the displayed person. Sending
		// happens only through the OK button.
		LayoutInflater inflater = mainActivity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_send_message,
				container, false);

		// Atribuindo a UI
        TextView name = (TextView) dialogView.findViewById(R.id.name);
		message = (EditText) dialogView.findViewById(R.id.editMessage);

		// Shows the recipient's name prefixed with "- ".
		name.setText("- " + user.getName());

		dialogBuilder = new AlertDialog.Builder(mainActivity);
		dialogBuilder.setView(dialogView);
		dialog = dialogBuilder.create();
		// Touching outside does not close the dialog; only its buttons or the back key do.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// Buttons are looked up after show(), which works because they belong to the
		// already-inflated dialogView.
		final Button buttonOk = (Button) dialogView
				.findViewById(R.id.buttonOk);
		Button buttonCancel = (Button) dialogView
				.findViewById(R.id.buttonCancel);

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first does not lose the text: the EditText stays in the message
				// field, and SendMessage reads it right after.
				dialog.dismiss();
				new SendMessage();
			}
		});
	}
}
