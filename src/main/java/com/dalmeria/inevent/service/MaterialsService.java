/*
 * Fetches pages of materials, either for an event or for a single activity, through the
 * material.find action whenever GetMaterialsForEvent or GetMaterialsForActivity is posted on the
 * bus. The handlers run only after this instance is registered on the bus, and EventBus runs them
 * off the posting thread. Each handler builds the call from the user's token, the target ID and
 * the paging values, then enqueues it. Both requests share one callback, so every reply arrives as
 * GotMaterials and every transport failure as GotMaterialsError, whichever request caused it.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Material;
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

public class MaterialsService {
    private EventBus bus;
    private Calls calls;

    public static class GetMaterialsForEvent {
        public Person user = null;
        public Event event = null;
        /**
         * Retrofit leaves a null limit or offset out of the query string, so the server's own
         * paging default applies.
         */
        public Integer limit = null;
        public Integer offset = null;

        public GetMaterialsForEvent(Person user, Event event, Integer limit, Integer offset) {
            this.user = user;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GetMaterialsForActivity {
        public Person user = null;
        public Lecture lecture = null;
        public Integer limit = null;
        public Integer offset = null;

        public GetMaterialsForActivity(Person user, Lecture lecture, Integer limit, Integer offset) {
            this.user = user;
            this.lecture = lecture;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotMaterials {
        public Response<List<Material>> response = null;

        public GotMaterials(Response<List<Material>> response) {
            this.response = response;
        }
    }

    public static class GotMaterialsError {}

    /**
     * Both methods hit the same action and differ only in whether the target goes out as eventID
     * or activityID.
     */
    public interface Calls {
        @GET("?action=material.find")
        Call<List<Material>> findForEvent(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                          @Query("limit") Integer limit, @Query("offset") Integer offset);

        @GET("?action=material.find")
        Call<List<Material>> findForActivity(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID,
                                             @Query("limit") Integer limit, @Query("offset") Integer offset);
    }

    public MaterialsService(EventBus bus, Context context) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * One instance serves both handlers, so a GotMaterials subscriber cannot tell from the event
     * whether the list belongs to an event or to an activity.
     */
    private final Callback<List<Material>> callback = new Callback<List<Material>>() {
        @Override
        public void onResponse(Call<List<Material>> call, Response<List<Material>> response) {
            // Any HTTP status reaches onResponse. A 401 raises UnauthorizedEvent first, and
            // GotMaterials is still posted after it with the same response, so its subscribers
            // must check the status themselves.
            if (response.code() == 401) {
                bus.post(new InEvent.UnauthorizedEvent());
            }
            bus.post(new GotMaterials(response));
        }

        @Override
        public void onFailure(Call<List<Material>> call, Throwable t) {
            bus.post(new GotMaterialsError());
        }
    };

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMaterialsForEvent(GetMaterialsForEvent ev) {
        // user and event must be non-null, because both are read before the request is built.
        calls.findForEvent(ev.user.getTokenID(), ev.event.getEventID(), ev.limit, ev.offset).enqueue(callback);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMaterialsForActivity(GetMaterialsForActivity ev) {
        // The lecture's getActivityID supplies the activityID parameter, and the shared callback
        // answers exactly as for an event query.
        calls.findForActivity(ev.user.getTokenID(), ev.lecture.getActivityID(), ev.limit, ev.offset).enqueue(callback);
    }
}
