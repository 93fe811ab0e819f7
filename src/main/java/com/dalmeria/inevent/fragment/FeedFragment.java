/*
 * Shows an event's or the company's feed posts in a pull-to-refresh RecyclerView and connects each
 * row's controls (like, share, comments, media, moderation menu) to activities, dialogs and
 * EventBus events. On resume the fragment registers on the default EventBus and, if its adapter is
 * empty, posts LoadFeedFromBD; the background subscriber for that event reads cached Feed rows and
 * either posts them as a FeedListEvent or falls back to a network refresh. Network pages are
 * requested by posting a LoadFeedListEvent with a page size of 20 and an offset, and FeedListEvent
 * replies land in onLoadFeed, which sorts and shows them and posts network results for saving. The
 * endless-scroll listener asks for the next page using the shown item count as the offset. It is
 * guarded by a static lock, cleared on each reply, error or pause, and by reachedEnd, cleared on
 * each offset-0 request.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FeedActivity;
import com.dalmeria.inevent.FeedCommentActivity;
import com.dalmeria.inevent.FeedNewActivity;
import com.dalmeria.inevent.FullScreenGifActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.FullScreenVideoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.dao.Dao;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Receives bus events only while registered through EventBusHelper, between onResume and onPause,
 * so a reply posted while paused is not delivered here.
 */
public class FeedFragment extends InEventFragment implements RecyclerRefreshLayout.OnRefreshListener, InEventTab {
    public static final String TAG = "FeedFrag";
    /**
     * The process-wide default bus; other methods call EventBus.getDefault() directly, which
     * returns this same instance.
     */
    private final EventBus mBus = EventBus.getDefault();
    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private GlobalContents globalContents;
    private View layoutNoContent;
    private Tool tool;
    /**
     * Set in configureFeedFragment on each resume and, if still null, in loadFeedFromBD; it stays
     * null when the DAO lookup throws, and onFeedReportedEvent then skips every post.
     */
    private Dao<Feed, Integer> feedDao;
    private Person user;
    private Event event;
    private ToolbarActivity mainActivity = null;
    /**
     * Set when a page comes back empty, and while true the endless-scroll listener requests
     * nothing; only flushLoadFeed and requestFeedLoad with offset 0 clear it.
     */
    private boolean reachedEnd = false;
    /**
     * Kept so the previous listener can be removed before a new one is added on each resume.
     */
    private Listeners.FeedEndlessScroll feedEndlessScroll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_feed, container, false);

        // The host is cast to ToolbarActivity; its fab, tracking and coordinatorLayout fields are
        // used by handlers throughout the class.
        mainActivity = (ToolbarActivity) getActivity();
        tool = GlobalContents.getTool(mainActivity);

        // MainActivity keeps its own title; any other host with an action bar shows the tool's
        // "feed" tab text, falling back to the feedTitle string.
        if (!(mainActivity instanceof MainActivity) &&
                mainActivity.getSupportActionBar() != null) {
            mainActivity.getSupportActionBar().setTitle(tool.getTabText("feed", getString(R.string.feedTitle)));
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        layoutNoContent = v.findViewById(R.id.layoutNoContent);

        // Inside FeedActivity the list is drawn without the layout's padding.
        if (mainActivity instanceof FeedActivity) {
            recyclerView.setPadding(0, 0, 0, 0);
        }

        // The empty-state placeholder is filled once here; verifyEmptyState and the load handlers
        // only toggle its visibility afterwards.
        ImageView imageNoContent = (ImageView) v.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) v.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) v.findViewById(R.id.textMessage);

        imageNoContent.setImageResource(R.drawable.empty_state_feed);
        textTitle.setText(tool.getTabText("feed", getString(R.string.text_no_content_feed_title)));
        textMessage.setText(R.string.text_no_content_feed_message);

        pullToRefreshLayout = (RecyclerRefreshLayout) v.findViewById(R.id.pullToRefreshLayout);
        // Only styles the refresh indicator; the refresh listener is attached later, in
        // configureFeedFragment, on each resume.
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // FabOnClickListener opens FeedNewActivity with this request code. Whatever the result
        // code, the list is reloaded from offset 0 on return.
        if (requestCode == Constants.FOR_REFRESH) {
            flushLoadFeed();
            requestFeedLoad(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume because click handlers and bus subscribers use this field after
        // this point.
        mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).uncollapseToolbar();
        }
        // Registration must come before posting LoadFeedFromBD, because that event and the
        // FeedListEvent it leads to are handled by methods of this fragment.
        EventBusHelper.register(EventBus.getDefault(), this);
        // Must run before the next two calls, which rely on the layout manager and adapter it
        // attaches.
        configureFeedFragment();
        instantiateEndlessScroll();
        setClickListenersForAdapter();

        // An empty list is first filled from the database cache. A populated list (the adapter
        // field survives pause and resume) is only refreshed quietly when
        // UpdateManager.shouldUpdate, given the "feed" key and 75000L, says so.
        if (adapter == null || adapter.getItemCount() == 0) {
            EventBus.getDefault().post(new LoadFeedFromBD());
        } else {
            if (UpdateManager.shouldUpdate("feed", getActivity(), 75000L)) {
                // Quiet refresh: no spinner, and only the offset-0 request resets reachedEnd.
                refreshFeedOnMainThread(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (mainActivity != null) {
            // Clearing the listener stops the fab from opening the new-post screen while this
            // fragment is paused.
            if (mainActivity.fab != null) {
                mainActivity.fab.setOnClickListener(null);
            }
        }

        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }
        // Releases the shared endless-scroll lock, because after unregistering, the reply that
        // would clear it in onLoadFeed or onRefreshError cannot reach this fragment.
        Listeners.FeedEndlessScroll.lock = false;
    }

    /**
     * Runs on each resume. It re-reads the DAO, current event and authenticated user and records
     * tracking hits. It attaches the layout manager, adapter and fab handler only where missing,
     * so the adapter and its items persist across resumes.
     */
    private void configureFeedFragment() {
        setHasOptionsMenu(true);
        try {
            // On SQLException the field keeps its previous value, which may be null.
            feedDao = ContentHelper.getDbHelper(getActivity()).getFeedDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        globalContents = GlobalContents.getGlobalContents(getActivity());
        // A null event switches loadFeedFromBD and requestFeedLoad to company-wide mode.
        event = globalContents.getCurrentEvent();

        if (event != null) {
            mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "screen/feed", 0, new Date().getTime()));
            mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/feed", 0, new Date().getTime()));
        }

        // May be null; the options menu and like handlers then return early.
        user = globalContents.getAuthenticatedUser();

        pullToRefreshLayout.setOnRefreshListener(this);

        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        }

        if (adapter == null) {
            adapter = new FeedAdapter(mainActivity);
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        // Each resume installs a fresh click listener holding this fragment weakly, and shows the
        // fab with the new-post icon.
        if (mainActivity.fab != null) {
            mainActivity.fab.setOnClickListener(new Listeners.FabOnClickListener(new WeakReference<>(this)));
            mainActivity.fab.setVisibility(View.VISIBLE);
            mainActivity.fab.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.m_ic_action_new_light));
        }

        if (mainActivity != null && mainActivity.tracking != null) {
            if (event != null) {
                mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "screen/event", 0, new Date().getTime()));
            }
        }
    }

    /**
     * Replaces the scroll listener on each resume; without the removal, every resume would stack
     * another listener and fire duplicate page requests.
     */
    private void instantiateEndlessScroll() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (feedEndlessScroll != null) {
            recyclerView.removeOnScrollListener(feedEndlessScroll);
        }
        // Uses the layout manager attached in configureFeedFragment, so the cast above relies on
        // it being a LinearLayoutManager.
        feedEndlessScroll = new Listeners.FeedEndlessScroll(layoutManager, this);
        recyclerView.addOnScrollListener(feedEndlessScroll);
    }

    /**
     * Installs one callback object that maps each row control to an action; the position arguments
     * are adapter positions at tap time.
     */
    private void setClickListenersForAdapter() {
        adapter.setOnClickListener(new FeedAdapter.OnClickListener() {
            @Override
            public void onItemClick(View v, RecyclerView.ViewHolder vh, int position) {
            }

            @Override
            public void onPersonPictureClick(View v, RecyclerView.ViewHolder vh, int position) {
                // Shows the author's picture full screen, using the URL
                // FeedAdapter.handlePersonImage picks for this post.
                Feed data = adapter.getItem(position);

                Intent pictureIntent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                pictureIntent.putExtra("photoUrl", FeedAdapter.handlePersonImage(data));
                pictureIntent.putExtra("display", true);
                mainActivity.startActivity(pictureIntent);
            }

            @Override
            public void onReportClick(View v, RecyclerView.ViewHolder vh, final int position) {
            }

            @Override
            public void onFeedOptionsClick(View view, RecyclerView.ViewHolder vh, final int position) {
                // Without a signed-in user no menu is shown at all.
                if (user == null) {
                    return;
                }
                FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) vh;
                final Feed feed = adapter.getItem(position);

                final PopupMenu popupMenu = new PopupMenu(getActivity(), holder.buttonFeedOptions);

                // Admins get a staff menu, the self variant for their own post; a non-admin author
                // gets menu_post_self and everyone else gets menu_post. For staff, pin or unpin is
                // hidden by the current state and disapprove is hidden for an unapproved post. The
                // findItem results are used directly, so both staff menus must declare all three
                // items.
                if (user != null && user.isAdmin()) {
                    if (user.getPersonID() == feed.getPersonID()) {
                        popupMenu.getMenuInflater().inflate(R.menu.menu_post_staff_self, popupMenu.getMenu());
                    } else {
                        popupMenu.getMenuInflater().inflate(R.menu.menu_post_staff, popupMenu.getMenu());
                    }

                    if (feed.isPinned()) {
                        popupMenu.getMenu().findItem(R.id.action_pin).setVisible(false);
                    } else {
                        popupMenu.getMenu().findItem(R.id.action_unpin).setVisible(false);
                    }

                    if (!feed.isApproved()) {
                        popupMenu.getMenu().findItem(R.id.action_disapprove).setVisible(false);
                    }
                } else if (user != null && user.getPersonID() == feed.getPersonID()) {
                    popupMenu.getMenuInflater().inflate(R.menu.menu_post_self, popupMenu.getMenu());
                } else {
                    popupMenu.getMenuInflater().inflate(R.menu.menu_post, popupMenu.getMenu());
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // An item missing from the inflated menu can never be chosen, so each case
                        // runs only for roles whose menu declares it; pin and unpin share one
                        // toggle that reads the current state.
                        switch (menuItem.getItemId()) {
                            case R.id.action_pin:
                                feedActionTogglePin(position);
                                break;
                            case R.id.action_edit:
                                feedActionEdit(feed);
                                break;
                            case R.id.action_remove:
                                feedActionRemove(feed, position);
                                break;
                            case R.id.action_unpin:
                                feedActionTogglePin(position);
                                break;
                            case R.id.action_disapprove:
                                feedActionDisapprove(position);
                                break;
                            case R.id.action_report:
                                feedActionReport(position);
                                break;
                        }
                        return true;
                    }
                });

                popupMenu.show();
            }

            @Override
            public void onPictureClick(View v, RecyclerView.ViewHolder vh, final int position) {
                String mediaType;
                Feed data = adapter.getItem(position);

                Log.d("onPictureClick", "Clicked!");

                // The URL handed to the viewer comes from getUrl for PHOTO posts and from
                // getPicture for every other type.
                switch (FeedAdapter.ViewType.parseType(data.getType())) {
                    case PHOTO:
                        mediaType = data.getUrl();
                        break;
                    case FEED:
                        mediaType = data.getPicture();
                        break;
                    default:
                        mediaType = data.getPicture();
                }
                // With an empty video and a picture not ending in gif, the photo viewer opens. A
                // picture ending in gif opens the gif viewer; anything else opens the video viewer
                // with the video URL. For example, a FEED post with video "" and picture "a.gif"
                // goes to FullScreenGifActivity with getPicture.
                if (data.getVideo().equals("") && !data.getPicture().endsWith("gif")) {
                    Intent pictureIntent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    pictureIntent.putExtra("photoUrl", mediaType);
                    mainActivity.startActivity(pictureIntent);
                } else {
                    if (data.getPicture().endsWith("gif")) {
                        Intent intent = new Intent(mainActivity, FullScreenGifActivity.class);
                        intent.putExtra("uri", mediaType);
                        mainActivity.startActivity(intent);
                    } else {
                        Intent videoIntent = new Intent(mainActivity, FullScreenVideoActivity.class);
                        videoIntent.putExtra("uri", data.getPicture().endsWith("gif") ? data.getPicture() : data.getVideo());
                        mainActivity.startActivity(videoIntent);
                    }
                }
            }

            @Override
            public void onExternalLayoutClick(View v, RecyclerView.ViewHolder vh, int i) {
                Feed data = adapter.getItem(i);

                // Opens the post's external URL in whichever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getExternalUrl()));
                mainActivity.startActivity(intent);
            }

            @Override
            public void onButtonActionClick(View v, RecyclerView.ViewHolder vh, int position) {
                FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) vh;
                final Feed data = adapter.getItem(position);
                // The action button downloads for "material" posts and approves for every other
                // type.
                if (data.getType().equals("material")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(data.getUrl()));
                    mainActivity.startActivity(intent);

                    // Tracking download
                    if (event != null) {
                        mainActivity.tracking.track(new Tracking.Data(
                                event.getEventID(),
                                "action/material/download",
                                data.getMaterialID(),
                                new Date().getTime()
                        ));
                    }
                } else {
                    // Approve feed.
                    EventBus.getDefault().post(new FeedService.FeedEditEvent(
                            user, data, "approved", Integer.valueOf(1)
                    ));
                    // The approval controls are hidden at once, before any reply arrives. A
                    // BasicFeedNetworkError or a null-bodied FeedEditedEvent later leads to a loud
                    // refresh through basicNetworkError.
                    if (holder.waitingForApproval != null) {
                        holder.waitingForApproval.setVisibility(View.GONE);
                    }
                    if (holder.layoutAction != null) {
                        holder.layoutAction.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onLikeClick(View v, RecyclerView.ViewHolder vh, int position) {
                FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) vh;
                final Feed data = adapter.getItem(position);

                // Posts with eventID 0 cannot be liked or opened for comments here; such rows
                // ignore these taps.
                if (data.getEventID() == 0)
                    return;

                if (user == null)
                    return;

                // The row's holder is passed along with the request; onToggleResponseEvent is what
                // updates a holder's like icon and counts when a ToggleResponseEvent arrives.
                data.toggleLike(data, user.getTokenID(), new DefAPI(null), holder);

                // Tracking like
                if (event != null) {
                    mainActivity.tracking.track(new Tracking.Data(
                            event.getEventID(),
                            "action/feed/like",
                            data.getFeedID(),
                            new Date().getTime()
                    ));
                }
            }

            @Override
            public void onCommentsClick(View v, RecyclerView.ViewHolder vh, int position) {
                final Feed data = adapter.getItem(position);

                if (data.getEventID() == 0)
                    return;

                Intent intent = new Intent(mainActivity, FeedCommentActivity.class);
                intent.putExtra("feedID", data.getFeedID());
                // The intent carries only feedID, and the row is written to the local database
                // before the comment screen starts.
                adapter.getItem(position).saveToBD(getActivity());
                mainActivity.startActivity(intent);
            }

            @Override
            public void onLikedTextClick(View v, RecyclerView.ViewHolder vh, int position) {

            }

            @Override
            public void onShareClick(View v, RecyclerView.ViewHolder vh, int position) {
                FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) vh;
                final Feed data = adapter.getItem(position);

                // A post with a picture shares its text and picture. Otherwise the shared text is
                // a hashtag from the event nickname (or the app name when there is no event),
                // followed by the external URL if set, else the post text. For example, nickname
                // "conf" and text "Hi" give "#conf Hi".
                if (!data.getPicture().equals("")) {
                    EventBus.getDefault().post(new InEvent.ShareIntentEvent(data.getText(), data.getPicture(), getActivity()));
                } else {
                    String postText;

                    String alternativeTag;
                    if(event != null){
                        alternativeTag = "#" + event.getNickname()+ " ";
                    } else {
                        alternativeTag = "#" + mainActivity.getString(R.string.app_name) + " ";
                    }

                    if (!data.getExternalUrl().equals("")) {
                        postText = alternativeTag + data.getExternalUrl();
                    } else {
                        postText = alternativeTag + data.getText();
                    }

                    EventBus.getDefault().post(new InEvent.ShareIntentEvent(postText, null, getActivity()));
                }

                // The share is sent to the server only for a signed-in user, but the shown count
                // is raised by one locally in every case, without waiting for a reply.
                if (user != null) {
                    data.share(user.getTokenID(), new DefAPI(null));
                }
                holder.txtShareCount.setText(String.valueOf(data.getShares() + 1));
                // Tracking share
                if (event != null) {
                    mainActivity.tracking.track(new Tracking.Data(
                        event.getEventID(),
                        "action/feed/share",
                        data.getFeedID(),
                        new Date().getTime()
                    ));
                }
            }

            @Override
            public void onLayoutViaSocialMediaClick(View v, RecyclerView.ViewHolder vh, int position) {
                Feed feed = adapter.getItem(position);
                handleSocialPersonClick(feed);
            }

            @Override
            public void onPersonClick(View v, RecyclerView.ViewHolder vh, int position) {
                Intent personIntent;
                Feed feed = adapter.getItem(position);

                // TWITTER, FACEBOOK and CHATTER authors go to handleSocialPersonClick; any other
                // type opens the in-app person screen for the post's personID with a slide
                // transition.
                switch (FeedAdapter.ViewType.parseType(feed.getType())) {
                    case TWITTER:
                        handleSocialPersonClick(feed);
                        break;
                    case FACEBOOK:
                        handleSocialPersonClick(feed);
                        break;
                    case CHATTER:
                        handleSocialPersonClick(feed);
                        break;
                    default:
                        int personID = adapter.getItem(position).getPersonID();
                        personIntent = new Intent(mainActivity, PersonActivity.class);
                        personIntent.putExtra("personID", personID);
                        mainActivity.startActivity(personIntent);
                        GlobalContents.slideTransitionBegin(mainActivity);
                        break;
                }
            }

            // Opens the author's profile on twitter.com or facebook.com by username; for any other
            // type nothing is started.
            private void handleSocialPersonClick(Feed feed) {
                Intent intent;

                FeedAdapter.ViewType type = FeedAdapter.ViewType.parseType(feed.getType());
                if (type == FeedAdapter.ViewType.TWITTER) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + feed.getUsername()));
                    mainActivity.startActivity(intent);
                } else if (type == FeedAdapter.ViewType.FACEBOOK) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/" + feed.getUsername()));
                    mainActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows a dialog prefilled with the post text. On OK it posts a FeedEditEvent for the "text"
     * field, then updates and saves the local copy at once, before any reply. Returns without a
     * dialog when the fragment is detached.
     */
    public void feedActionEdit(final Feed feed) {
        if (getActivity() == null) {
            return;
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_post, null, false);
        final EditText editPost = (EditText) view.findViewById(R.id.editPost);
        editPost.setText(feed.getText());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_feed_edit)
                .setView(view)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newMessage = editPost.getText().toString();
                                EventBus.getDefault().post(new FeedService.FeedEditEvent(
                                        user, feed, "text", newMessage
                                ));
                                feed.setText(newMessage);
                                feed.saveToBD(getActivity());
                            }
                        }
                )
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The reporting user and the post are read when OK is pressed, so position must still point at
     * the same row by then.
     */
    public void feedActionReport(final int position) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_feed_report)
                .setPositiveButton(R.string.buttonOk,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventBus.getDefault().post(
                                        new FeedService.ReportFeedEvent(globalContents.getAuthenticatedUser(), adapter.getItem(position))
                                );
                            }
                        }
                )
                .setNegativeButton(R.string.buttonCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * After confirmation, shows a progress dialog and deletes through DefAPI; the progress dialog
     * is dismissed on every callback. Only HTTP 200 removes the post from the adapter and the
     * database; no internet or any other code shows a network-error toast and keeps the row.
     */
    public void feedActionRemove(final Feed feed, final int position) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.popup_remove_post_title)
                .setMessage(R.string.popup_remove_post_message)
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getActivity().getString(R.string.progress_please_wait));
                        progressDialog.show();
                        feed.delete(user.getTokenID(), new DefAPI(new Delegate() {
                            @Override
                            public Context getContext() {
                                return null;
                            }

                            @Override
                            public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String url) {
                                progressDialog.dismiss();

                                if (hasInternet) {
                                    if (response.code() == 200) {
                                        adapter.remove(feed);
                                        feed.removeFromBD(getActivity());
                                        // The range change rebinds the rows after the removed one,
                                        // so their positions match the shortened list.
                                        adapter.notifyItemRemoved(position);
                                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());

                                        verifyEmptyState();
                                    } else {
                                        ToastHelper.make(R.string.toastNetworkError, getActivity());
                                    }
                                } else {
                                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                                }
                            }
                        }));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create()
                .show();
    }

    /**
     * The pin state is captured when the dialog opens; OK sends "pinned" as 0 for a pinned post
     * and as 1 otherwise.
     */
    public void feedActionTogglePin(final int position) {
        final Feed feed = adapter.getItem(position);
        final boolean pinned = feed.isPinned();
        new AlertDialog.Builder(getActivity())
                .setMessage(!pinned ? R.string.alert_pin_post : R.string.alert_unpin_post)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventBus.getDefault().post(new FeedService.FeedEditEvent(
                                        user, feed, "pinned", Integer.valueOf(pinned ? 0 : 1)
                                ));
                            }
                        }
                )
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * OK sends "approved" = 0 for the row at position, read when the button is pressed.
     */
    public void feedActionDisapprove(final int position) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_disapprove_post)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new FeedService.FeedEditEvent(
                                user, adapter.getItem(position), "approved", Integer.valueOf(0)
                        ));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * A non-null body counts as success: each returned post is dropped from a non-empty adapter
     * with a loud refresh, then saved to the database. This repeats per post, so a body of three
     * posts starts three refreshes. A null body shows the network-error snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedReportedEvent(FeedService.FeedReportedEvent feedReportedEvent) {
        List<Feed> feeds = feedReportedEvent.response.body();
        if (feeds != null) {
            ToastHelper.make(R.string.snackbar_feed_reported, getContext());
            for (Feed feed : feeds) {
                if (feedDao != null) {
                    if (adapter != null) {
                        if (adapter.getItemCount() > 0) {
                            adapter.removeFromDataList(feed);
                            refresh(true);
                        }
                    }
                    try {
                        feedDao.createOrUpdate(feed);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * A null body counts as failure and a 200 as success, and both end in a loud refresh; a
     * non-null body with any other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedEdited(FeedService.FeedEditedEvent event) {
        if (event.response.body() == null) {
            basicNetworkError();
        } else {
            if (event.response.code() == 200) {
                SnackbarHelper.success(recyclerView, R.string.toastSyncronized);
                refresh(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedApproveError(FeedService.BasicFeedNetworkError event) {
        basicNetworkError();
    }

    /**
     * Shows the network-error snackbar, then reloads from offset 0 with the spinner.
     */
    private void basicNetworkError() {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        refresh(true);
    }

    /**
     * Returns early if the holder or its like views are absent. Otherwise it sets the filled or
     * outline favorite string, reformats the liked-by text and shows the like count carried by the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToggleResponseEvent(FeedService.ToggleResponseEvent toggleResponseEvent) {
        if (toggleResponseEvent.holder == null) {
            return;
        }

        if (toggleResponseEvent.holder.like == null) {
            return;
        }

        if (toggleResponseEvent.holder.txtLikeCount == null) {
            return;
        }

        if (toggleResponseEvent.liked) {
            toggleResponseEvent.holder.like.setText(R.string.md_favorite);
        } else {
            toggleResponseEvent.holder.like.setText(R.string.md_favorite_outline);
        }

        FeedCommentActivity.formatLikedText(getActivity(), toggleResponseEvent.holder.likesLayout, toggleResponseEvent.holder.txtLikesText, toggleResponseEvent.feed);
        toggleResponseEvent.holder.txtLikeCount.setText(String.valueOf(toggleResponseEvent.likes));
    }

    /**
     * Runs on an EventBus background thread, so it can query the database here; results reach
     * views only through refreshFeed's bus post or main-looper handoff.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void loadFeedFromBD(LoadFeedFromBD r) {
        List<Feed> feedList = new ArrayList<>();
        try {
            if (feedDao == null) {
                feedDao = ContentHelper.getDbHelper(getActivity()).getFeedDao();
            }

            // With an event, cached posts for that event or for the company are read; without one,
            // only company posts are read. Both queries sort by date, newest first. An
            // SQLException leaves the list empty, which falls through to a network refresh.
            if (event != null) {
                feedList = feedDao.queryBuilder()
                        .orderBy("date", false)
                        .where()
                        .eq("eventID", event.getEventID())
                        .or()
                        .eq("companyID", Constants.COMPANY_ID).query();
            } else {
                feedList = feedDao.queryBuilder()
                        .orderBy("date", false)
                        .where()
                        .eq("companyID", Constants.COMPANY_ID).query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        refreshFeed(feedList);
    }

    /**
     * A non-empty cache is posted as a FeedListEvent marked fromBd and delivered to onLoadFeed on
     * the main thread; an empty or null list triggers a loud network refresh instead.
     */
    private void refreshFeed(List<Feed> feedList) {
        Log.d(TAG, "refreshFeed");
        if (feedList != null && feedList.size() > 0) {
            mBus.post(new FeedService.FeedListEvent(
                    Response.success(feedList)).setFromBd(true)
            );
        } else {
            refreshFeedOnMainThread(true);
        }
    }

    /**
     * Needed because refreshFeed runs off the main thread while refresh touches the refresh
     * layout; from onResume it only defers the refresh to a later main-loop turn.
     */
    private void refreshFeedOnMainThread(final boolean loud) {
        Log.d(TAG, "refreshFeedOnMainThread");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refresh(loud);
            }
        });
    }

    /**
     * A loud refresh clears reachedEnd and shows the spinner; a quiet one only requests offset 0,
     * which also clears reachedEnd.
     */
    private void refresh(boolean loud) {
        if (loud) {
            flushLoadFeed();
            pullToRefreshLayout.setRefreshing(true);
        }

        requestFeedLoad(0);
    }

    /**
     * Asks for 20 posts starting at offset, for the current event or, without one, for
     * Constants.COMPANY_ID. The endless listener passes the shown item count, so with 40 items
     * listed the next request starts at 40. Offset 0 marks a fresh load and resets reachedEnd.
     */
    public void requestFeedLoad(int offset) {
        if (offset == 0)
            reachedEnd = false;

        Log.d(TAG, "requestFeedLoad with offset = " + offset);

        if (event != null) {
            EventBus.getDefault().post(
                    FeedService.LoadFeedListEvent.buildLoadFromEvent(
                            user, event, 20, offset, getActivity()
                    )
            );
        } else {
            EventBus.getDefault().post(
                    FeedService.LoadFeedListEvent.buildLoadFromCompany(
                            user, Constants.COMPANY_ID, 20, offset
                    )
            );
        }
    }

    private void flushLoadFeed() {
        reachedEnd = false;
    }

    /**
     * Empties the whole Feed table through a freshly fetched DAO, leaving the feedDao field
     * untouched; does nothing when detached or when no helper is returned.
     */
    private void clearFeedTable() {
        if (getActivity() == null) return;

        DatabaseHelper databaseHelper = ContentHelper.getDbHelper(getActivity());

        if (databaseHelper != null) {
            Dao<Feed, Integer> feedDao = null;

            try {
                feedDao = databaseHelper.getFeedDao();

                if (feedDao != null) {
                    feedDao.deleteBuilder().delete();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRefresh() {
        flushLoadFeed();
        refresh(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitEvent(InEvent.InEventerNotEnrolled event) {
        ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());
    }

    /**
     * Every reply releases the scroll lock first. A non-empty page is shown and, unless it came
     * from the database, posted for saving; an empty page sets reachedEnd so scrolling stops
     * requesting. A null body becomes a FeedErrorEvent flagged as empty content, which
     * onRefreshError handles without a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadFeed(FeedService.FeedListEvent event) {
        Log.d(TAG, "onLoadFeed");
        Listeners.FeedEndlessScroll.lock = false;
        List<Feed> data = event.response.body();
        if (data != null) {
            if (!data.isEmpty()) {
                // A non-appending network result replaces the whole list, so every cached Feed row is
                // deleted first and the fresh list is saved below. This also deletes rows
                // belonging to other events.
                if (!event.append && !event.fromBd) {
                    Log.d(FeedFragment.class.getName(), "Downloaded " + data.size() + " cleaning database");
                    clearFeedTable();
                }
                // Database results and offset-0 network results replace the adapter's list; only
                // appended network pages are added to it.
                loadFeedListRecyclerView(data, event.append, event.fromBd);
                if (!event.fromBd) {
                    EventBus.getDefault().post(
                            new FeedService.FeedListSaveEvent(event.response, true, getActivity().getApplicationContext()));
                }
            } else {
                Log.d(TAG, "Reached end of feed");
                reachedEnd = true;
            }
        } else {
            mBus.post(new FeedService.FeedErrorEvent(new Throwable()).setEmptyContent(true));
        }

        verifyEmptyState();
        pullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(FeedService.FeedErrorEvent ev) {
        Listeners.FeedEndlessScroll.lock = false;
        if (adapter.getItemCount() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        if (!ev.isEmptyContent()) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }
        pullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Sorts pinned posts first, then newest first, and either appends the posts or replaces the
     * adapter's list. The sort covers only the given list, so an appended page is ordered within
     * itself. Example: a pinned post dated 5 and unpinned posts dated 20 and 10 sort as 5, 20, 10.
     */
    public void loadFeedListRecyclerView(List<Feed> data, boolean append, boolean fromBD) {
        if (data != null) {
            Collections.sort(data, new Comparator<Feed>() {
                @Override
                public int compare(Feed lhs, Feed rhs) {
                    if (lhs.isPinned() && !rhs.isPinned()) {
                        return -1;
                    } else if (!lhs.isPinned() && rhs.isPinned()) {
                        return 1;
                    } else {
                        // Multiplying by -1 reverses the ascending Long comparison, so later dates
                        // come first.
                        return Long.valueOf(lhs.getDate()).compareTo(Long.valueOf(rhs.getDate())) * -1;
                    }
                }
            });
        }

        if (data == null) {
            data = new ArrayList<>();
        }

        if (append && !fromBD) {
            adapter.addToDataList(data);
        } else {
            // On replace, the list is hidden behind the empty layout only when both the new data
            // and the current adapter are empty; the adapter count is read before setDataList
            // swaps the list.
            if (data.size() == 0 && adapter.getItemCount() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            adapter.setDataList(data);
        }

        List<Feed> listToAdd = new ArrayList<>();

        if (event != null) {
            for (int i = 0; i < data.size(); i++) {
                Feed feed = data.get(i);
                if (feed.getEventID() == event.getEventID()) {
                    if (feedNotApprovedAndUserIsStaff(feed)) {
                        listToAdd.add(feed);
                    } else if (feed.isApproved()) {
                        listToAdd.add(feed);
                    }
                }
            }
        }

        verifyEmptyState();
    }

    /**
     * Toggles only the empty layout from the adapter count; the RecyclerView's own visibility
     * stays as the load paths set it.
     */
    private void verifyEmptyState() {
        if (adapter.getItemCount() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
        } else {
            layoutNoContent.setVisibility(View.GONE);
        }
    }

    private boolean feedNotApprovedAndUserIsStaff(Feed data) {
        return (!data.isApproved() && user.isAdmin());
    }

    public boolean isReachedEnd() {
        return reachedEnd;
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.FEED;
    }

    @Override
    public void onTabReSelect() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Marker event posted in onResume to start the background cache read in loadFeedFromBD.
     */
    private static class LoadFeedFromBD {

    }

    private static class Listeners {

        /**
         * Turns a scroll near the list's end into a next-page request at offset totalItemsCount.
         * The fragment is held weakly; if it has been collected, only a log line is written.
         */
        private static class FeedEndlessScroll extends EndlessRecyclerViewScrollListener {
            /**
             * Static, so one flag is shared by every instance. It is set after each request and
             * cleared by onLoadFeed, onRefreshError and onPause, which keeps a single page request
             * in flight.
             */
            public static boolean lock = false;
            WeakReference<FeedFragment> feedFragmentWeakReference;

            public FeedEndlessScroll(LinearLayoutManager layoutManager, FeedFragment fragment) {
                super(layoutManager);
                feedFragmentWeakReference = new WeakReference<>(fragment);
            }

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (feedFragmentWeakReference.get() != null) {
                    FeedFragment feedFragment = feedFragmentWeakReference.get();
                    Log.d(TAG, "isReachedEnd? " + feedFragment.isReachedEnd() + ", is lock? " + lock);
                    // Nothing is requested once an empty page has set reachedEnd, or while an
                    // earlier request is still unanswered.
                    if (!feedFragment.isReachedEnd() && !lock) {
                        feedFragment.pullToRefreshLayout.setRefreshing(true);

                        feedFragment.requestFeedLoad(totalItemsCount);
                        lock = true;
                    }
                } else {
                    Log.d(TAG, "WeakRef is null");
                }
            }
        }

        /**
         * Starts FeedNewActivity through the fragment's startActivityForResult with
         * Constants.FOR_REFRESH, so the fragment's onActivityResult reloads the feed on return,
         * then applies the custom transition. Does nothing when the view's context is not an
         * Activity or the fragment has been collected.
         */
        private static class FabOnClickListener implements View.OnClickListener {
            private WeakReference<FeedFragment> feedFragmentWeakReference;

            private FabOnClickListener(WeakReference<FeedFragment> feedFragmentWeakReference) {
                this.feedFragmentWeakReference = feedFragmentWeakReference;
            }

            @Override
            public void onClick(View v) {
                if (v.getContext() instanceof Activity) {
                    FeedFragment feedFragment = feedFragmentWeakReference.get();
                    if (feedFragment != null) {
                        Activity context = (Activity) v.getContext();
                        Intent intent = new Intent(context, FeedNewActivity.class);
                        feedFragment.startActivityForResult(intent, Constants.FOR_REFRESH);
                        context.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                    }
                }
            }
        }
    }
}
