/*
 * Shows the signed-in person's voucher for the current event as a list: a ticket card, then
 * optional notes, flight, shuttle and lodging cards. getVoucher draws any copy cached in the
 * person's database row straight away. When a user and an event are both set, it also posts a
 * request on the EventBus and turns on the refresh spinner. The reply comes back on the main
 * thread to onGotVoucherEvent or onGetVoucherErrorEvent, which render through handleJsonVoucher or
 * the empty layout and then clear the spinner. Those handlers can only be called between onResume
 * and onPause, the span in which the fragment is registered.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.VoucherActivity;
import com.dalmeria.inevent.adapter.VoucherAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoucherFragment extends InEventFragment implements InEventTab, RecyclerRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    /**
     * May be missing from the layout, so the show methods check it for null before swapping
     * visibility.
     */
    private View layoutNoContent;
    /**
     * Its spinner doubles as the loading indicator: getVoucher switches it on and dismissProgress
     * switches it off.
     */
    private RecyclerRefreshLayout pullToRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the window awake at full brightness, since 1 is the top of the 0 to 1 brightness
        // range. Any failure, such as no activity being attached, is swallowed so that the
        // fragment still builds.
        try {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.screenBrightness = 1;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voucher, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);

        // Fills the empty-state views with no image, a voucher title and a try-again message. Each
        // view is optional, hence the null checks.
        ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) view.findViewById(R.id.textMessage);
        if (imagePlaceholder != null) {
            imagePlaceholder.setVisibility(View.GONE);
        }
        if (textTitle != null) {
            textTitle.setText(R.string.voucher);
        }
        if (textMessage != null) {
            textMessage.setText(R.string.try_again_later);
        }

        // In a toolbar activity the tab title comes from the current tool, and a standalone
        // VoucherActivity also gets an up arrow.
        if (getActivity() instanceof ToolbarActivity) {
            ToolbarActivity tActivity = (ToolbarActivity) getActivity();
            EventActivity.screenTabTitle(GlobalContents.getTool(tActivity), Tab.Type.VOUCHER, tActivity);
        }
        if (getActivity() instanceof VoucherActivity) {
            ToolbarActivity tActivity = (ToolbarActivity) getActivity();
            ActionBar ab = tActivity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Runs last because getVoucher calls pullToRefreshLayout without a null check, so the
        // views above must be bound first.
        getVoucher();
    }

    /**
     * Both sources can render: the cache is drawn at once and a later network reply redraws over
     * it. Without a user or an event, no request is sent and the spinner stays off, leaving only
     * the cache, which itself also needs a user.
     */
    public void getVoucher() {
        GlobalContents gc = GlobalContents.getGlobalContents(getActivity());
        Person authenticatedUser = gc.getAuthenticatedUser();
        Event currentEvent = gc.getCurrentEvent();
        if (authenticatedUser != null && currentEvent != null) {
            pullToRefreshLayout.setRefreshing(true);
            EventBus.getDefault().post(new PersonService.GetVoucherEvent(authenticatedUser, currentEvent));
        }
        // Try to use last downloaded info
        JsonObject voucherFromDb = getVoucherFromDb();
        if (voucherFromDb != null) {
            handleJsonVoucher(voucherFromDb);
        }
    }

    /**
     * A 403 shows a not-enrolled toast, and a 200 with a non-null self object redraws the voucher.
     * A 406 shows the empty layout, and any other code leaves the screen as it is. The spinner is
     * cleared in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVoucherEvent(PersonService.GotVoucherEvent event) {
        if (event.response.code() == 403) {
            // Not enrolled
            ToastHelper.make(R.string.not_enrolled_at_this_event, getActivity());
        }
        if (event.response != null && event.response.body() != null) {
            if (event.response.code() == 200) {
                // Got the voucher
                JsonObject jsonVoucher = event.response.body().self;
                if (jsonVoucher != null) {
                    handleJsonVoucher(jsonVoucher);
                }
            } else if (event.response.code() == 406) {
                showNoContentLayout();
            }
        }
        dismissProgress();
    }

    /**
     * After a failed request a cached voucher is drawn with a note that it is the local copy. With
     * no cache, an error snackbar and the empty layout are shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetVoucherErrorEvent(PersonService.GetVoucherErrorEvent event) {
        // Try to use last downloaded info
        JsonObject voucherFromDb = getVoucherFromDb();
        if (voucherFromDb == null) {
            SnackbarHelper.error(getView(), getString(R.string.get_voucher_error));
            showNoContentLayout();
        } else {
            SnackbarHelper.make(getView(), getString(R.string.using_local_cache_version));
            handleJsonVoucher(voucherFromDb);
        }
        dismissProgress();
    }

    /**
     * Returns null with no authenticated user, on a SQL error or when no voucher is stored. A
     * missing person row also posts UnauthorizedEvent before returning null.
     */
    private JsonObject getVoucherFromDb() {
        GlobalContents gc = GlobalContents.getGlobalContents(getActivity());
        Person authenticatedUser = gc.getAuthenticatedUser();
        if (authenticatedUser == null) {
            return null;
        }

        final DatabaseHelper dbHelper = ContentHelper.getDbHelper(getActivity());
        try {
            // Looks up the person row by the authenticated user's id. Stored text that is not
            // valid JSON makes Gson throw an unchecked exception, which the SQLException catch
            // does not stop.
            Person person = dbHelper.getPersonDao().queryForId(authenticatedUser.getPersonID());
            if (person != null) {
                String voucherJson = person.getVoucherJson();
                if (voucherJson != null) {
                    StringReader stringReader = new StringReader(voucherJson);
                    return new Gson().fromJson(stringReader, JsonObject.class);
                }
            } else {
                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            }
        } catch (SQLException e) {
        }
        return null;
    }

    /**
     * Builds a new adapter on every call, so a later reply fully replaces an earlier cached
     * rendering.
     */
    public void handleJsonVoucher(JsonObject jsonVoucher) {
        showContentLayout();

        Tool tool = GlobalContents.getTool(getActivity());
        // Long fields in the data classes go through LongTypeAdapter, so numbers sent as strings
        // parse and unparseable values become null instead of failing.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Long.class, new LongTypeAdapter())
                .create();
        GlobalContents gc = GlobalContents.getGlobalContents(getActivity());

        VoucherAdapter.Data ticketData = new VoucherAdapter.TicketData();
        List<VoucherAdapter.Data> dataList = new ArrayList<>();

        // Missing or null ticket fields become empty strings through getAsString. The ticket card
        // is always first, and it is added even when every field is empty.
        String qrCode = getAsString(jsonVoucher.get("qrCode"));
        String ticketName = getAsString(jsonVoucher.get("ticketName"));
        String ticketEntrance = getAsString(jsonVoucher.get("ticketEntrance"));
        ticketData.type = VoucherAdapter.TYPE.TICKET;
        ((VoucherAdapter.TicketData) ticketData).qrCode = qrCode;
        ((VoucherAdapter.TicketData) ticketData).ticketName = ticketName;
        ((VoucherAdapter.TicketData) ticketData).ticketEntrance = ticketEntrance;
        ((VoucherAdapter.TicketData) ticketData).event = gc.getCurrentEvent();
        ((VoucherAdapter.TicketData) ticketData).personName = gc.getAuthenticatedUser().getName();
        dataList.add(ticketData);

        // Each section is gated by a flag on the current tool. The notes card appears only for a
        // non-empty message, so "" or null adds nothing.
        if (tool.isItinerary()) {
            JsonElement jsonElement = jsonVoucher.get("message");
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                String message = getAsString(jsonElement);
                if (!message.isEmpty()) {
                    VoucherAdapter.Data notesData = new VoucherAdapter.NoteData();
                    notesData.type = VoucherAdapter.TYPE.NOTES;
                    ((VoucherAdapter.NoteData) notesData).note = message;
                    dataList.add(notesData);
                }
            }
        }

        // After the ticket and notes come flights, then shuttles, then lodging, with one card per
        // array element.
        if (tool.isFlight()) {
            JsonElement jsonElementRoot = jsonVoucher.get("flight");
            handleData(gson, dataList, jsonElementRoot, VoucherAdapter.TYPE.FLIGHT, VoucherAdapter.FlightData.class);
        }

        if (tool.isShuttle()) {
            JsonElement jsonElementRoot = jsonVoucher.get("shuttle");
            handleData(gson, dataList, jsonElementRoot, VoucherAdapter.TYPE.SHUTTLE, VoucherAdapter.ShuttleData.class);
        }

        if (tool.isLodging()) {
            JsonElement jsonElementRoot = jsonVoucher.get("lodging");
            handleData(gson, dataList, jsonElementRoot, VoucherAdapter.TYPE.HOTEL, VoucherAdapter.HotelData.class);
        }

        VoucherAdapter adapter = new VoucherAdapter(gc, tool);
        adapter.setDataList(dataList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The field must be absent, JSON null or a JSON array. Any other value makes
     * getAsJsonArray throw. Each element becomes one dataClass item tagged with type.
     */
    public void handleData(Gson gson, List<VoucherAdapter.Data> dataList, JsonElement jsonElementRoot, VoucherAdapter.TYPE type, Class<? extends VoucherAdapter.Data> dataClass) {
        if (jsonElementRoot != null && !jsonElementRoot.isJsonNull()) {
            JsonArray jsonArray = jsonElementRoot.getAsJsonArray();
            if (jsonArray != null && !jsonArray.isJsonNull() && jsonArray.size() > 0) {
                for (JsonElement jsonElement : jsonArray) {
                    if (jsonElement != null) {
                        // The type comes from the caller, not the JSON, and is set after parsing,
                        // so it overwrites whatever the parse left in that field.
                        VoucherAdapter.Data data = gson.fromJson(jsonElement, dataClass);
                        data.type = type;
                        dataList.add(data);
                    }
                }
            }
        }
    }

    /**
     * An absent or JSON null element gives "", and a primitive gives its text, e.g. 42 becomes
     * "42".
     */
    private String getAsString(JsonElement jsonElement) {
        String s = "";
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            s = jsonElement.getAsString();
        }
        return s;
    }

    /**
     * Shows exactly one of the list and the empty layout, and changes nothing when the layout has
     * no empty view.
     */
    public void showNoContentLayout() {
        if (layoutNoContent != null) {
            recyclerView.setVisibility(View.GONE);
            layoutNoContent.setVisibility(View.VISIBLE);
        }
    }

    public void showContentLayout() {
        if (layoutNoContent != null) {
            recyclerView.setVisibility(View.VISIBLE);
            layoutNoContent.setVisibility(View.GONE);
        }
    }

    /**
     * Null-safe, so it can run even if the view was never bound.
     */
    public void dismissProgress() {
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause bound the span in which the @Subscribe
        // handlers can be called.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.VOUCHER;
    }

    @Override
    public void onTabReSelect() {

    }

    @Override
    public void onRefresh() {
        // A pull gesture repeats the whole load, including the cache redraw.
        getVoucher();
    }

    /**
     * Reads a Long from either a JSON number or a numeric string, because nextString accepts both.
     * For example, 15 and "15" give 15, while "1.5" or "abc" give null rather than an error.
     */
    public class LongTypeAdapter extends TypeAdapter<Long> {
        @Override
        public void write(JsonWriter out, Long value) throws IOException {
            // Writes null as JSON null and any other value as a number.
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public Long read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            String stringValue = in.nextString();
            try {
                Long value = Long.valueOf(stringValue);
                return value;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
