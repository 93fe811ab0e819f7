/*
 * Fetches a company's menu links from the server when a LinkListEvent is posted and posts the raw
 * reply as LinkListResultEvent. A failed call posts LinkListLoadFromBDEvent instead. The other BD
 * classes carry link lists to and from local storage for their handlers.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.LinkItem;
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

/**
 * The company's menu links. Storing and reading them locally is done by the menu screen through
 * the BD events below.
 */
public class LinkService {
    private EventBus bus;
    private Calls calls;

    public LinkService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * No token is sent, so links are requested by company alone; a null companyID drops the
     * parameter from the query.
     */
    public interface Calls {
        @GET("?action=link.find")
        Call<List<LinkItem>> find(@Query("companyID") Integer companyID);
    }

    public static class LinkListEvent {
        public Integer companyID;

        public LinkListEvent(Integer companyID) {
            this.companyID = companyID;
        }
    }

    /**
     * Posted for any HTTP status, with no 401 handling; body() is null unless the status is 2xx.
     */
    public static class LinkListResultEvent {
        public Response<List<LinkItem>> response;

        public LinkListResultEvent(Response<List<LinkItem>> response) {
            this.response = response;
        }
    }

    public static class LinkListSaveBDEvent {
        public List<LinkItem> linkItems;

        public LinkListSaveBDEvent(List<LinkItem> linkItems) {
            this.linkItems = linkItems;
        }
    }

    public static class LinkListLoadFromBDEvent {}

    public static class LinkListFromBDEvent {
        public List<LinkItem> linkItems;

        public LinkListFromBDEvent(List<LinkItem> linkItems) {
            this.linkItems = linkItems;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkList(LinkListEvent ev) {
        calls.find(ev.companyID).enqueue(new Callback<List<LinkItem>>() {
            @Override
            public void onResponse(Call<List<LinkItem>> call, Response<List<LinkItem>> response) {
                // The response is handed on unread, so a reply with an error status does not by
                // itself lead to LinkListLoadFromBDEvent.
                bus.post(new LinkListResultEvent(response));
            }

            @Override
            public void onFailure(Call<List<LinkItem>> call, Throwable t) {
                // Without a reply the stored links are shown, as for a reply without a body.
                bus.post(new LinkListLoadFromBDEvent());
            }
        });
    }
}
