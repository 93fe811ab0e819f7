/*
 * Shows the current event's lodging rooms in a pull-to-refresh list. On resume it registers on the
 * default EventBus and then either posts a LodgingListEvent through onRefresh or reads cached rows
 * from the local database. Replies arrive as LodgingListResultEvent or LodgingErrorEvent and are
 * matched by this class's name as source. A fresh non-empty list replaces the cache: the table is
 * cleared on the main thread and the rooms are saved again on a background thread through
 * LodgingSaveDBEvent. Tapping a room opens its detail screen, and a RESULT_OK reply from it
 * finishes the host activity.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LodgingInnerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.view.DividerItemDecoration;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingRoomsFragment extends InEventFragment implements RecyclerRefreshLayout.OnRefreshListener, InEventTab {

    /**
     * Request code for the room detail screen; onActivityResult finishes the host activity only
     * when this code comes back with RESULT_OK.
     */
    public static final int REQ_ENROLLED = 12;

    private RecyclerView recyclerView;
    private LodgingAdapter lodgingAdapter;
    private GlobalContents globalContents;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private View layoutNoContent;
    /**
     * Set only while onLoadLodgingError reads the cache, so that a cache from another event does
     * not call onRefresh and start a new request right after one failed.
     */
    private boolean loadingCacheAfterError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lodging, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ToolbarActivity activity = ((ToolbarActivity) getActivity());
        EventActivity.screenTabTitle(GlobalContents.getTool(activity), Tab.Type.LODGING, activity);
        lodgingAdapter = new LodgingAdapter();

        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) view.findViewById(R.id.textMessage);
        imagePlaceholder.setBackgroundResource(R.drawable.accommodation_empty);
        textTitle.setText(R.string.lodging_toolbar_title_rooms);
        textMessage.setText(R.string.lodging_introduction_text);

        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);

        pullToRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayout = new LinearLayoutManager(recyclerView.getContext());

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(linearLayout);
        recyclerView.setAdapter(lodgingAdapter);


        lodgingAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, LodgingAdapter.ViewHolder vh) {
                Intent intent = new Intent(getActivity(), LodgingInnerActivity.class);
                // The detail screen receives only the room's ID, under the "lodgingID" extra.
                intent.putExtra("lodgingID", vh.lodging.getLodgingID());
                startActivityForResult(intent, REQ_ENROLLED);
            }

        });

        globalContents = GlobalContents.getGlobalContents(activity);
        // The 50 dp bottom padding, converted to pixels by dipToPixels, is applied only when the
        // host is EventActivity.
        if (getActivity() instanceof EventActivity) {
            View layoutContent = view.findViewById(R.id.layoutContent);
            if (layoutContent != null) {
                layoutContent.setPadding(0, 0, 0, globalContents.dipToPixels(50.0F));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so results posted while paused are not
        // delivered to this fragment.
        EventBusHelper.register(EventBus.getDefault(), this);

        // shouldUpdate chooses between a network refresh and the local cache for the "lodging"
        // key.
        if (UpdateManager.shouldUpdate("lodging", getActivity())) {
            onRefresh();
        } else {
            onLodgingLoadFromDB();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLodgingList(LodgingService.LodgingListResultEvent ev) {
        // Other screens may request lodging lists too; only results tagged with this class's name,
        // as sent by onRefresh, are handled here.
        if (!ev.source.equals(LodgingRoomsFragment.this.getClass().getName())) {
            return;
        }

        if (ev.response.code() == 200 && ev.response.body() != null) {
            final List<Lodging> lodgingList = ev.response.body();
            if (!lodgingList.isEmpty()) {

                try {

                    Log.d(LodgingRoomsFragment.class.getName(), "Downloaded " + lodgingList.size() + " cleaning database");

                    // The whole lodging table is cleared before the new list is shown; if the
                    // delete throws, the error is only printed and the rows are still displayed
                    // and saved.
                    ContentHelper.getDbHelper(getActivity()).getLodgingDao().deleteBuilder().delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                lodgingAdapter.setDataList(lodgingList);

                if (lodgingList.size() == 0) {
                    layoutNoContent.setVisibility(View.VISIBLE);
                } else {
                    layoutNoContent.setVisibility(View.GONE);
                }

                // Saving runs in onLodgingSave on a background thread, so one insert per room does
                // not block the UI.
                EventBus.getDefault().post(new LodgingSaveDBEvent(lodgingList));

            } else {
                layoutNoContent.setVisibility(View.VISIBLE);
            }

        } else {
            // A non-200 status or a null body shows a network error but keeps the rows already in
            // the adapter.
            SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
        }

        // The spinner is stopped on every outcome, including a reply with no rooms.
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLodgingError(LodgingService.LodgingErrorEvent ev) {
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }

        SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);

        // The cache is read only when nothing is shown yet; the flag set around the call keeps
        // onLodgingLoadFromDB from calling onRefresh, so one failure does not start another
        // request.
        if (lodgingAdapter.getItemCount() == 0) {
            loadingCacheAfterError = true;
            onLodgingLoadFromDB();
            loadingCacheAfterError = false;
        }

    }

    /**
     * ASYNC mode runs this on an EventBus background thread; each Lodging writes itself through
     * saveToBD.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingSave(LodgingRoomsFragment.LodgingSaveDBEvent ev) {
        for (Lodging lodging : ev.lodgingList) {
            lodging.saveToBD(getActivity());
        }
    }

    public void onLodgingLoadFromDB() {

        try {
            // Rows are read synchronously on the calling thread, which is the main thread when
            // called from onResume or the error handler.
            List<Lodging> lodgingList = ContentHelper.getDbHelper(getActivity()).getLodgingDao().queryForAll();

            // Only the first row's event ID is compared: cached rows of event 7 while event 9 is
            // current call onRefresh and leave the adapter as it was, yet the placeholder is
            // hidden below because rows exist.
            if (lodgingList.size() > 0) {
                // Cached rooms belong to another event: fetch fresh ones
                if (lodgingList.get(0).getEventID() != globalContents.getCurrentEvent().getEventID()) {
                    if (!loadingCacheAfterError) {
                        onRefresh();
                    }
                } else {
                    lodgingAdapter.setDataList(lodgingList);
                }
            } else {
                // An empty cache clears the adapter, and the check below then shows the
                // placeholder.
                lodgingAdapter.setDataList(lodgingList);
            }

            if (lodgingList.size() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRefresh() {
        // The spinner is shown on direct calls too, not only on pull gestures; the request carries
        // the user's token, the current event ID and this class's name, which onLoadLodgingList
        // checks as the source.
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(
                new LodgingService.LodgingListEvent(
                        globalContents.getAuthenticatedUser().getTokenID(),
                        globalContents.getCurrentEvent().getEventID(),
                        LodgingRoomsFragment.this.getClass().getName())
        );
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.LODGING;
    }

    @Override
    public void onTabReSelect() {
        // Re-selecting the tab scrolls back to the top; the null check covers calls made before
        // onViewCreated.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Carries a downloaded list from onLoadLodgingList to onLodgingSave; the same list object
     * given to setDataList is passed along.
     */
    public static class LodgingSaveDBEvent {
        List<Lodging> lodgingList;

        public LodgingSaveDBEvent(List<Lodging> lodgingList) {
            this.lodgingList = lodgingList;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ENROLLED && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }
}
