/*
 * Lists the materials of the current event, or of one lecture when the host is MaterialsActivity,
 * and lets the user upload a file and filter the list by tag. load() posts a MaterialsService
 * request with the current limit and offset on the default EventBus. The reply arrives in
 * onGotMaterials, which appends rows to the adapter and advances the offset. flush() must run
 * before load() whenever the list restarts, as in onResume and onRefresh. Scrolling near the
 * bottom calls load() again until an empty page sets reachedEnd, while uploads run two network
 * calls inside beginUpload and end with a full refresh.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MaterialsAdapter;
import com.dalmeria.inevent.adapter.ScheduleTrackAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.MaterialsService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MaterialsFragment extends InEventFragment implements SwipeRefreshLayout.OnRefreshListener, InEventTab {
    private GlobalContents globalContents;
    private ToolbarActivity mainActivity;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private View layoutNoContent;
    private View noNetwork;
    private ListView listView;
    private MaterialsAdapter adapter;
    private Person user;
    private Event event;
    /**
     * Null unless the host is MaterialsActivity; null selects event-wide requests in load() and
     * event-wide creation when uploading.
     */
    private Lecture lecture;
    /**
     * Tag chosen in the filter dialog; null means no filter and makes the dialog pre-check its
     * first row.
     */
    private Tag selectedTag = null;

    /**
     * Paging state: limit is the page size, offset the start of the next request, counter the page
     * index used to compute the next offset, and reachedEnd stops endless-scroll loads once a page
     * comes back empty; flush() resets all four.
     */
    private int limit = 20;
    private int offset = 0;
    private int counter = 0;
    private boolean reachedEnd = false;
    /**
     * Kept from onCreateOptionsMenu so the filter dialog can swap the filter item's icon.
     */
    private Menu menu;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mainActivity = (ToolbarActivity) getActivity();
        globalContents = GlobalContents.getGlobalContents(mainActivity);

        // Only MaterialsActivity supplies a lecture; any other host leaves lecture null and shows
        // event materials.
        if (mainActivity instanceof MaterialsActivity) {
            lecture = ((MaterialsActivity) mainActivity).currentLecture;
        }

        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_materials, null);
        listView = (ListView) view.findViewById(R.id.listView);
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        noNetwork = view.findViewById(R.id.noNetwork);

        ImageView placeholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

        // The shared empty-state layout gets material-specific art and text; onGotMaterials
        // toggles its visibility.
        placeholder.setBackgroundResource(R.drawable.arquivos_empty);
        textTitle.setText(R.string.Materials);
        textMessage.setText(R.string.text_empty_materials);

        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);
        adapter = new MaterialsAdapter(mainActivity);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EventActivity.screenTabTitle(GlobalContents.getTool(mainActivity), Tab.Type.MATERIAL, mainActivity);
        globalContents = GlobalContents.getGlobalContents(mainActivity);
    }

    @Override
    public void onResume () {
        super.onResume();
        // Registered only between onResume and onPause, so results posted while paused are not
        // delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);
        mainActivity = (ToolbarActivity) getActivity();
        // Every resume restarts from the first page, discarding the rows listed before.
        flush();
        load();
    }

    @Override
    public void onPause () {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.materials, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == R.id.item_filter) {
            filterTags();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 10 marks the file-picker result; only a successful pick starts an upload,
        // using the path part of the returned Uri.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            beginUpload(data.getData().getPath());
        }
    }

    private void beginUpload (String s) {
        final String path = s;
        final ProgressDialog dialog = new ProgressDialog(mainActivity);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.progress_please_wait));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The display name is the last path segment, e.g. "/storage/docs/a.pdf" gives "a.pdf".
        String[] splt = path.split("/");
        String name = splt.length > 0 ? splt[splt.length - 1] : path;

        // Drives both network calls through one delegate: the constructor starts the file upload,
        // and the uploading flag tells requestResults whether a reply belongs to the upload (true)
        // or to the material creation that follows (false).
        class UploadFile extends Delegate {
            private String name;
            private boolean uploading = true;

            public UploadFile (String name, String filePath) {
                super();
                this.name = name;
                DefAPI api = new DefAPI(this);
                Material.uploadFile(name, filePath, user.getTokenID(), api);
            }

            private void createMaterial (String url) {
                DefAPI api = new DefAPI(this);
                // Type is the text after the last dot, so "a.pdf" gives "pdf"; a name without a
                // dot yields the whole name, and "unknown" appears only when split returns no
                // pieces, as for a name made only of dots.
                String[] splt = name.split("\\.");
                String type = splt.length > 0 ? splt[splt.length - 1] : "unknown";
                // Without a lecture the material is attached to the current event, otherwise to
                // the lecture's activity ID.
                if (lecture == null) {
                    Material.createForEvent(event.getEventID(), name, type, url, user.getTokenID(), api);
                } else {
                    Material.create(lecture.getActivityID(), name, type, url, user.getTokenID(), api);
                }
            }

            @Override
            public void requestResults (boolean isConnected, Response<String> response, JSONObject json, String body) {
                // In the second phase the progress dialog is closed before the reply is handled;
                // in the first phase it stays open unless the reply is an error.
                if (!uploading) {
                    dialog.dismiss();
                }

                if (uploading) {
                    if (isConnected) {
                        if (response.code() == 200) {
                            // The flag flips before parsing, so the next reply on this delegate is
                            // read as the creation result.
                            uploading = false;
                            try {
                                // Expects the uploaded file's URL at data[0].url; if it is
                                // missing, the network error is shown and no material is created.
                                JSONArray data = json.getJSONArray("data");
                                JSONObject obj = data.getJSONObject(0);
                                String url = obj.getString("url");
                                createMaterial(url);
                            } catch (JSONException e) {
                                SnackbarHelper.make(MaterialsFragment.this.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                dialog.dismiss();
                            }
                        } else if (response.code() == 413) {
                            SnackbarHelper.make(MaterialsFragment.this.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            dialog.dismiss();
                        } else {
                            SnackbarHelper.make(MaterialsFragment.this.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            dialog.dismiss();
                        }
                    } else {
                        SnackbarHelper.make(MaterialsFragment.this.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        dialog.dismiss();
                    }
                } else {
                    if (isConnected) {
                        if (response.code() == 200) {
                            // A successful creation reloads the list from the first page so the
                            // new material appears.
                            MaterialsFragment.this.onRefresh();
                        } else {
                            SnackbarHelper.make(MaterialsFragment.this.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            dialog.dismiss();
                        }
                    } else {
                        SnackbarHelper.make(MaterialsFragment.this.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public Context getContext () {
                return null;
            }
        }

        // Construction alone starts the upload.
        new UploadFile(name, path);
    }

    /**
     * Opens a single-choice dialog of the event's activity tags; confirming stores the choice in
     * selectedTag and passes it to the adapter through setSelectedTag, without sending a new
     * request.
     */
    private void filterTags () {
        List<Tag> tags = new ArrayList<>();
        try {
            tags = ContentHelper.getDbHelper(mainActivity).getTagDao().queryBuilder().where().eq("eventID", event.getEventID()).and().eq("type", Tag.TYPE.activity).query();

            // With no tags only an error snackbar is shown; if the query throws, tags stays the
            // empty list and the dialog still opens.
            if (tags.size() == 0) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        View view = inflater.inflate(R.layout.dialog_select_tags, null);
        final ListView listView = (ListView) view.findViewById(R.id.list);
        final ScheduleTrackAdapter adapter = new ScheduleTrackAdapter(mainActivity, tags);

        final AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.tagsDialogTitle)
                .setView(view)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialogInterface, int which) {
                        SparseBooleanArray arr = listView.getCheckedItemPositions();
                        // Takes the first checked position; if none is checked, selectedTag keeps
                        // its previous value.
                        for (int i = 0; i < arr.size(); i++) {
                            int key = arr.keyAt(i);
                            boolean isChecked = arr.valueAt(i);
                            if (isChecked) {
                                selectedTag = adapter.getItem(key);
                                break;
                            }
                        }

                        MenuItem tagItem = menu.findItem(R.id.item_filter);
                        // A tag whose ID is -1 means no filter: it clears selectedTag and shows
                        // the empty filter icon, while any other choice shows the filled icon.
                        if (selectedTag != null && selectedTag.getId() == -1) {
                            selectedTag = null;
                            tagItem.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_empty));
                        } else {
                            tagItem.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_filled));
                        }

                        MaterialsFragment.this.adapter.setSelectedTag(selectedTag);
                    }
                })
                .setCancelable(false)
                .create();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        // Pre-checks the current filter's row, or the first row when no filter is set.
        if (selectedTag != null) {
            listView.setItemChecked(adapter.getItemPosition(selectedTag), true);
        } else {
            listView.setItemChecked(0, true);
        }

        dialog.show();
    }

    /**
     * Installs a fresh endless-scroll listener; flush() calls this so each restart begins with new
     * scroll state.
     */
    public void configureScrollListener () {
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore (int page, int totalItemsCount) {
                // Skips loading when fewer than limit items are listed or an empty page has
                // already set reachedEnd.
                if (totalItemsCount < limit || reachedEnd) return;
                mPullToRefreshLayout.setRefreshing(true);
                load();
            }
        });
    }

    /**
     * Resets paging and empties the list; must precede load() so the request asks for offset 0.
     */
    private void flush () {
        limit = 20;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        adapter.setDataList(new ArrayList<Material>());
        configureScrollListener();
    }

    @Override
    public void onRefresh () {
        mPullToRefreshLayout.setRefreshing(true);
        flush();
        load();
    }

    /**
     * The result comes back asynchronously in onGotMaterials or onGotMaterialsError.
     */
    private void load () {
        if(lecture == null) {
            EventBus.getDefault().post(new MaterialsService.GetMaterialsForEvent(user, event, limit, offset));
        } else {
            EventBus.getDefault().post(new MaterialsService.GetMaterialsForActivity(user, lecture, limit, offset));
        }
    }

    /**
     * Delivered on the main thread, so the adapter and views can be updated directly.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onGotMaterials (MaterialsService.GotMaterials res) {
        if (res.response != null && res.response.code() == 200 && res.response.body() != null) {
            List<Material> materials = res.response.body();
            if (!materials.isEmpty()) {
                // On the first page counter becomes 1 and the list is cleared before the new rows
                // are added.
                if (offset == 0) {
                    ++counter;
                    adapter.setDataList(new ArrayList<Material>());
                }
                for (Material item : materials) {
                    // Each received material is also saved locally before being shown.
                    item.saveToBD(mainActivity);
                }
                adapter.addDataList(materials);
                noNetwork.setVisibility(View.GONE);
                // The next offset is limit times the current counter, which is then incremented:
                // page one gives 20*1 = 20 and counter 2, page two gives 20*2 = 40 and counter 3.
                offset = limit * counter++;
            } else {
                // An empty page marks the end, so the scroll listener stops calling load().
                reachedEnd = true;
            }
        } else {
            // A missing response, a non-200 code or a null body shows the network error and the
            // no-network view, leaving the paging state as it was so a later load repeats the same
            // offset.
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            noNetwork.setVisibility(View.VISIBLE);
        }

        mPullToRefreshLayout.setRefreshing(false);
        // The empty-state view follows the adapter count after every reply, including failed ones.
        if (adapter != null && adapter.getCount() <= 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
        } else {
            layoutNoContent.setVisibility(View.GONE);
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onGotMaterialsError (MaterialsService.GotMaterialsError res) {
        mPullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        noNetwork.setVisibility(View.VISIBLE);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.MATERIAL;
    }

    /**
     * Scrolls back to the top when the already-selected tab is tapped, and does nothing before the
     * view exists.
     */
    @Override
    public void onTabReSelect() {
        if(listView != null)
            listView.smoothScrollToPosition(0);
    }
}
