/*
 * Connects feed requests posted on the event bus to the feed web API. Most subscriber methods take
 * a request event, send one Retrofit call through the Calls interface, and post a result or error
 * event back on the same bus. Creating a post can take two passes. A FeedProcessEvent that still
 * has process set and carries a file is first sent off as a file upload. Its upload result is
 * turned into a ready event with process cleared, and onCreateFeed sends that ready event. Preview
 * results are stored as sticky events, one per result type.
 */
package com.dalmeria.inevent.service;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.ListEvent;
import com.dalmeria.inevent.service.abstractions.NetworkListEvent;
import com.dalmeria.inevent.service.abstractions.SimpleEntityEvent;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Every public method apart from the constructor is a bus subscriber. Callers post request events
 * instead of calling methods, and they read results from the events posted back through getBus().
 */
public class FeedService extends AbstractService {
    /**
     * The constructor registers this Feed on the bus, so its own subscriber methods receive bus
     * events while this service lives. No method in this class reads it afterwards.
     */
    private Feed feed = new Feed();

    public FeedService(EventBus bus, Context context) {
        super(bus, Calls.class, context);

        bus.register(feed);
    }

    /**
     * Runs on a background thread for every FeedProcessEvent, including the ones it posts itself.
     * It acts only while process is still true, which is the first pass of a post.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onProcessFileForFeed(final FeedProcessEvent ev) {

        // Events with process false belong to onCreateFeed. Without this return, a ready event
        // with no file would be copied and reposted without end.
        if(!ev.process) return;

        Log.d("FeedService", "onProcessFileForFeed begin");

        if(ev.file != null) {

            Log.d("FeedService", "onProcessFileForFeed needs upload");

            // The whole event travels as the upload's extra, so onFileForFeedProcessed can
            // recognise the result and finish this post. The upload also reuses this event's token
            // and context.
            getBus().post(new FileService.UploadFileEvent(ev.tokenID, ev.file, ev, ev.context));

        } else {

            // With no file to upload, post a copy with the flag cleared. Clearing it on ev itself
            // would let onCreateFeed, handed ev at the same time on another thread, send it too.
            FeedProcessEvent ready = new FeedProcessEvent(ev.tokenID, ev.title, ev.text, ev.extra, ev.type,
                    ev.actionTitle, ev.actionUrl, null, ev.event, ev.context);
            ready.process = false;
            getBus().post(ready);
        }
    }

    /**
     * Receives every FileUploadedEvent, whatever started the upload, and finishes only those whose
     * extra is a FeedProcessEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFileForFeedProcessed(final FileService.FileUploadedEvent ev) {

        if(!(ev.extra instanceof FeedProcessEvent)) return;

        Log.d("FeedService", "onProcessFileForFeed uploaded!");

        // A missing upload response ends the post with FeedCreateErrorEvent, and nothing is sent
        // to the feed API.
        if(ev.response == null) {

            getBus().post(new FeedCreateErrorEvent());

        } else {

            FeedProcessEvent extra = (FeedProcessEvent) ev.extra;
            // Clearing process and file turns the same event object into a ready one. When it is
            // reposted, onProcessFileForFeed ignores it and onCreateFeed sends it.
            extra.process = false;
            extra.file = null;
            // The uploaded file's URL replaces extra. onCreateFeed then sends it as the picture or
            // the video, according to type.
            extra.extra = ev.response.self.get("url").getAsString();
            // Only videos take a thumbnail from the upload result; for pictures, thumbnail keeps
            // whatever value it had.
            if(extra.type == FeedProcessEvent.TYPE.video)
                extra.thumbnail = ev.response.self.get("thumbnail").getAsString();

            Log.d("FeedService", "onProcessFileForFeed url = " + extra.extra);

            getBus().post(extra);
        }
    }

    /**
     * Reports every FileUploadErrorEvent as a FeedCreateErrorEvent, whatever the upload was for.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFileForFeedError(FileService.FileUploadErrorEvent ev) {

        getBus().post(new FeedCreateErrorEvent());
    }

    /**
     * Second pass of post creation. It acts on any FeedProcessEvent whose process is false, such
     * as the copies and upload results built above.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeed(final FeedProcessEvent ev) {

        if(ev.process) return;

        Log.d("FeedService", "onCreateFeed begin");

        // The post is scoped to ev.event, or to Constants.COMPANY_ID when ev.event is null. The
        // other ID is passed as null, and Retrofit leaves null parameters out. For a video whose
        // extra holds the uploaded URL and whose thumbnail is set, picture gets the thumbnail,
        // video gets the URL and externalUrl is null. For type none, extra goes out as externalUrl
        // and picture gets thumbnail.
        getCalls(FeedService.Calls.class).create(
                ev.tokenID,
                (ev.event != null ? null : Constants.COMPANY_ID),
                (ev.event != null ? ev.event.getEventID() : null),
                ev.title, ev.text,
                (ev.type == FeedProcessEvent.TYPE.picture ? ev.extra
                        : ev.thumbnail),
                (ev.type == FeedProcessEvent.TYPE.video ? ev.extra : null),
                (ev.type == FeedProcessEvent.TYPE.none ? ev.extra : null),
                ev.actionTitle,
                ev.actionUrl
        ).enqueue(new Callback<Feed>() {
            @Override
            public void onResponse(Call<Feed> call, Response<Feed> response) {
                Log.d("FeedService", "onResponse");
                Log.d("FeedService", response.message());
                Log.d("FeedService", response.raw().toString());

                // Retrofit calls onResponse for any HTTP reply, so FeedCreatedEvent is posted for
                // error statuses too. Only a failure to get any reply produces
                // FeedCreateErrorEvent.
                getBus().post(new FeedCreatedEvent(response));
            }

            @Override
            public void onFailure(Call<Feed> call, Throwable t) {
                Log.d("FeedService", "onFailure");
                // String.valueOf turns a null exception message into the text "null" before it is
                // logged.
                Log.d("FeedService", String.valueOf(t.getMessage()));

                getBus().post(new FeedCreateErrorEvent());
            }
        });
    }

    /**
     * Loads one page of posts, either for an event or for a company, and posts the page as a
     * FeedListEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeed(final LoadFeedListEvent loadFeedEvent) {

        // Without a user the request goes out with no token, because Retrofit omits the null
        // tokenID.
        String tokenID = null;
        String matching = "approved+me";

        if(loadFeedEvent.user != null) {
            tokenID = loadFeedEvent.user.getTokenID();
            // Only event loads can widen the selection, because buildLoadFromCompany leaves
            // context null. An admin loading a company feed therefore keeps "approved+me", while
            // an admin loading an event feed with a context gets "all".
            if(loadFeedEvent.context != null && loadFeedEvent.user.isAdmin())
                matching = "all";
        }

        FeedService.Calls calls = getCalls(FeedService.Calls.class);
        // A single raw-typed callback serves both the company query and the event query below.
        Callback callback = new Callback<List<Feed>>() {
            @Override
            public void onResponse(Call<List<Feed>> call, Response<List<Feed>> response) {

                // A 401 and a 403 each post an extra app-wide event, but the FeedListEvent below
                // is still posted for them.
                if(response.code() == 401)
                    getBus().post(new InEvent.UnauthorizedEvent());

                if (response.code() == 403)
                    getBus().post(new InEvent.InEventerNotEnrolled());

                // append is true for any page after the first: offset 0 gives false, and offset 20
                // gives true.
                getBus().post(new FeedListEvent(response).setAppend(
                        loadFeedEvent.offset > 0
                ));
            }

            @Override
            public void onFailure(Call<List<Feed>> call, Throwable t) {

                getBus().post(new FeedErrorEvent(t));
            }
        };

        // Requests built by buildLoadFromEvent query by event ID, and those built by
        // buildLoadFromCompany query by company ID. Both use the same feed.find action and the
        // same paging.
        if (loadFeedEvent.event == null)
            calls.findFromCompany(
                    tokenID,
                    loadFeedEvent.companyId,
                    matching,
                    loadFeedEvent.limit,
                    loadFeedEvent.offset
            ).enqueue(callback);
        else
            calls.findFromEvent(
                    tokenID,
                    loadFeedEvent.event.getEventID(),
                    matching,
                    loadFeedEvent.limit,
                    loadFeedEvent.offset
            ).enqueue(callback);

    }

    /**
     * Fetches a single post by its ID using ev.user's token. Both user and feed are dereferenced
     * before the call is sent, so neither may be null.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetFeed(final GetFeedEvent ev) {
        getCalls(FeedService.Calls.class).get(
                ev.user.getTokenID(),
                ev.feed.getFeedID()
        ).enqueue(new Callback<Feed>() {
            @Override
            public void onResponse(Call<Feed> call, Response<Feed> response) {

                // Same status handling as onLoadFeed: the 401 or 403 side event is posted, and
                // FeedEvent still follows it.
                if(response.code() == 401)
                    getBus().post(new InEvent.UnauthorizedEvent());

                if (response.code() == 403)
                    getBus().post(new InEvent.InEventerNotEnrolled());

                getBus().post(new FeedEvent(response));
            }

            @Override
            public void onFailure(Call<Feed> call, Throwable t) {
                getBus().post(new FeedErrorEvent(t));
            }
        });
    }

    /**
     * Declared without a thread mode, so it runs on the posting thread. Being sticky, it also
     * receives a FeedPreviewEvent that was posted sticky before this service registered.
     */
    @Subscribe(sticky=true)
    public void onFeedPreviewEvent(final FeedPreviewEvent event) {
        getCalls(Calls.class).loadPreview(
                event.tokenID,
                event.url
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Clears any earlier success stored as sticky on EventBus.getDefault(), then
                // stores the new one with postSticky on getBus(). The url field lets readers tell
                // which request the result answers.
                FeedPreviewSuccessEvent previousEvent = EventBus.getDefault()
                        .getStickyEvent(FeedPreviewSuccessEvent.class);

                if(previousEvent != null) {
                    EventBus.getDefault().removeStickyEvent(previousEvent);
                }

                getBus().postSticky(new FeedPreviewSuccessEvent(response, event.url));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures follow the same steps with their own sticky type. Clearing one type
                // leaves the other alone, so a stored success and a stored error can both be
                // present.
                FeedPreviewErrorEvent previousEvent = EventBus.getDefault()
                        .getStickyEvent(FeedPreviewErrorEvent.class);

                if(previousEvent != null) {
                    EventBus.getDefault().removeStickyEvent(previousEvent);
                }

                getBus().postSticky(new FeedPreviewErrorEvent(t, event.url));
            }
        });
    }


    /* FEED COMMENT */

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeedComment(final CreateFeedCommentEvent event) {

        // Creates a comment on event.feed as event.person. The IDs go in the query string and the
        // text goes in the form body.
        getCalls(Calls.class).createComment(
                event.person.getTokenID(),
                event.feed.getFeedID(),
                event.text
        ).enqueue(new Callback<FeedComment>() {
            @Override
            public void onResponse(Call<FeedComment> call, Response<FeedComment> response) {
                getBus().post(new FeedCommentCreatedEvent(response));
            }

            @Override
            public void onFailure(Call<FeedComment> call, Throwable t) {
                // Create failures reuse the error type from comment loading, but they carry a null
                // call; only load failures carry the failed Call.
                getBus().post(new FeedCommentsErrorEvent(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeedComments(final LoadFeedCommentsEvent event) {
        // Loads one page of comments, using the limit and offset held by the NetworkListEvent
        // base.
        getCalls(Calls.class).findComments(
                event.person.getTokenID(),
                event.feed.getFeedID(),
                event.limit,
                event.offset
        ).enqueue(new Callback<List<FeedComment>>() {
            @Override
            public void onResponse(Call<List<FeedComment>> call,
                                   Response<List<FeedComment>> response) {
                getBus().post(new FeedCommentsLoadedEvent(response));
            }

            @Override
            public void onFailure(Call<List<FeedComment>> call, Throwable t) {
                getBus().post(new FeedCommentsErrorEvent(call));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEditFeed(final FeedService.FeedEditEvent event) {
        // Changes one field of a post. key names the field in the query, and value goes in the
        // form body as text, already converted by FeedEditEvent.
        getCalls(Calls.class).edit(
                event.person.getTokenID(),
                event.feed.getFeedID(),
                event.key,
                event.value
        ).enqueue(new Callback<Feed>() {
            @Override
            public void onResponse(Call<Feed> call, Response<Feed> response) {
                getBus().post(new FeedEditedEvent(response));
            }

            @Override
            public void onFailure(Call<Feed> call, Throwable t) {
                // Edit, report and comment-removal failures all post the same empty
                // BasicFeedNetworkError, which holds no detail about which request failed.
                getBus().post(new BasicFeedNetworkError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onReportFeedEvent(final ReportFeedEvent event) {
        // Reporting sends only the token and the post ID; the reply is read as a list of posts.
        getCalls(Calls.class).report(
                event.person.getTokenID(),
                event.feed.getFeedID()
        ).enqueue(new Callback<List<Feed>>() {
            @Override
            public void onResponse(Call<List<Feed>> call, Response<List<Feed>> response) {
                getBus().post(new FeedReportedEvent(response));
            }

            @Override
            public void onFailure(Call<List<Feed>> call, Throwable t) {
                getBus().post(new BasicFeedNetworkError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onReportFeedCommentEvent(final ReportFeedCommentEvent event) {
        getCalls(Calls.class).reportComment(
                event.person.getTokenID(),
                event.feedComment.getFeedCommentID()
        ).enqueue(new Callback<List<FeedComment>>() {
            @Override
            public void onResponse(Call<List<FeedComment>> call,
                                   Response<List<FeedComment>> response) {
                getBus().post(new FeedCommentReportedEvent(response));
            }

            @Override
            public void onFailure(Call<List<FeedComment>> call, Throwable t) {
                getBus().post(new BasicFeedNetworkError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRemoveFeedCommentEvent(final RemoveFeedCommentEvent event) {
        getCalls(Calls.class).removeComment(
                event.person.getTokenID(),
                event.feedComment.getFeedCommentID()
        ).enqueue(new Callback<List<FeedComment>>() {
            @Override
            public void onResponse(Call<List<FeedComment>> call,
                                   Response<List<FeedComment>> response) {
                // The request's comment is passed along with the response, so receivers know which
                // comment this result belongs to.
                getBus().post(new FeedCommentRemovedEvent(response, event.feedComment));
            }

            @Override
            public void onFailure(Call<List<FeedComment>> call, Throwable t) {
                getBus().post(new BasicFeedNetworkError());
            }
        });
    }

    public static interface Calls {
        @FormUrlEncoded
        @POST("?action=feed.create")
        Call<Feed> create(
                @Query("tokenID") String tokenID,
                @Query("companyID") Integer companyID,
                @Query("eventID") Integer eventID,
                @Field("title") String title,
                @Field("text") String text,
                @Field("picture") String picture,
                @Field("video") String video,
                @Field("externalUrl") String externalUrl,
                @Field("actionTitle") String actionTitle,
                @Field("actionUrl") String actionUrl
        );

        /**
         * Same action as findFromCompany, differing only in the scope parameter. selection
         * receives the matching value chosen in onLoadFeed.
         */
        @GET("?action=feed.find")
        Call<List<Feed>> findFromEvent(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID,
                @Query("selection") String selection,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset
        );

        @GET("?action=feed.find")
        Call<List<Feed>> findFromCompany(
                @Query("tokenID") String tokenID,
                @Query("companyID") Integer companyId,
                @Query("selection") String selection,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset
        );

        @GET("?action=feed.get")
        Call<Feed> get(
                @Query("tokenID") String tokenID,
                @Query("feedID") Integer feedID
        );

        @GET("?action=feed.preview")
        Call<JsonObject> loadPreview(@Query("tokenID") String tokenID, @Query("url") String url);

        /* FEED COMMENTS */

        @FormUrlEncoded
        @POST("?action=feed.comment.create")
        Call<FeedComment> createComment(
                @Query("tokenID") String tokenID,
                @Query("feedID") Integer feedID,
                @Field("text") String text
        );

        @GET("?action=feed.comment.find")
        Call<List<FeedComment>> findComments(
                @Query("tokenID") String tokenID,
                @Query("feedID") Integer feedID,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset
        );

        @FormUrlEncoded
        @POST("?action=feed.edit")
        Call<Feed> edit(
                @Query("tokenID") String tokenID,
                @Query("feedID") Integer feedID,
                @Query("key") String key,
                @Field("value") String value
        );

        /**
         * Reporting is a GET with no body. Like comment report and remove below, it answers with a
         * list.
         */
        @GET("?action=feed.report")
        Call<List<Feed>> report(
                @Query("tokenID") String tokenID,
                @Query("feedID") Integer feedID
        );

        @GET("?action=feed.comment.report")
        Call<List<FeedComment>> reportComment(
                @Query("tokenID") String tokenID,
                @Query("feedCommentID") Integer feedCommentID
        );

        @GET("?action=feed.comment.remove")
        Call<List<FeedComment>> removeComment(
                @Query("tokenID") String tokenID,
                @Query("feedCommentID") Integer feedCommentID
        );
    }

    /*
     * Event Classes
     */
    public static class FeedProcessEvent {
        /**
         * Tells onCreateFeed how to read extra: as a picture URL, as a video URL, or, for none, as
         * an external URL.
         */
        public enum TYPE { video, picture, none }

        public String tokenID           = null;
        public String title             = null;
        public String text              = null;
        /**
         * Holds what the caller supplied, until a successful upload replaces it with the uploaded
         * file's URL.
         */
        public String extra             = null;
        /**
         * The constructor does not set this field. It is filled from the upload result for videos,
         * and it is sent as the picture parameter for every type except picture.
         */
        public String thumbnail         = null;
        public TYPE type                = TYPE.none;
        /**
         * A non-null file makes onProcessFileForFeed upload it first; the field is cleared once
         * the upload succeeds.
         */
        public File file                = null;
        public String actionTitle       = null;
        public String actionUrl         = null;
        /**
         * When set, the post is created under this event instead of the company ID.
         */
        public Event event               = null;
        /**
         * Routing flag: true sends the event through the upload step, and false sends it to
         * onCreateFeed. Every new event starts as true.
         */
        public boolean process          = true;
        /**
         * Handed on to the upload request; onCreateFeed does not read it.
         */
        public Context context;

        public FeedProcessEvent(
                String tokenID, String title, String text, String extra, TYPE type,
                String actionTitle, String actionUrl, File file, Event event, Context context) {
            this.tokenID = tokenID;
            this.title = title;
            this.text = text;
            this.extra = extra;
            this.type = type;
            this.actionTitle = actionTitle;
            this.actionUrl = actionUrl;
            this.file = file;
            this.event = event;
            this.context = context;
        }
    }

    public static class FeedCreatedEvent {
        /**
         * Holds the raw Retrofit response, which may carry an error status instead of a created
         * post.
         */
        private Response<Feed> response = null;

        public FeedCreatedEvent(Response<Feed> response) {

            this.response = response;
        }
    }

    public static class FeedCreateErrorEvent {
    }

    /**
     * Because the constructor is private, instances come from the two factories. Each factory
     * passes null for companyId or for event.
     */
    public static class LoadFeedListEvent extends NetworkListEvent {
        public Person user = null;
        public Event event = null;
        /**
         * Only whether this is null matters to onLoadFeed: admins get every post only when it is
         * non-null.
         */
        public Context context = null;
        public Integer companyId = null;

        private LoadFeedListEvent(
                Person user, Event event, Integer companyId, Integer limit, Integer offset,
                Context context
        ) {
            super(limit, offset);

            this.user = user;
            this.event = event;
            this.companyId = companyId;
            this.context = context;
        }

        public static LoadFeedListEvent buildLoadFromEvent(
                Person user, Event event, Integer limit, Integer offset, Context context) {

            return new LoadFeedListEvent(user, event, null, limit, offset, context);
        }

        public static LoadFeedListEvent buildLoadFromCompany(
                Person user, Integer companyId, Integer limit, Integer offset) {

            // Company loads never carry a context, so they keep the default selection.
            return new LoadFeedListEvent(user, null, companyId, limit, offset, null);
        }
    }

    public static class FeedListEvent extends ListEvent<Feed> {
        /**
         * onLoadFeed leaves this false; other code can set it through setFromBd.
         */
        public boolean fromBd = false;
        public boolean append = false;

        public FeedListEvent(Response<List<Feed>> response) {
            super(response);
        }

        /**
         * Both setters return this so they can be chained at construction, as onLoadFeed does with
         * setAppend.
         */
        public FeedListEvent setFromBd(boolean fromBd) {
            this.fromBd = fromBd; return this;
        }

        public FeedListEvent setAppend(boolean append) {
            this.append = append; return this;
        }
    }

    public static class FeedEvent extends SimpleEntityEvent<Feed> {
        public FeedEvent(Response<Feed> response) {
            super(response);
        }
    }

    /**
     * Carries a list response together with an append flag, which has the same meaning as in
     * FeedListEvent, and a context.
     */
    public static class FeedListSaveEvent {
        public boolean append = false;
        public Response<List<Feed>> response = null;
        public Context context = null;

        public FeedListSaveEvent(Response<List<Feed>> response, boolean append, Context context) {
            this.response = response;
            this.append = append;
            this.context = context;
        }
    }

    public static class GetFeedEvent extends NetworkListEvent {
        public Person user = null;
        public Feed feed = null;

        public GetFeedEvent(Person user, Feed feed) {
            // The fixed limit 20 and offset 0 only satisfy the NetworkListEvent base; onGetFeed
            // reads only user and feed.
            super(20, 0);

            this.user = user;
            this.feed = feed;
        }
    }

    public static class FeedErrorEvent extends ErrorEvent {

        public FeedErrorEvent(Throwable error) {
            super(error);
        }

    }

    public static class FeedPreviewEvent {

        public String tokenID;
        public String url;

        public FeedPreviewEvent(String tokenID, String url) {
            this.tokenID = tokenID;
            this.url = url;
        }
    }

    public static class FeedPreviewErrorEvent extends ErrorEvent {

        /**
         * Echoes the requested URL, so a receiver can match this failure to the link it asked
         * about.
         */
        public String url;

        public FeedPreviewErrorEvent(Throwable error, String url) {
            super(error);

            this.url = url;
        }
    }

    public static class FeedPreviewSuccessEvent {

        public Response<JsonObject> response;
        /**
         * Like the error event, it keeps the request's URL alongside the raw JSON response.
         */
        public String url;

        public FeedPreviewSuccessEvent(Response<JsonObject> response, String url) {

            this.response = response;
            this.url = url;
        }
    }

    /* FEED COMMENT */

    public static class LoadFeedCommentsEvent extends NetworkListEvent {
        public Person person = null;
        public Feed feed = null;

        public LoadFeedCommentsEvent(
                Person person, Feed feed, Integer limit, Integer offset) {
            super(limit, offset);

            this.person = person;
            this.feed = feed;
        }
    }

    public static class CreateFeedCommentEvent {
        public Person person = null;
        public Feed feed = null;
        public String text = null;

        public CreateFeedCommentEvent(Person person, Feed feed, String text) {
            this.person = person;
            this.feed = feed;
            this.text = text;
        }
    }

    public static class FeedCommentCreatedEvent {
        public Response<FeedComment> response = null;

        public FeedCommentCreatedEvent(Response<FeedComment> response) {

            this.response = response;
        }
    }

    public static class FeedCommentsLoadedEvent {

        public Response<List<FeedComment>> response = null;

        public FeedCommentsLoadedEvent(Response<List<FeedComment>> response) {

            this.response = response;
        }
    }

    public static class FeedCommentsErrorEvent {

        /**
         * Null when the failure came from comment creation; set to the failed Call when it came
         * from loading.
         */
        public Call<List<FeedComment>> call = null;

        public FeedCommentsErrorEvent(Call<List<FeedComment>> call) {

            this.call = call;
        }
    }

    public static class FeedEditEvent {

        public final Person person;
        public final Feed feed;
        public final String key;
        public final String value;

        /**
         * Converts the number with String.valueOf, so 5 becomes "5" and a null Integer becomes the
         * text "null".
         */
        public FeedEditEvent(Person person, Feed feed, String key, Integer value) {
            this.person = person;
            this.feed = feed;
            this.key = key;
            this.value = String.valueOf(value);
        }

        /**
         * Keeps the text as given, so a null value stays null and Retrofit leaves the field out.
         */
        public FeedEditEvent(Person person, Feed feed, String key, String value) {
            this.person = person;
            this.feed = feed;
            this.key = key;
            this.value = value;
        }
    }

    public static class FeedEditedEvent {
        public Response<Feed> response = null;

        public FeedEditedEvent(Response<Feed> response) {
            this.response = response;
        }
    }

    /**
     * Carries no detail and is shared by several failure paths.
     */
    public static class BasicFeedNetworkError {
    }

    public static class ReportFeedEvent {
        public final Person person;
        public final Feed feed;

        public ReportFeedEvent(Person person, Feed feed) {
            this.person = person;
            this.feed = feed;
        }
    }

    public static class FeedReportedEvent {
        public final Response<List<Feed>> response;

        public FeedReportedEvent(Response<List<Feed>> response) {
            this.response = response;
        }
    }

    public static class ReportFeedCommentEvent {
        public final Person person;
        public final FeedComment feedComment;

        public ReportFeedCommentEvent(Person person, FeedComment feedComment) {
            this.person = person;
            this.feedComment = feedComment;
        }
    }

    public static class FeedCommentReportedEvent {
        public final Response<List<FeedComment>> response;

        public FeedCommentReportedEvent(Response<List<FeedComment>> response) {
            this.response = response;
        }
    }

    public static class RemoveFeedCommentEvent {
        public final Person person;
        public final FeedComment feedComment;

        public RemoveFeedCommentEvent(Person person, FeedComment feedComment) {
            this.person = person;
            this.feedComment = feedComment;
        }
    }

    public static class FeedCommentRemovedEvent {
        public final Response<List<FeedComment>> response;
        /**
         * Holds the comment taken from the RemoveFeedCommentEvent, not a post.
         */
        public final FeedComment removedFeed;

        public FeedCommentRemovedEvent(Response<List<FeedComment>> response,
                                       FeedComment removedFeed) {
            this.response = response;
            this.removedFeed = removedFeed;
        }
    }

    public static class RemoveFeedEvent {
        public final Person person;
        public final Feed feed;

        public RemoveFeedEvent(Person person, Feed feed) {
            this.person = person;
            this.feed = feed;
        }
    }

    public static class FeedRemoveEvent {
        public final Response<List<FeedComment>> response;

        public FeedRemoveEvent(Response<List<FeedComment>> response) {
            this.response = response;
        }
    }

    public static class ToggleResponseEvent {
        public boolean liked = false;
        public FeedAdapter.ViewHolder holder = null;
        /**
         * Declared as a long, so the like count is not limited to the int range.
         */
        public long likes = 0l;
        public Feed feed = null;

        public ToggleResponseEvent(boolean liked, long likes, Feed feed, FeedAdapter.ViewHolder holder) {
            this.liked = liked;
            this.holder = holder;
            this.likes = likes;
            this.feed = feed;
        }
    }
}
