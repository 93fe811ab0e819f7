/*
 * Listens on the default EventBus for results posted by the service classes and turns them into
 * follow-up work. List-preload events are reposted as matching save events, failed requests are
 * stored as pending requests, chat summaries are written to the local database page by page, and
 * voucher data is merged into the authenticated user. Because registration happens in the
 * constructor, an instance receives events as soon as it is built. onRequestFailed and
 * onGotChattedEvent run in ThreadMode.ASYNC, off the main thread, while the rest run on the main
 * thread.
 */
package com.dalmeria.inevent.service;

import android.app.Application;
import android.content.Context;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.ToastHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplicationSubscribers {
	/**
	 * Application context rather than the Application itself; the preload handlers return early
	 * when it is null.
	 */
	private Context context;

	public ApplicationSubscribers(Application application) {
		context = application.getApplicationContext();

		// Each instance subscribes itself here, so creating two instances would handle every event
		// twice.
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNetworkingPreload(PersonService.PeopleListEvent event) {
		if (context == null) {
			return;
		}

		// Relays the fetched people list into a save event, passing along the body, user, event
		// and context.
		EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(event.response.body(), event.user, event.event, context));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSpeakersPreload(SpeakerService.SpeakerListEvent event) {
		if (context == null) {
			return;
		}

		EventBus.getDefault().post(new SpeakerService.SaveSpeakerListEvent(event.response, event.event, context));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSchedulePreload(LectureService.LectureMeetingListEvent event) {
		if (context == null) {
			return;
		}

		// Only lists flagged autoSave are persisted, and the save event is posted with true as its
		// second argument.
		if (!event.autoSave) {
			return;
		}

		EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(event.response, true, event.user, event.event, context));
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onRequestFailed(OnRequestFailedEvent event) {
		// Do not keep trying a request
		if (event.iterator != null) {
			return;
		}

		// A failure with no iterator becomes a new PendingRequest row with the flag false. If the
		// insert throws, only a toast is shown and the request is not stored.
		DatabaseHelper databaseHelper = ContentHelper.getDbHelper(context);
		try {
			databaseHelper.getPendingRequestDao()
				.create(new PendingRequest(event.json, event.module, false));
		} catch (SQLException e) {
			ToastHelper.make(R.string.check_in_at_event_save_pending_request_error, context);
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onFindChattedEventError(ChatService.FindChattedEventError e) {
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onGotChattedEvent(ChatService.GotChattedEvent e) {
		// A non-200 code, a null body or an empty page ends the paging chain, because the next
		// page is requested only after a non-empty page has been stored.
		if (e.response.code() != 200 || e.response.body() == null || e.response.body().isEmpty()) {
			return;
		}

		try {
			DatabaseHelper databaseHelper = ContentHelper.getDbHelper(context);
			Dao<Person, Integer> personDao = databaseHelper.getPersonDao();
			Dao<Chat, Integer> chatDao = databaseHelper.getChatDao();
			Dao<PersonChat, Integer> personChatDao = databaseHelper.getPersonChatDao();

			// The follow-up request always asks for 20 items at offset + 20. For example, offset 0
			// leads to 20, then 40, whatever limit the first request used.
			List<JsonResponse> chatList = e.response.body();

			for (int i = 0; i < chatList.size(); i++) {
				JsonObject jsonObjectChat = chatList.get(i).self;
				JsonObject lastChat = jsonObjectChat.getAsJsonObject("lastChat");

				Person person = personDao.queryForId(jsonObjectChat.get("personID").getAsInt());

				// Chats with people missing from the local Person table are skipped.
				if (person == null) {
					continue;
				}

				Chat chat = null;

				// Argument order follows the sender. When senderID equals this person's ID, for
				// example 42 and 42, the person goes first and e.user second; otherwise e.user
				// goes first. The viewed flag is true only for the string "1".
				if (lastChat.get("senderID").getAsInt() == person.getPersonID()) {
					chat = new Chat(lastChat.get("chatID").getAsInt(), person, e.user, lastChat.get("message").getAsString(), lastChat.get("date").getAsLong(), lastChat.get("viewed").getAsString().equals("1"));
				} else {
					chat = new Chat(lastChat.get("chatID").getAsInt(), e.user, person, lastChat.get("message").getAsString(), lastChat.get("date").getAsLong(), lastChat.get("viewed").getAsString().equals("1"));
				}

				// createOrUpdate lets a chat stored by an earlier page be updated rather than
				// duplicated.
				chatDao.createOrUpdate(chat);
				personChatDao.createOrUpdate(new PersonChat(person, chat, e.event));
			}

			// Request the next page
			EventBus.getDefault().post(new ChatService.FindChattedEvent(e.user, e.event, 20, e.offset + 20));
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetVoucherErrorEvent(PersonService.GetVoucherErrorEvent event) {
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotVoucherEvent(PersonService.GotVoucherEvent event) {
		if (event.response == null || event.response.body() == null || event.response.code() != 200) {
			return;
		}

		// The voucher is applied to the in-memory authenticated user, and the response is dropped
		// when there is none.
		GlobalContents globalContents = GlobalContents.getGlobalContents(context);
		Person person = globalContents.getAuthenticatedUser();

		if (person == null) {
			return;
		}

		JsonObject jsonObject = event.response.body().self;

		if (jsonObject == null) {
			return;
		}

		JsonElement qrCode = jsonObject.get("qrCode");

		// qrCode is copied only when present and not JSON null; the whole voucher object is stored
		// as text either way.
		if (qrCode != null && !qrCode.isJsonNull()) {
			String code = qrCode.getAsString();

			if (code != null) {
				person.setQrCode(code);
			}
		}

		person.setVoucherJson(jsonObject.toString());

		DatabaseHelper databaseHelper = ContentHelper.getDbHelper(context);

		if (databaseHelper == null) {
			return;
		}

		try {
			// The database row is updated first, then the in-memory copy and the content helper
			// copy. An SQLException skips those last two steps.
			databaseHelper.getPersonDao().update(person);
			globalContents.setAuthenticatedUser(person);

			ContentHelper.getContentHelper(context).insertAuthenticatedUser(person, context);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static class OnRequestSuccessEvent {
		public final Iterator<PendingRequest> iterator;

		public final PendingRequest targetPendingRequest;

		public OnRequestSuccessEvent(Iterator<PendingRequest> iterator, PendingRequest targetPendingRequest) {
			this.iterator = iterator;
			this.targetPendingRequest = targetPendingRequest;
		}
	}

	/**
	 * json and module are what onRequestFailed persists; a non-null iterator makes onRequestFailed
	 * skip storing altogether.
	 */
	public static class OnRequestFailedEvent {
		public final String json;
		public final String module;

		public final Iterator<PendingRequest> iterator;

		public final PendingRequest targetPendingRequest;

		public OnRequestFailedEvent(String json, String module, Iterator<PendingRequest> iterator, PendingRequest targetPendingRequest) {
			this.json = json;
			this.module = module;
			this.iterator = iterator;
			this.targetPendingRequest = targetPendingRequest;
		}
	}
}
