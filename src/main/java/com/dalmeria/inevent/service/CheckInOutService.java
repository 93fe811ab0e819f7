/*
 * Turns check-in, check-out and attendance-stats requests posted on an EventBus into HTTP GET
 * calls through a Retrofit interface, then posts the outcome back on the same bus. The four check
 * request types extend OfflineRequest and can round-trip through toJson and fromJson. Each
 * matching handler enqueues the call and, on reply or failure, posts a CheckInOutSuccessEvent
 * followed by OnRequestSuccessEvent or OnRequestFailedEvent, carrying the request's iterator and
 * target pending request. The stats handlers post LoadedStatsEvent or CheckInOutStatsEvent, or
 * LoadedStatsErrorEvent when the call fails, and a 401 reply also posts InEvent.UnauthorizedEvent
 * before the usual result.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CheckInOutService {
  private EventBus bus;
  /**
   * Retrofit proxy built once from NetworkHelper's instance for the given context; every request
   * in this class goes through it.
   */
  private Calls calls;

  public CheckInOutService(EventBus bus, Context context) {
    this.bus = bus;
    calls = NetworkHelper.getRetrofit(context).create(Calls.class);
  }

  /**
   * Check-out from one activity: the handler sends lectureID as the activityID query parameter and
   * reports value "0".
   */
  public static class CheckOutAtActivityEvent extends OfflineRequest {
    public String tokenID;
    public Integer eventID;
    public Integer lectureID;
    public Integer code; // person for check
    public String date;

    /**
     * Leaves every field null; fromJson ignores this object's fields and returns a new instance,
     * so it works on an object built here.
     */
    public CheckOutAtActivityEvent() {}

    public CheckOutAtActivityEvent(String tokenID, Integer eventID, Integer lectureID, Integer code, String date) {
      this.tokenID = tokenID;
      this.eventID = eventID;
      this.lectureID = lectureID;
      this.code = code;
      this.date = date;
    }

    @Override
    public JsonObject toJson() {
      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty("tokenID", tokenID);
      jsonObject.addProperty("eventID", eventID);
      jsonObject.addProperty("lectureID", lectureID);
      jsonObject.addProperty("code", code);
      jsonObject.addProperty("date", date);
      return jsonObject;
    }

    @Override
    public CheckOutAtActivityEvent fromJson(JsonObject jsonObject) {
      return new CheckOutAtActivityEvent(
        jsonObject.get("tokenID").getAsString(),
        jsonObject.get("eventID").getAsInt(),
        jsonObject.get("lectureID").getAsInt(),
        jsonObject.get("code").getAsInt(),
        jsonObject.get("date").getAsString()
       );
    }
  }

  /**
   * Check-in at one activity; it matches CheckOutAtActivityEvent field for field and differs only
   * in the handler it reaches, which reports value "1".
   */
  public static class CheckInAtActivityEvent extends OfflineRequest {
    public String tokenID;
    public Integer eventID;
    public Integer lectureID;
    public Integer code; // person for check
    public String date;

    public CheckInAtActivityEvent() {}

    public CheckInAtActivityEvent(String tokenID, Integer eventID, Integer lectureID, Integer code, String date) {
      this.tokenID = tokenID;
      this.eventID = eventID;
      this.lectureID = lectureID;
      this.code = code;
      this.date = date;
    }

    @Override
    public JsonObject toJson() {
      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty("tokenID", tokenID);
      jsonObject.addProperty("eventID", eventID);
      jsonObject.addProperty("lectureID", lectureID);
      jsonObject.addProperty("code", code);
      jsonObject.addProperty("date", date);
      return jsonObject;
    }

    @Override
    public CheckInAtActivityEvent fromJson(JsonObject jsonObject) {
      return new CheckInAtActivityEvent(
        jsonObject.get("tokenID").getAsString(),
        jsonObject.get("eventID").getAsInt(),
        jsonObject.get("lectureID").getAsInt(),
        jsonObject.get("code").getAsInt(),
        jsonObject.get("date").getAsString()
       );
    }
  }

  /**
   * Event-level check-out: the activity form without lectureID, so the request carries no
   * activityID.
   */
  public static class CheckOutAtEventEvent extends OfflineRequest {
    public String tokenID;
    public Integer eventID;
    public Integer code; // person for check
    public String date;

    public CheckOutAtEventEvent() {}

    public CheckOutAtEventEvent(String tokenID, Integer eventID, Integer code, String date) {
      this.tokenID = tokenID;
      this.eventID = eventID;
      this.code = code;
      this.date = date;
    }

    @Override
    public JsonObject toJson() {
      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty("tokenID", tokenID);
      jsonObject.addProperty("eventID", eventID);
      jsonObject.addProperty("code", code);
      jsonObject.addProperty("date", date);
      return jsonObject;
    }

    @Override
    public CheckOutAtEventEvent fromJson(JsonObject jsonObject) {
      return new CheckOutAtEventEvent(
        jsonObject.get("tokenID").getAsString(),
        jsonObject.get("eventID").getAsInt(),
        jsonObject.get("code").getAsInt(),
        jsonObject.get("date").getAsString()
       );
    }
  }

  /**
   * Event-level check-in, the counterpart of CheckOutAtEventEvent, reported with value "1".
   */
  public static class CheckInAtEventEvent extends OfflineRequest {
    public String tokenID;
    public Integer eventID;
    public Integer code; // person for check
    public String date;

    public CheckInAtEventEvent() {}

    public CheckInAtEventEvent(String tokenID, Integer eventID, Integer code, String date) {
      this.tokenID = tokenID;
      this.eventID = eventID;
      this.code = code;
      this.date = date;
    }

    @Override
    public JsonObject toJson() {
      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty("tokenID", tokenID);
      jsonObject.addProperty("eventID", eventID);
      jsonObject.addProperty("code", code);
      jsonObject.addProperty("date", date);
      return jsonObject;
    }

    @Override
    public CheckInAtEventEvent fromJson(JsonObject jsonObject) {
      return new CheckInAtEventEvent(
        jsonObject.get("tokenID").getAsString(),
        jsonObject.get("eventID").getAsInt(),
        jsonObject.get("code").getAsInt(),
        jsonObject.get("date").getAsString()
       );
    }
  }

  /**
   * Result of statsForEvent2; jsonResponse is the reply body, null when the server answered with a
   * non-2xx status.
   */
  public static class CheckInOutStatsEvent {
    public JsonResponse jsonResponse;

    public CheckInOutStatsEvent(JsonResponse jsonResponse) {
      this.jsonResponse = jsonResponse;
    }
  }

  /**
   * Result of statsForEvent, the full stats call; the tiny stats calls answer with
   * CheckInOutStatsEvent instead.
   */
  public static class LoadedStatsEvent {
    public JsonResponse jsonResponse;

    public LoadedStatsEvent(JsonResponse jsonResponse) {
      this.jsonResponse = jsonResponse;
    }
  }

  /**
   * Carries nothing, not even the Throwable; both stats handlers post it on transport failure, so
   * a listener cannot tell which of the two calls failed.
   */
  public static class LoadedStatsErrorEvent {
  }

  /**
   * Input for statsForEvent2; the two-argument constructor leaves lectureID null, which selects
   * stats2 over stats3.
   */
  public static class LoadCheckInOutStats {
    public String tokenID;
    public Integer eventID;
    public Integer lectureID;

    public LoadCheckInOutStats(String tokenID, Integer eventID) {
      this.tokenID = tokenID;
      this.eventID = eventID;
    }

    public LoadCheckInOutStats(String tokenID, Integer eventID, Integer lectureID) {
      this.tokenID = tokenID;
      this.eventID = eventID;
      this.lectureID = lectureID;
    }
  }

  public static class StatsEvent {
    public String tokenID;
    public Integer eventID;

    public StatsEvent(String tokenID, Integer eventID) {
      this.tokenID = tokenID;
      this.eventID = eventID;
    }
  }

  /**
   * Posted after every check call, success or failure: value is "1" for check-in and "0" for
   * check-out, and personID is the request's code. On transport failure jsonResponse and response
   * are both null, which tells that case apart from a server reply.
   */
  public static class CheckInOutSuccessEvent {
    public Integer personID = null;
    public String value = null;
    public Response<JsonResponse> response = null;
    public JsonResponse jsonResponse = null;

    public CheckInOutSuccessEvent(JsonResponse jsonResponse, Integer personID, String value, Response<JsonResponse> response) {
      this.response = response;
      this.jsonResponse = jsonResponse;
      this.personID = personID;
      this.value = value;
    }
  }

  /**
   * onResponse fires for any HTTP status, so a 401 yields UnauthorizedEvent and then the same two
   * events as a 200, with jsonResponse null because Retrofit gives no body for a non-2xx reply.
   */
  @Subscribe
  public void onCheckInAtEvent(final CheckInAtEventEvent ev) {
    calls.checkInAtEvent(ev.tokenID, ev.eventID, ev.code, ev.date).enqueue(new Callback<JsonResponse>() {
      @Override
      public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
        if(response.code() == 401) {
          bus.post(new InEvent.UnauthorizedEvent());
        }

        bus.post(new CheckInOutSuccessEvent(response.body(), ev.code, "1", response));
        // Carries ev's iterator and target pending request back unchanged; no other request data
        // goes into this event.
        bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
      }

      @Override
      public void onFailure(Call<JsonResponse> call, Throwable t) {
        bus.post(new CheckInOutSuccessEvent(null, ev.code, "1", null));
        // The failed request travels as its toJson string plus its runtime class name; fromJson
        // reads the same keys, so the pair holds what is needed to rebuild an equal request of the
        // same type.
        bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
      }
    });

  }

  /**
   * Same flow as onCheckInAtEvent, except that the checklog.checkOut action is called and value is
   * "0".
   */
  @Subscribe
  public void onCheckOutAtEvent(final CheckOutAtEventEvent ev) {
    calls.checkOutAtEvent(ev.tokenID, ev.eventID, ev.code, ev.date).enqueue(new Callback<JsonResponse>() {
      @Override
      public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
        if(response.code() == 401) {
          bus.post(new InEvent.UnauthorizedEvent());
        }

        bus.post(new CheckInOutSuccessEvent(response.body(), ev.code, "0", response));
        bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
      }

      @Override
      public void onFailure(Call<JsonResponse> call, Throwable t) {
        bus.post(new CheckInOutSuccessEvent(null, ev.code, "0", null));
        bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
      }
    });
  }

  /**
   * Passes lectureID as activityID; otherwise the same flow and value "1" as onCheckInAtEvent.
   */
  @Subscribe
  public void onCheckInAtActivity(final CheckInAtActivityEvent ev) {
    calls.checkInAtActivity(ev.tokenID, ev.eventID, ev.lectureID, ev.code, ev.date).enqueue(new Callback<JsonResponse>() {
      @Override
      public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
        if(response.code() == 401) {
          bus.post(new InEvent.UnauthorizedEvent());
        }

        bus.post(new CheckInOutSuccessEvent(response.body(), ev.code, "1", response));
        bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
      }

      @Override
      public void onFailure(Call<JsonResponse> call, Throwable t) {
        bus.post(new CheckInOutSuccessEvent(null, ev.code, "1", null));
        bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
      }
    });
  }

  /**
   * lectureID goes out as activityID and value is "0"; the callbacks match the other check
   * handlers.
   */
  @Subscribe
  public void onCheckOutAtActivity(final CheckOutAtActivityEvent ev) {
    calls.checkOutAtActivity(ev.tokenID, ev.eventID, ev.lectureID, ev.code, ev.date).enqueue(new Callback<JsonResponse>() {
      @Override
      public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
        if(response.code() == 401) {
          bus.post(new InEvent.UnauthorizedEvent());
        }

        bus.post(new CheckInOutSuccessEvent(response.body(), ev.code, "0", response));
        bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
      }

      @Override
      public void onFailure(Call<JsonResponse> call, Throwable t) {
        bus.post(new CheckInOutSuccessEvent(null, ev.code, "0", null));
        bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
      }
    });
  }

  /**
   * Unlike the check handlers it posts no OnRequest events, and on a 401 the LoadedStatsEvent that
   * follows UnauthorizedEvent holds a null jsonResponse.
   */
  @Subscribe
  public void statsForEvent(final StatsEvent ev) {
    calls.stats(ev.tokenID, ev.eventID).enqueue(new Callback<JsonResponse>() {
      @Override
      public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
        if(response.code() == 401) {
          bus.post(new InEvent.UnauthorizedEvent());
        }

        bus.post(new LoadedStatsEvent(response.body()));
      }

      @Override
      public void onFailure(Call<JsonResponse> call, Throwable t) {
        bus.post(new LoadedStatsErrorEvent());
      }
    });
  }

  @Subscribe
  public void statsForEvent2(final LoadCheckInOutStats ev) {
    // Picks the call by whether lectureID is set. Example: new LoadCheckInOutStats("t", 5) goes to
    // stats2 with eventID 5 only; new LoadCheckInOutStats("t", 5, 9) goes to stats3 and adds
    // activityID 9.
    Call<JsonResponse> call = ev.lectureID != null?calls.stats3(ev.tokenID, ev.eventID, ev.lectureID):calls.stats2(ev.tokenID, ev.eventID);
    call.enqueue(new Callback<JsonResponse>() {
      @Override
      public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
        if(response.code() == 401) {
          bus.post(new InEvent.UnauthorizedEvent());
        }

        bus.post(new CheckInOutStatsEvent(response.body()));
      }

      @Override
      public void onFailure(Call<JsonResponse> call, Throwable t) {
        bus.post(new LoadedStatsErrorEvent());
      }
    });
  }

  public interface Calls {
    @GET("?action=checklog.checkIn")
    Call<JsonResponse> checkInAtEvent(
        @Query("tokenID") String tokenID,
        @Query("eventID") Integer eventID,
        @Query("code") Integer personID,
        @Query("date") String date
    );

    @GET("?action=checklog.checkOut")
    Call<JsonResponse> checkOutAtEvent(
        @Query("tokenID") String tokenID,
        @Query("eventID") Integer eventID,
        @Query("code") Integer personID,
        @Query("date") String date
    );

    /**
     * Same checklog.checkIn action as checkInAtEvent; it differs only by the added activityID
     * parameter.
     */
    @GET("?action=checklog.checkIn")
    Call<JsonResponse> checkInAtActivity(
        @Query("tokenID") String tokenID,
        @Query("eventID") Integer eventID,
        @Query("activityID") Integer activityID,
        @Query("code") Integer personID,
        @Query("date") String date
    );

    @GET("?action=checklog.checkOut")
    Call<JsonResponse> checkOutAtActivity(
        @Query("tokenID") String tokenID,
        @Query("eventID") Integer eventID,
        @Query("activityID") Integer activityID,
        @Query("code") Integer personID,
        @Query("date") String date
    );

    @GET("?action=checklog.stats")
    Call<JsonResponse> stats(
        @Query("tokenID") String tokenID,
        @Query("eventID") Integer eventID
    );

    /**
     * Adds tiny=1 to the stats action; stats3 uses the same path with activityID on top.
     */
    @GET("?action=checklog.stats&tiny=1")
    Call<JsonResponse> stats2(
        @Query("tokenID") String tokenID,
        @Query("eventID") Integer eventID
    );

    @GET("?action=checklog.stats&tiny=1")
    Call<JsonResponse> stats3(
        @Query("tokenID") String tokenID,
        @Query("eventID") Integer eventID,
        @Query("activityID") Integer lectureID
    );
  }
}
