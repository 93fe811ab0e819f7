/*
 * Shows the event's news feed in a ListView with pull-to-refresh, and gives admins a menu entry
 * for sending a message. onCreateView builds the list and adapter and schedules onRefresh 250 ms
 * later. Each refresh creates a LoadNews, which requests "self" news from offset 0 through
 * currentEvent.news and installs an endless-scroll listener that reuses the same DefAPI. Replies
 * arrive in requestResults, which parses the "data" array, replaces or extends the adapter and
 * advances the loader's offset. The host must be an EventActivity: the fragment casts to it and
 * uses its currentEvent and unavailableContentHandler.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.adapter.NewsAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
  private View rootView = null;
  private EventActivity mainActivity = null;

  private Person user;
  private GlobalContents globalContents;
  private NewsAdapter adapter;
  private Handler handler;
  private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
  private ListView flowList;
  private AlertDialog dialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without this call the framework never calls onCreateOptionsMenu for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mainActivity = (EventActivity) getActivity();
    mainActivity.getSupportActionBar().setTitle(R.string.newsTitle);

    mainActivity.setEmptyText(getString(R.string.noNews));

    globalContents = GlobalContents.getGlobalContents(mainActivity);
    user = globalContents.getAuthenticatedUser();

    rootView = inflater.inflate(R.layout.fragment_news, container, false);

    flowList = (ListView) rootView.findViewById(R.id.listView);
    mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

    mPullToRefreshLayout.setOnRefreshListener(this);
    mPullToRefreshLayout.setScrollView(flowList);

    GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

    adapter = new NewsAdapter(mainActivity);

    flowList.setAdapter(adapter);

    handler = new Handler();

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        onRefresh();
      }
    }, 250);

    return rootView;
  }

  @Override
  public void onRefresh() {
    mPullToRefreshLayout.setRefreshing(true);

    // Each refresh builds a new loader starting at offset 0. Its scroll listener replaces the
    // previous one, so paging continues from the new loader's offset.
    new LoadNews(adapter, "self", flowList, mPullToRefreshLayout);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // When GlobalContents.oldAsShit() is true, every user gets a menu and admins get the staff
    // variant. Otherwise only admins get flow_staff.
    if (GlobalContents.oldAsShit()) {
      if (user != null && user.isAdmin()) {
        inflater.inflate(R.menu.flow_staff_old, menu);
      } else {
        inflater.inflate(R.menu.flow_old, menu);
      }
    } else {
      if (user != null && user.isAdmin()) {
        inflater.inflate(R.menu.flow_staff, menu);
      }
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Only the send-message item is handled here; other items go to the superclass.
    switch (id) {
      case R.id.action_send_message:
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        builder.setTitle(R.string.dialog_send_message_title);

        View layout = mainActivity.getLayoutInflater().inflate(R.layout.dialog_select_message, null);
        // Expects the list view to be the first child of the dialog layout's root.
        ListView listView = (ListView) ((ViewGroup) layout).getChildAt(0);

        List<MenuEventAdapter.Data> dialogItems = new ArrayList<>();

        // The two rows carry tags 0 and 1, the same values the click handler below switches on.
        MenuEventAdapter.Data dataEvent = new MenuEventAdapter.Data();
        dataEvent.title = mainActivity.getString(R.string.dialog_send_message_event);
        dataEvent.subtitle = "";
        dataEvent.icon = getString(R.string.md_event);
        dataEvent.tag = 0;
        dataEvent.badge = 0;

        dialogItems.add(dataEvent);

        MenuEventAdapter.Data dataActivity = new MenuEventAdapter.Data();
        dataActivity.title = mainActivity.getString(R.string.dialog_send_message_activity);
        dataActivity.subtitle = "";
        dataActivity.icon = getString(R.string.md_group);
        dataActivity.tag = 1;
        dataActivity.badge = 0;

        dialogItems.add(dataActivity);

        MenuEventAdapter dialogAdapter = new MenuEventAdapter(getActivity());

        dialogAdapter.setDataList(dialogItems);

        listView.setAdapter(dialogAdapter);

        builder.setView(layout);

        // Kept in a field so the row click handler can close the dialog.
        dialog = builder.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int itemId = ((MenuEventAdapter.MenuIdentification) view.getTag()).id;

            switch (itemId) {
              case 0:
                Intent intent = new Intent(mainActivity, SendMessageActivity.class);

                intent.putExtra("TARGET", Constants.MESSAGE_EVENT);

                // Started from the activity, so both request codes come back to the activity's
                // result handler, not to this fragment.
                mainActivity.startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);

                break;
              case 1:
                // Page 1 first sends the user to pick a lecture, under the FOR_SELECTION_LECTURE
                // request code.
                intent = new Intent(mainActivity, LectureSelectorActivity.class);

                mainActivity.startActivityForResult(intent, Constants.FOR_SELECTION_LECTURE);
                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);

                break;
            }

            // Closes the dialog after any row click, including ids neither case handles.
            dialog.dismiss();
          }
        });

        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Creating an instance is enough to start loading, because the constructor sends the first
   * request.
   */
  class LoadNews extends Delegate {
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private NewsAdapter adapter;
    private DefAPI api;

    /**
     * offset is the item position sent to the server; counter counts pages parsed so far.
     */
    private int offset = 0, counter = 0;

    public LoadNews(NewsAdapter filler, final String target, ListView flowList, final com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout) {
      adapter = filler;

      this.mPullToRefreshLayout = mPullToRefreshLayout;

      // Hides any earlier empty or offline view before the new load.
      mainActivity.unavailableContentHandler.dismiss();

      api = new DefAPI(this);
      mainActivity.currentEvent.news(
        target,
        GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
        offset,
        api
      );

      flowList.setOnScrollListener(new EndlessScrollListener() {
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
          // More pages are requested only once the list holds more than 10 items. Each request
          // sends the offset set by the latest reply.
          if (totalItemsCount > 10) {
            mPullToRefreshLayout.setRefreshing(true);

            mainActivity.currentEvent.news(
              target,
              GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
              offset,
              api
            );
          }
        }
      });
    }

    @Override
    public void requestResults(boolean isOnline, Response<String> r, JSONObject response, String value) {
      if (isOnline) {
        switch (r.code()) {
          case 200:
            List<NewsAdapter.Data> newDataSet = new ArrayList<>();

            try {
              JSONArray dataArray = response.getJSONArray("data");

              int j = dataArray.length();

              for (int i = 0; i < j; i++) {
                NewsAdapter.Data data = new NewsAdapter.Data();

                data.categoryType = "news";
                data.senderID = dataArray.getJSONObject(i).optString("senderID", "");
                data.receiverID = dataArray.getJSONObject(i).optString("receiverID", "");
                data.message = dataArray.getJSONObject(i).optString("message", "");
                data.senderName = dataArray.getJSONObject(i).optString("senderName", "");
                // Each item needs a "date" string holding a whole number; getString throws
                // JSONException when the key is missing, and the catch below handles that.
                data.timestamp = Long.parseLong(dataArray.getJSONObject(i).getString("date"));

                newDataSet.add(data);
              }

              // The first page replaces the data, and an empty first page shows the no-content
              // view. Later pages are appended.
              if (offset == 0) {
                adapter.setDataSet(newDataSet);

                if (newDataSet.size() == 0) {
                  mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
                }
              } else {
                for (NewsAdapter.Data data : newDataSet) {
                  adapter.addToDataSet(data);
                }

                adapter.notifyDataSetChanged();
              }

              // With 20 items on the first page the offset becomes 0*20+20 = 20. A second page of
              // 20 gives 1*20+20 = 40, and a third of 5 gives 2*20+5 = 45. This matches the items
              // loaded as long as each earlier page held 20.
              offset = (counter++ * 20) + j;
            } catch (JSONException e) {
              // A parse error shows the offline view, stops the spinner and leaves offset
              // unchanged, so the next scroll asks for the same position.
              e.printStackTrace();
              mainActivity.unavailableContentHandler.show(
                UnavailableContent.Type.NO_NETWORK
              );
              mPullToRefreshLayout.setRefreshing(false);
              return;
            }

            adapter.notifyDataSetChanged();

            break;
          // Every non-200 status, 401 included, shows the offline view.
          default:
            if (r.code() == 401) {
              mainActivity.unavailableContentHandler.show(
                UnavailableContent.Type.NO_NETWORK
              );
            } else {
              mainActivity.unavailableContentHandler.show(
                UnavailableContent.Type.NO_NETWORK
              );
            }

            break;
        }
      } else {
        mainActivity.unavailableContentHandler.show(
          UnavailableContent.Type.NO_NETWORK
        );
      }

      mPullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Left empty: this loader makes no image requests.
     */
    @Override
    public void bitmapDelegate(Bitmap bm, int requestCode, int position) {
    }

    @Override
    public DefAPI getAPI() {
      return null;
    }

    /**
     * Supplies the host activity as the context.
     */
    @Override
    public Context getContext() {
      return mainActivity;
    }
  }
}
