/*
 * Loads company data, placeholders and tool settings from the server in answer to request events
 * posted on an EventBus, posting the raw Retrofit responses back on the same bus together with the
 * caller's Context. The constructor builds the Retrofit interface and registers a fresh Tool on
 * the bus, while the service itself still has to be registered by its creator for its handlers to
 * run. Transport failures from all three handlers come back as CompanyErrorEvent.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Classe de serviço para carregar informações da companhia
 */

public class CompanyService {
  private EventBus bus;
  /**
   * Public: code holding the service can call these endpoints directly, bypassing the bus
   * handlers.
   */
  public Calls calls;
  private Tool tool;

  /**
   * A companyID of -1 from the one-argument constructor is sent to the server as is;
   * onLoadPlaceholder does not replace it.
   */
  public static class LoadPlaceholderEvent {
    public Context context;
    public Integer companyID;

    public LoadPlaceholderEvent(Context context) {
      this.context = context;
      this.companyID = -1;
    }

    public LoadPlaceholderEvent(Context context, Integer companyID) {
      this.context = context;
      this.companyID = companyID;
    }
  }

  public static class PlaceholdersLoadedEvent {
    public Context context = null;
    public Response<List<JsonResponse>> response = null;

    public PlaceholdersLoadedEvent(Context context, Response<List<JsonResponse>> response) {
      this.context = context;
      this.response = response;
    }
  }

  /**
   * eventID -1 marks no chosen event; onLoadTool overwrites it whenever a current event exists.
   */
  public static class LoadToolEvent {
    public Context context;
    public Integer eventID;

    public LoadToolEvent(Context context) {
      this.context = context;
      this.eventID = -1;
    }

    public LoadToolEvent(Context context, Integer eventID) {
      this.context = context;
      this.eventID = eventID;
    }
  }

  public static class LoadCompanyEvent {
    public Context context;
    public Integer companyID;

    public LoadCompanyEvent(Integer companyID, Context context) {
      this.companyID = companyID;
      this.context = context;
    }
  }

  public static class LoadToolResponse {
    public Response<JsonResponse> response = null;
    public Context context = null;

    public LoadToolResponse(Response<JsonResponse> response, Context context) {
      this.response = response;
      this.context = context;
    }
  }

  public static class ToolSaveEvent {
    public Response<JsonResponse> response = null;
    public Context context = null;

    public ToolSaveEvent(Response<JsonResponse> response, Context context) {
      this.response = response;
      this.context = context;
    }
  }

  public static class CompanyErrorEvent {
    public Throwable throwable = null;

    public CompanyErrorEvent(Throwable throwable) {
      this.throwable = throwable;
    }
  }

  public static class ToolLoadedEvent {

  }

  public CompanyService(EventBus bus, Context context) {
    this.bus = bus;
    calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    tool = new Tool();
    // From here on Tool receives posts on this bus; EventBus throws on register if Tool declares
    // no @Subscribe method.
    this.bus.register(tool);
  }

  /**
   * Posts the whole Response as LoadToolResponse for any HTTP status, with no 401 check, leaving
   * the status for the listener to inspect.
   */
  @Subscribe
  public void onLoadCompany(final LoadCompanyEvent ev) {
    calls.getCompany(ev.companyID).enqueue(new Callback<JsonResponse>() {
      @Override
      public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
        bus.post(new LoadToolResponse(response, ev.context));
      }

      @Override
      public void onFailure(Call<JsonResponse> call, Throwable t) {
        bus.post(new CompanyErrorEvent(t));
      }
    });
  }

  @Subscribe
  public void onLoadPlaceholder(final LoadPlaceholderEvent ev) {
    calls.getPlaceholder(ev.companyID).enqueue(new Callback<List<JsonResponse>>() {
      @Override
      public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
        bus.post(new PlaceholdersLoadedEvent(ev.context, response));
      }

      @Override
      public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
        bus.post(new CompanyErrorEvent(t));
      }
    });
  }

  /**
   * Chooses between the event tool and the company tool, then posts ToolSaveEvent for any HTTP
   * status, preceded by UnauthorizedEvent on a 401.
   */
  @Subscribe
  public void onLoadTool(final LoadToolEvent ev) {
    Call<JsonResponse> call = null;
    GlobalContents globalContents = GlobalContents.getGlobalContents(ev.context);

    // Overwrites the field on the posted event object itself, so the ID passed in counts only when
    // GlobalContents has no current event, and any other subscriber to the same event sees the
    // changed value.
    if(globalContents.getCurrentEvent() != null) {
      ev.eventID = globalContents.getCurrentEvent().getEventID();
    }

    // Example: LoadToolEvent(ctx, 12) while event 7 is current requests event.tool.get with
    // eventID 7; LoadToolEvent(ctx) with no current event requests company.tool.get with
    // Constants.COMPANY_ID.
    if(ev.eventID == -1) {
      call = calls.getCompanyTool(Constants.COMPANY_ID);
    } else {
      call = calls.getTool(ev.eventID);
    }
    call.enqueue(new Callback<JsonResponse>() {
      @Override
      public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
        if(response.code() == 401) {
          bus.post(new InEvent.UnauthorizedEvent());
        }

        bus.post(new ToolSaveEvent(response, ev.context));
      }

      @Override
      public void onFailure(Call<JsonResponse> call, Throwable t) {
        bus.post(new CompanyErrorEvent(t));
      }
    });
  }

  public interface Calls {
    @GET("?action=company.get")
    Call<JsonResponse> getCompany(
        @Query("companyID") Integer companyID
    );

    @GET("?action=company.tool.get")
    Call<JsonResponse> getCompanyTool(
        @Query("companyID") Integer companyID
    );

    @GET("?action=event.tool.get")
    Call<JsonResponse> getTool(
      @Query("eventID") Integer eventID
    );

    @GET("?action=placeholder.find")
    Call<List<JsonResponse>> getPlaceholder(
        @Query("companyID") Integer companyID
    );

  }
}
