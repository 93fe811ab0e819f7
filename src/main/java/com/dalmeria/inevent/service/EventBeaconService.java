/*
 * Fetches the beacons of an event and logs beacon actions on the server, driven by request events
 * posted on an EventBus. onLoadBeacons posts the list back as BeaconsEventLoaded or the failure as
 * BeaconsErrorEvent, while onRegisterBeacon sends its request and posts nothing either way.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class EventBeaconService {
  private EventBus bus;
  public Calls calls;

  public static class LoadBeaconsEvent {
    public String tokenID;
    public Integer eventID;

    public LoadBeaconsEvent(String tokenID, Integer eventID) {
      this.tokenID = tokenID;
      this.eventID = eventID;
    }
  }

  public static class RegisterBeaconEvent {
    public String tokenID;
    public Integer beaconActionID;

    public RegisterBeaconEvent(String tokenID, Integer beaconActionID) {
      this.tokenID = tokenID;
      this.beaconActionID = beaconActionID;
    }
  }

  public static class BeaconsEventLoaded {
    public List<Beacon> jsonResponse;

    public BeaconsEventLoaded(List<Beacon> jsonResponse) {
      this.jsonResponse = jsonResponse;
    }
  }

  public static class BeaconsErrorEvent {
    public Throwable throwable = null;

    public BeaconsErrorEvent(Throwable throwable) {
      this.throwable = throwable;
    }
  }

  public EventBeaconService(EventBus bus, Context context) {
    this.bus = bus;
    calls = NetworkHelper.getRetrofit(context).create(Calls.class);
  }

  @Subscribe
  public void onLoadBeacons(final LoadBeaconsEvent ev) {
    // Posts response.body() for any status; Retrofit leaves the body null for a non-2xx reply, so
    // the list can be null as well as empty.
    calls.getBeacons(ev.tokenID, ev.eventID).enqueue(new Callback<List<Beacon>>() {
      @Override
      public void onResponse(Call<List<Beacon>> call, Response<List<Beacon>> response) {
        bus.post(new BeaconsEventLoaded(response.body()));
      }

      @Override
      public void onFailure(Call<List<Beacon>> call, Throwable t) {
        bus.post(new BeaconsErrorEvent(t));
      }
    });
  }

  @Subscribe
  public void onRegisterBeacon(final RegisterBeaconEvent ev) {
    // Fire-and-forget: both callbacks are empty, so neither a rejected status nor a transport
    // failure is reported anywhere.
    calls.register(ev.tokenID, ev.beaconActionID).enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {}
    });
  }

  public interface Calls {
    /**
     * The fixed selection=has-action parameter goes with every lookup; only tokenID and eventID
     * vary.
     */
    @GET("?action=beacon.event.find&selection=has-action")
    Call<List<Beacon>> getBeacons(
        @Query("tokenID") String tokenID,
        @Query("eventID") Integer eventID
    );

    @GET("?action=beacon.log.bind")
    Call<ResponseBody> register(
        @Query("tokenID") String tokenID,
        @Query("beaconActionID") Integer beaconActionID
    );
  }
}
