/*
 * Turns chat request events from the EventBus into Retrofit calls and posts each outcome back to
 * the same bus as a result or error event. There are two request kinds. One lists chat summaries
 * for an event as raw JsonResponse items, and the other adds a personID filter and maps straight
 * to Chat objects. Handlers run in ThreadMode.ASYNC and only enqueue the call, so results arrive
 * later through Retrofit callbacks. The constructor builds the Calls proxy and keeps the bus, but
 * does not register itself.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ChatService {
	/**
	 * Bus supplied by the caller; every result and error event is posted here.
	 */
	private EventBus bus;

	public static class FindChatEvent {
		public final Person user;
		public final Person currentPerson;
		public final Event event;

		/**
		 * limit and offset are forwarded unchanged as the paging query parameters.
		 */
		public final int limit;
		public final int offset;

		public FindChatEvent(Person user, Person currentPerson, Event event, int limit, int offset) {
			this.user = user;
			this.currentPerson = currentPerson;
			this.event = event;
			this.limit = limit;
			this.offset = offset;
		}
	}

	/**
	 * Carries no details; onFailure posts it when the call ends without a response.
	 */
	public static class FindChatEventError {}

	public static class GotChatEvent {
		public final Response<List<Chat>> response;

		public GotChatEvent(Response<List<Chat>> response) {
			this.response = response;
		}
	}

	public static class FindChattedEvent {
		public final Person user;
		public final Event event;

		public final int limit;
		public final int offset;

		public FindChattedEvent(Person user, Event event, int limit, int offset) {
			this.user = user;
			this.event = event;
			this.limit = limit;
			this.offset = offset;
		}
	}

	public static class FindChattedEventError {}

	public static class GotChattedEvent {
		public final Response<List<JsonResponse>> response;

		public final Person user;
		public final Event event;

		/**
		 * Offset of the page this response answers, so a subscriber can compute the next one.
		 */
		public final int offset;

		public GotChattedEvent(Response<List<JsonResponse>> response, Person user, Event event, int offset) {
			this.response = response;
			this.user = user;
			this.event = event;
			this.offset = offset;
		}
	}

	/**
	 * Both methods share the chat.find action. They differ only in the personID parameter and the
	 * type Retrofit converts the body to.
	 */
	public interface Calls {
		@GET("?action=chat.find")
		Call<List<JsonResponse>> findChat(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
										 @Query("limit") Integer limit, @Query("offset") Integer offset);

		@GET("?action=chat.find")
		Call<List<Chat>> findChat(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
								  @Query("personID") Integer personID,
								  @Query("limit") Integer limit, @Query("offset") Integer offset);
	}

	private Calls calls;

	public ChatService(EventBus bus, Context context) {
		calls = NetworkHelper.getRetrofit(context).create(Calls.class);
		this.bus = bus;
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onFindChat(final FindChatEvent event) {
		// A 401 also posts UnauthorizedEvent, but GotChatEvent is still posted afterwards, so its
		// subscriber must check the response code itself.
		calls.findChat(event.user.getTokenID(), event.event.getEventID(), event.currentPerson.getPersonID(), event.limit, event.offset).enqueue(new Callback<List<Chat>>() {
			@Override
			public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
				if (response.code() == 401) {
					bus.post(new InEvent.UnauthorizedEvent());
				}

				bus.post(new GotChatEvent(response));
			}

			@Override
			public void onFailure(Call<List<Chat>> call, Throwable t) {
				bus.post(new FindChatEventError());
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onFindChatted(final FindChattedEvent event) {
		// There is no 401 check here. User, event and offset travel with the result so the handler
		// can store rows and request the next page.
		calls.findChat(event.user.getTokenID(), event.event.getEventID(), event.limit, event.offset).enqueue(new Callback<List<JsonResponse>>() {
			@Override
			public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
				bus.post(new GotChattedEvent(response, event.user, event.event, event.offset));
			}

			@Override
			public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
				bus.post(new FindChattedEventError());
			}
		});
	}
}
