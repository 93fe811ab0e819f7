/*
 * Shows one feed post with its comment thread beneath it, and lets the signed-in user add, remove
 * or report comments. onCreate loads the post from the local database by ID, and initViews fills a
 * post layout that createAdapter installs as the list's first row. Loading and sending go out as
 * EventBus events to FeedService, and the results come back through the @Subscribe methods on the
 * main thread; the activity only listens between onResume and onPause. Paging is tracked by offset
 * and counter: refresh resets them, feedCommentsLoaded advances them, and CommentEndlessScroll
 * reads them back through getOffset to decide when to ask for the next page of 20.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.adapter.FeedCommentAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TimeHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.FeedService;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedCommentActivity extends ToolbarActivity implements RecyclerRefreshLayout.OnRefreshListener {

    /**
     * Post whose comments are shown, read from the database in onCreate; its ID is also what
     * onSaveInstanceState stores.
     */
    private Feed feed;
    /**
     * Built once in createAdapter with the post view as its first row; the load, create and remove
     * handlers all update this one adapter.
     */
    private FeedCommentAdapter adapter;

    /**
     * Created fresh by each doSendComment call and dismissed by feedCommentCreated.
     */
    private ProgressDialog progressDialog;

    private RecyclerRefreshLayout pullToRefreshLayout;
    private RecyclerView listComments;
    private ScrollView scrollView;
    private EditText messageText;
    private TextView sendMessage;

    private Person user;

    /**
     * Paging position sent with each load request; 0 means the next response replaces the list
     * instead of being appended.
     */
    private int offset = 0;
    /**
     * Count of pages received since the last reset, used by feedCommentsLoaded to compute the next
     * offset.
     */
    private int counter;

    /**
     * Kept so instantiateEndlessScroll can detach the previous listener before adding a new one.
     */
    private CommentEndlessScroll scrollListener;

    private GlobalContents globalContents;
    private Tool tool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_feed_comments);

        // An intent without a "feedID" extra yields -1, which the checks below treat as "no post".
        int feedID = getIntent().getIntExtra("feedID", -1);

        // When there is saved state, the ID stored by onSaveInstanceState is used instead of the
        // intent's, and a missing saved ID also closes the screen.
        if (feedID == -1 && savedInstanceState == null) {
            finish();
            return;
        } else if (savedInstanceState != null) {
            feedID = savedInstanceState.getInt("feedID", -1);
            if (feedID == -1) {
                finish();
                return;
            }
        }

        try {
            // Takes the first row whose feedId column matches; the activity finishes on a database
            // error or when no row is found, so every later method can rely on feed being
            // non-null.
            this.feed = ContentHelper.getDbHelper(this).getFeedDao().queryBuilder().where().eq("feedId", feedID).queryForFirst();
        } catch (SQLException e) {
            finish();
            return;
        }

        if (this.feed == null) {
            finish();
            return;
        }

        globalContents = GlobalContents.getGlobalContents(this);
        tool = GlobalContents.getTool(this);

        // May be null; requestFeedLoad then sends nothing, and the screen-view tracking below is
        // skipped.
        user = globalContents.getAuthenticatedUser();

        pullToRefreshLayout = (RecyclerRefreshLayout)findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        listComments = (RecyclerView)findViewById(R.id.listComments);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        messageText = (EditText)findViewById(R.id.messageText);
        sendMessage = (TextView)findViewById(R.id.sendMessage);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listComments.setLayoutManager(mLayoutManager);
        listComments.setItemAnimator(new DefaultItemAnimator());

        pullToRefreshLayout.setOnRefreshListener(this);

        //Activity Defaults
        getSupportActionBar().setTitle(R.string.LectureComments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //tracking
        if (user != null && globalContents.getCurrentEvent() != null) {
            tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "screen/feed/comment", user.getPersonID(), Calendar.getInstance().getTimeInMillis()));
        }

        // initViews needs feed, globalContents and listComments to be set first, and it ends by
        // creating and attaching the adapter.
        initViews();

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSendComment();
            }
        });
    }

    /**
     * Inflates the same post layout with no parent and fills it by hand from feed, then hands it
     * to createAdapter as the list header. The options button, approval notice, share button and
     * action area are always hidden here.
     */
    private void initViews() {
        View v = LayoutInflater.from(this).inflate(R.layout.adapter_feed, null, false);

        ImageView image = (ImageView) v.findViewById(R.id.image);
        TextView name = (TextView) v.findViewById(R.id.name);
        TextView headline = (TextView) v.findViewById(R.id.headline);

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView text = (TextView) v.findViewById(R.id.text);
        TextView date = (TextView) v.findViewById(R.id.date);

        ImageView picture = (ImageView) v.findViewById(R.id.picture);
        View videoPlaceholder = v.findViewById(R.id.videoPlaceholder);
        TextView videoFrame = (TextView) v.findViewById(R.id.videoFrame);

        View externalLayout = v.findViewById(R.id.externalLayout);
        ImageView externalPicture = (ImageView) v.findViewById(R.id.externalPicture);
        TextView externalTitle = (TextView) v.findViewById(R.id.externalTitle);
        TextView externalUrl = (TextView) v.findViewById(R.id.externalUrl);

        View layoutAction = v.findViewById(R.id.layoutAction);
        Button buttonAction = (Button) v.findViewById(R.id.buttonAction);

        View layoutPersonalInformation = v.findViewById(R.id.layoutPersonalInformation);
        View layoutContent = v.findViewById(R.id.layoutContent);
        View layoutViaSocialMedia = v.findViewById(R.id.layoutViaSocialMedia);

        TextView waitingForApproval = (TextView) v.findViewById(R.id.waitingForApproval);

        View controlsLayout = v.findViewById(R.id.controlsLayout);
        View buttonFeedOptions = v.findViewById(R.id.buttonFeedOptions);

        ImageView feedSocialMediaLogo = (ImageView) v.findViewById(R.id.feedSocialMediaLogo);
        TextView feedSocialMediaText = (TextView) v.findViewById(R.id.feedSocialMediaName);

        TextView txtLikeCount = (TextView) v.findViewById(R.id.txtLikeCount);
        TextView txtCommentCount = (TextView) v.findViewById(R.id.txtCommentCount);
        TextView txtShareCount = (TextView) v.findViewById(R.id.txtShareCount);

        TextView like = (TextView) v.findViewById(R.id.like);
        TextView comment = (TextView) v.findViewById(R.id.comment);
        TextView share = (TextView) v.findViewById(R.id.share);

        //Layout People Like
        View layoutPeopleLike = v.findViewById(R.id.likesLayout);

        TextView txtLikesText = (TextView) v.findViewById(R.id.txtLikesText);

        buttonFeedOptions.setVisibility(View.GONE);
        layoutPersonalInformation.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);

        // Only the "feed" type hides the "via social media" strip; every other type value shows
        // it.
        if (feed.getType().equals("feed")) {
            layoutViaSocialMedia.setVisibility(View.GONE);
        } else {
            layoutViaSocialMedia.setVisibility(View.VISIBLE);
        }

        // Both image and photo are loaded into the same avatar view when present, and the photo
        // request is issued second.
        if (!feed.getImage().equals("")) {
            globalContents.getImageLoader(feed.getImage(),image, feed.getName());
        }

        if (!feed.getPhoto().equals("")) {
            globalContents.getImageLoader(feed.getPhoto(),image, feed.getName());
        }

        headline.setVisibility(View.GONE);

        // Chooses name, logo and caption by the feed's type; "tw" and "fb" prefix the username
        // with "@", while "is" and "ch" use the extra username, and any other type leaves the name
        // and social strip unset.
        if (feed.getType().equals("feed")) {
            name.setText(feed.getName());
            headline.setVisibility(View.GONE);
        } else if (feed.getType().equals("tw")) {
            name.setText("@" + feed.getUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.twitter_logo);
            feedSocialMediaText.setText(R.string.on_twitter);
            feedSocialMediaText.setTextColor(getResources().getColor(R.color.md_material_blue_600));
        } else if (feed.getType().equals("fb")) {
            name.setText("@" + feed.getUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.facebook_logo);
            feedSocialMediaText.setText(R.string.on_facebook);
            feedSocialMediaText.setTextColor(getResources().getColor(R.color.com_facebook_blue));
        } else if (feed.getType().equals("is")) {
            name.setText(feed.getExtraUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.ic_insta);
            feedSocialMediaText.setText(R.string.on_instagram);
            feedSocialMediaText.setTextColor(getResources().getColor(R.color.com_facebook_blue));
        } else if (feed.getType().equals("ch")) {//Use Feed_Extra columns for Chatter
            name.setText(feed.getExtraUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.salesforce_chatter);
            feedSocialMediaText.setText(feed.getExtraName());
            feedSocialMediaText.setTextColor(getResources().getColor(R.color.com_facebook_blue));
        }

        // Returns true only on ACTION_UP, so the lift of a tap opens the poster's profile while
        // down and move events are left unhandled.
        name.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(FeedCommentActivity.this, PersonActivity.class);
                    intent.putExtra("personID", feed.getPersonID());
                    startActivity(intent);
                    GlobalContents.slideTransitionBegin(FeedCommentActivity.this);
                    return true;
                }
                return false;
            }
        });

        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(FeedCommentActivity.this, FullScreenSinglePhotoActivity.class);

                    // The image URL is preferred over the photo URL; with neither, the touch is
                    // not consumed and nothing opens.
                    if (!feed.getImage().equals("")) {
                        intent.putExtra("photoUrl", feed.getImage());
                    } else if (!feed.getPhoto().equals("")) {
                        intent.putExtra("photoUrl", feed.getPhoto());
                    } else {
                        return false;
                    }

                    intent.putExtra("display", true);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty video string means the picture is a still image; otherwise the tap
                // opens the video player with the video URI.
                if (feed.getVideo().equals("")) {
                    Intent images = new Intent(FeedCommentActivity.this, FullScreenSinglePhotoActivity.class);
                    images.putExtra("photoUrl", feed.getPicture());
                    startActivity(images);
                } else {
                    Intent intent = new Intent(FeedCommentActivity.this, FullScreenVideoActivity.class);
                    intent.putExtra("uri", feed.getVideo());
                    startActivity(intent);
                }
            }
        });

        waitingForApproval.setVisibility(View.GONE);

        if (feed.getTitle().equals("")) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(feed.getTitle());
        }

        Calendar dateFeed = new GregorianCalendar();
        // The stored date is parsed as Unix seconds and multiplied by 1000 for milliseconds, e.g.
        // "1500000000" becomes 1500000000000 ms; a non-numeric string makes Long.parseLong throw.
        dateFeed.setTime(new Timestamp(Long.parseLong(feed.getDate()) * 1000));
        dateFeed.setTimeZone(TimeZone.getDefault());
        // Seconds are zeroed before the relative time text is built from the date.
        dateFeed.set(Calendar.SECOND, 0);

        date.setText(TimeHelper.fromNow(dateFeed.getTime(), this));

        text.setVisibility(View.VISIBLE);
        text.setText(feed.getText());

        // With no picture, the video frame and placeholder are both shown when a video exists and
        // both hidden otherwise.
        if (feed.getPicture().equals("")) {
            picture.setVisibility(View.GONE);

            if (!feed.getVideo().equals("")) {
                videoFrame.setVisibility(View.VISIBLE);
                videoPlaceholder.setVisibility(View.VISIBLE);
            } else {
                videoFrame.setVisibility(View.GONE);
                videoPlaceholder.setVisibility(View.GONE);
            }
        } else {

            // Only the "feed" type shows the picture view itself, with the cover drawable set
            // until the loader fills it; "is" loads the picture and the extra image, and the other
            // types load the photo into the avatar.
            if (feed.getType().equals("feed")) {
                picture.setVisibility(View.VISIBLE);
                videoPlaceholder.setVisibility(View.GONE);

                picture.setImageResource(R.drawable.event_cover);
                globalContents.getImageLoader(feed.getPicture(), picture);

                if (!feed.getVideo().equals("")) {
                    videoFrame.setVisibility(View.VISIBLE);
                } else {
                    videoFrame.setVisibility(View.GONE);
                }
            } else if (feed.getType().equals("is")) {
                globalContents.getImageLoader(feed.getPicture(),picture);
                globalContents.getImageLoader(feed.getExtraImage(),image);
            } else {
                globalContents.getImageLoader(feed.getPhoto(),image);
            }
        }

        // The link preview box appears only when an external URL is present.
        if (feed.getExternalUrl().equals("")) {
            externalLayout.setVisibility(View.GONE);
        } else {
            externalLayout.setVisibility(View.VISIBLE);

            externalTitle.setText(feed.getExternalTitle());
            externalUrl.setText(feed.getExternalUrl());

            globalContents.getImageLoader(feed.getExternalPicture(), externalPicture);
        }

        controlsLayout.setVisibility(View.VISIBLE);
        share.setVisibility(View.GONE);

        // An event ID of 0 hides the like and comment controls and all counts; otherwise the like
        // icon reflects isLiked and the counts come from the feed.
        if (feed.getEventID() == 0) {
            like.setVisibility(View.GONE);
            comment.setVisibility(View.GONE);
            txtLikeCount.setVisibility(View.GONE);
            txtCommentCount.setVisibility(View.GONE);
            txtShareCount.setVisibility(View.GONE);
        } else {
            like.setVisibility(View.VISIBLE);
            comment.setVisibility(View.VISIBLE);
            txtLikeCount.setVisibility(View.VISIBLE);
            txtCommentCount.setVisibility(View.VISIBLE);
            txtShareCount.setVisibility(View.GONE);

            if (feed.isLiked()) {
                like.setText(R.string.md_favorite);
            } else {
                like.setText(R.string.md_favorite_outline);
            }

            txtLikeCount.setText(String.valueOf(feed.getLikes()));
            txtCommentCount.setText(String.valueOf(feed.getComments()));
        }

        layoutAction.setVisibility(View.GONE);

        buttonAction.setVisibility(View.GONE);
        buttonAction.setVisibility(View.GONE);

        // Hides or fills the "people like" row using the same rules as other callers of this
        // static helper.
        formatLikedText(this, layoutPeopleLike, txtLikesText, feed);

        // Must run after the post view is complete, because the adapter takes this view as its
        // fixed first row.
        createAdapter(v);
    }

    /**
     * Shows a "people like" summary when all arguments are non-null and the post has at least one
     * like, and hides the row otherwise. Any exception while building the text also hides the row.
     * Tapping the text opens the list of likers for this post.
     */
    public static void formatLikedText(final Context context, View layoutPeopleLike, TextView txtLikesText, final Feed feed) {
        if (feed != null && context != null && layoutPeopleLike != null && txtLikesText != null && feed.getLikes() > 0) {
            try {
                layoutPeopleLike.setVisibility(View.VISIBLE);

                // The plural form is picked from the total like count, with the font tags passed
                // in as format arguments.
                Spanned summaryLiked = Html.fromHtml(context.getResources().getQuantityString(R.plurals.text_people_like, feed.getLikes(), "<font color=\"#9b9b9b\">", "</font>"));

                // Above two likes the expansion plural is counted from the remaining likers; with
                // 5 likes it is called with 5 - 2 = 3, which also fills the bold number.
                if (feed.getLikes() > 2) {
                    summaryLiked = Html.fromHtml(context.getResources()
                            .getQuantityString(R.plurals.text_people_like_expansion, feed.getLikes() - 2,
                                    "<font color=\"#9b9b9b\">",
                                    "<strong>",
                                    feed.getLikes() - 2,
                                    "</strong>",
                                    "</font>")
                    );
                }

                // The names from formatPeopleLikes are bolded and placed before the summary text.
                txtLikesText.setText(TextUtils.concat(Html.fromHtml("<strong>" + feed.formatPeopleLikes(context) + "</strong> "), summaryLiked));
                txtLikesText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Intent intent = new Intent(context, FeedLikesActivity.class);
                            intent.putExtra("feedID", feed.getFeedID());
                            context.startActivity(intent);
                            return true;
                        }

                        return false;
                    }
                });
            } catch (Exception ex) {
                layoutPeopleLike.setVisibility(View.GONE);
            }
        } else {
            if (layoutPeopleLike != null) {
                layoutPeopleLike.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rejects text under 3 characters with an inline error; for longer text it shows a modal wait
     * dialog and posts a create request. The text field is cleared only after the server returns
     * the new comment in feedCommentCreated.
     */
    private void doSendComment() {
        if (messageText.getText().toString().length() < 3) {
            messageText.setError(getString(R.string.errTextTooShort));
            return;
        }

        //Show please wait
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The text is read again when the event is built, so the message sent is whatever the
        // field holds at this moment.
        EventBus.getDefault().post(new FeedService.CreateFeedCommentEvent(user, feed, messageText.getText().toString()));
        if (globalContents.getCurrentEvent() != null) {
            // Tracks the post's feed ID rather than the user's ID, and only when a current event
            // exists.
            tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/feed/comment", feed.getFeedID(), Calendar.getInstance().getTimeInMillis()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the ID that onCreate reads first when the activity is recreated.
        outState.putInt("feedID", feed.getFeedID());
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Register EventBus
        EventBusHelper.register(EventBus.getDefault(), this);

        globalContents = GlobalContents.getGlobalContents(this);
        // The signed-in user is read again on each resume, so it can differ from the one found in
        // onCreate.
        user = globalContents.getAuthenticatedUser();

        if (listComments == null) {
            listComments = (RecyclerView)findViewById(R.id.listComments);
        }

        // A new scroll listener and a full reload on each resume restart paging from offset 0.
        instantiateEndlessScroll();
        refresh(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Unregister EventBus
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Feed comment created
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentCreated(FeedService.FeedCommentCreatedEvent event) {
        // Closes the dialog opened by doSendComment whether or not the request succeeded.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A null body is shown as a network error, and the comment text is then kept for another
        // try.
        if (event.response.body() != null) {
            if (adapter == null) {
                refresh(false);
            } else {
                // Appends the returned comment locally instead of reloading, scrolls to the end,
                // clears the input and bumps the post's stored comment count.
                adapter.addToDataList(new FeedCommentAdapter.Data(event.response.body()));
                listComments.smoothScrollToPosition(adapter.getItemCount());
                messageText.setText("");

                feed.addComment();
                feed.saveToBD(this);
            }
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /*
     * Feed comments loaded
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentsLoaded(FeedService.FeedCommentsLoadedEvent event) {
        // Stops the spinner started by refresh or by the scroll listener, for both success and
        // failure.
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }

        if (event.response.body() != null) {
            // Offset 0 means this response answers a full refresh, so it replaces the list; any
            // other offset appends a page.
            if (offset == 0) {
                adapter.setDataList(FeedCommentAdapter.Data.makeList(event.response.body()));
            } else {
                adapter.addToDataList(FeedCommentAdapter.Data.makeList(event.response.body()));
            }

            // With a page size of 20, the first page of 20 gives offset 20 + 0*20 = 20 and counter
            // 1; a second page of 7 gives 7 + 1*20 = 27 and counter 2.
            offset = event.response.body().size() + (counter * 20);
            counter++;

        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * Wires the adapter's row callbacks to this activity and attaches the adapter to the list. It
     * is called once from initViews.
     */
    public void createAdapter(View v) {
        adapter = new FeedCommentAdapter(this);
        adapter.setFirstView(new FeedCommentAdapter.Data(v));

        /**
        * Callback Interface
        */
        adapter.setAdapterClickListener(new FeedCommentAdapter.OnClickListener() {
            @Override
            public void onOptionsClick(final FeedComment feedComment, final View v) {
                PopupMenu popup = new PopupMenu(FeedCommentActivity.this, v);
                popup.getMenuInflater().inflate(R.menu.menu_post_comment, popup.getMenu());

                // The first menu item is hidden unless the user wrote this comment or is an admin.
                if (feedComment.getPersonID() != user.getPersonID() && !user.isAdmin()) {
                    popup.getMenu().getItem(0).setVisible(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Both actions only post a request; the result comes back through
                        // onFeedCommentRemovedEvent or onFeedCommentReportedEvent.
                        switch (item.getItemId()) {
                            case R.id.action_remove:
                                EventBus.getDefault().post(new FeedService.RemoveFeedCommentEvent(user, feedComment));
                                break;
                            case R.id.action_report:
                                EventBus.getDefault().post(new FeedService.ReportFeedCommentEvent(user, feedComment));
                                break;
                        }
                        return true;
                    }
                });

                popup.show();
            }

            @Override
            public void onPersonClick(FeedComment feedComment) {
                Intent intent = new Intent(FeedCommentActivity.this, PersonActivity.class);
                intent.putExtra("personID", feedComment.getPersonID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(FeedCommentActivity.this);
            }

            @Override
            public void onPersonPictureClick(FeedComment feedComment) {
                Intent intent = new Intent(FeedCommentActivity.this, FullScreenSinglePhotoActivity.class);

                // A comment with an empty image string opens nothing.
                if (!feedComment.getImage().equals("")) {
                    intent.putExtra("photoUrl", feedComment.getImage());
                    intent.putExtra("display", true);
                    startActivity(intent);
                }
            }
        });

        listComments.setAdapter(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentsError(FeedService.FeedCommentsErrorEvent event) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicFeedNetworkError(FeedService.BasicFeedNetworkError event) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedCommentReportedEvent(FeedService.FeedCommentReportedEvent event) {
        // Success requires both a body and HTTP 200; anything else is reported as a network error.
        if (event.response.body() == null || event.response.code() != 200) {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.alert_msg_report);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedCommentRemovedEvent(FeedService.FeedCommentRemovedEvent event) {
        // Uses the same success test as reporting; only on success is the comment taken out of the
        // local list.
        if (event.response.body() == null || event.response.code() != 200) {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.alert_msg_remove);

            if (listComments != null && adapter != null) {
                List<FeedCommentAdapter.Data> listData = adapter.getDataList();

                // Entries are matched by comment ID against the removed comment, and rows with no
                // comment are skipped.
                for (int i = 0; i < listData.size(); i++) {
                    FeedCommentAdapter.Data data = listData.get(i);

                    if (data != null && data.feedComment != null && event.removedFeed != null && data.feedComment.getFeedCommentID() == event.removedFeed.getFeedCommentID()) {
                        adapter.removeFromDataList(data);
                    }
                }
            }
        }
    }

    /**
     * Endless scroll
     */
    private void instantiateEndlessScroll() {
        // Any previous listener is detached first, so repeated resumes and pull-to-refresh calls
        // leave exactly one listener from this method attached.
        LinearLayoutManager layoutManager = (LinearLayoutManager) listComments.getLayoutManager();
        if (scrollListener != null) {
            listComments.removeOnScrollListener(scrollListener);
        }
        scrollListener = new CommentEndlessScroll(layoutManager, this);
        listComments.addOnScrollListener(scrollListener);
    }

    /**
     * RecyclerRefreshLayout's Listener
     */
    @Override
    public void onRefresh() {
        // A pull-to-refresh resets the scroll listener and reloads from the start, the same as
        // onResume.
        instantiateEndlessScroll();
        refresh(true);
    }

    /**
     * A full refresh resets paging to 0 and shows the spinner before requesting; otherwise the
     * request uses the current offset, appending unless the offset is still 0.
     */
    public void refresh(boolean fullRefresh) {
        if (fullRefresh) {

            flushLoadFeed();
            pullToRefreshLayout.setRefreshing(true);

        }

        requestFeedLoad();
    }

    private void flushLoadFeed() {
        counter = 0;
        offset = 0;
    }

    /**
     * Sends a request for 20 comments starting at offset; with no user or feed it sends nothing,
     * so no response arrives to stop the spinner.
     */
    public void requestFeedLoad() {
        if (user != null && feed != null) {
            EventBus.getDefault().post(new FeedService.LoadFeedCommentsEvent(user, feed, 20, offset));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the slide-out transition after the back navigation.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routes the toolbar up button through onBackPressed so it gets the same
                // transition.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Asks the activity for the next page when the base listener reports the end of the list. A
     * weak reference keeps the listener from holding the activity in memory, and a cleared
     * reference makes it do nothing.
     */
    private static class CommentEndlessScroll extends EndlessRecyclerViewScrollListener {
        WeakReference<FeedCommentActivity> feedFragmentWeakReference;

        public CommentEndlessScroll(LinearLayoutManager layoutManager, FeedCommentActivity feedActivity) {
            super(layoutManager);
            feedFragmentWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            if (feedFragmentWeakReference.get() != null) {
                FeedCommentActivity feedActivity = feedFragmentWeakReference.get();

                // Loads only when the adapter holds more than 80% of the offset; with offset 27
                // the limit is 21, so 22 or more items trigger a load, and at offset 0 any
                // positive count does.
                if (totalItemsCount > calcLoadMore(feedActivity)) {
                    feedActivity.pullToRefreshLayout.setRefreshing(true);
                    feedActivity.requestFeedLoad();
                }
            }
        }

        private int calcLoadMore(FeedCommentActivity feedActivity) {
            // Multiplies by .8 and truncates toward zero, e.g. 20 becomes 16.
            return (int) (feedActivity.getOffset() * .8);
        }
    }

    /**
     * Read by CommentEndlessScroll to compute its load threshold.
     */
    public int getOffset() {
        return offset;
    }

}
