package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.FeedService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * A post of the event or company feed: a native post ("feed"), a material, a photo or a post
 * brought in from a social network ("tw", "fb", "is", "ch"), whose author is in the extra columns.
 */
public class Feed extends AbstractModel {

    public static final String ID_FIELD_NAME = "feedID";

    @DatabaseField(id = true, generatedId = false)
    private int feedID;
    /**
     * 0 for a company post.
     */
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int companyID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private int materialID;
    @DatabaseField
    private String type;
    @DatabaseField
    private String name;
    @DatabaseField
    private String headline;
    @DatabaseField
    private String image;
    @DatabaseField
    private String photo;
    @DatabaseField
    private String username;
    @DatabaseField
    private String extraUsername;
    @DatabaseField
    private String extraName;
    @DatabaseField
    private String extraImage;
    @DatabaseField
    private String title;
    @DatabaseField
    private String text;
    /**
     * Epoch seconds as text.
     */
    @DatabaseField
    private String date;
    @DatabaseField
    private String picture;
    @DatabaseField
    private String video;
    @DatabaseField
    private String url;
    @DatabaseField
    private String extension;
    @DatabaseField
    private String externalUrl;
    @DatabaseField
    private String externalTitle;
    @DatabaseField
    private String externalPicture;
    @DatabaseField
    private int likes;
    @DatabaseField
    private int comments;
    @DatabaseField
    private int shares;
    @DatabaseField
    private boolean liked;
    @DatabaseField
    private boolean approved;
    @DatabaseField
    private boolean pinned;
    /**
     * JSON array text of the people who liked the post, each with personID, name, image and
     * facebookID. "[]" when the source has none.
     */
    @DatabaseField
    private String peopleLikes;

    public Feed() {
    }

    /**
     * Only feedID is required; a missing or non-numeric value throws and no Feed is built. Texts
     * default to "", counters to 0, and flags are true only for "1".
     */
    public Feed(JsonObject object) {
        feedID = Integer.parseInt(getWithEH(object, "feedID"));
        eventID = parseInt(getWithEH(object, "eventID"), 0);
        companyID = parseInt(getWithEH(object, "companyID"), 0);
        personID = parseInt(getWithEH(object, "personID"), 0);
        materialID = parseInt(getWithEH(object, "materialID"), 0);
        type = getWithEH(object, "type");
        name = getWithEH(object, "name");
        headline = getWithEH(object, "headline");
        image = getWithEH(object, "image");
        photo = getWithEH(object, "photo");
        username = getWithEH(object, "username");
        extraUsername = getWithEH(object, "extraUsername");
        extraName = getWithEH(object, "extraName");
        extraImage = getWithEH(object, "extraImage");
        title = getWithEH(object, "title");
        text = getWithEH(object, "text");
        date = getWithEH(object, "date");
        picture = getWithEH(object, "picture");
        video = getWithEH(object, "video");
        url = getWithEH(object, "url");
        extension = getWithEH(object, "extension");
        externalUrl = getWithEH(object, "externalUrl");
        externalTitle = getWithEH(object, "externalTitle");
        externalPicture = getWithEH(object, "externalPicture");
        likes = parseInt(getWithEH(object, "likes"), 0);
        comments = parseInt(getWithEH(object, "comments"), 0);
        shares = parseInt(getWithEH(object, "shares"), 0);
        liked = getWithEH(object, "liked").equals("1");
        approved = getWithEH(object, "approved").equals("1");
        pinned = getWithEH(object, "pinned").equals("1");
        peopleLikes = object.has("peopleLikes") ? object.get("peopleLikes").toString() : "[]";
    }

    /**
     * Stores the feed list that FeedFragment received from the network. Runs on a background
     * thread; a post that fails to save is skipped.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFeedListSave(FeedService.FeedListSaveEvent event) {
        List<Feed> list = event.response.body();
        if (list == null || event.context == null) return;

        for (Feed feed : list) {
            feed.saveToBD(event.context);
        }
    }

    /**
     * Likes the post, or takes the like back when it is already liked. Once the server answers
     * 200, the flag and count are switched here and a ToggleResponseEvent updates the holder.
     */
    public void toggleLike(final Feed feed, String tokenID, DefAPI api, final FeedAdapter.ViewHolder holder) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", feed.isLiked() ? "feed.like.dismiss" : "feed.like.bind");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("feedID", String.valueOf(feed.getFeedID()));

        api.newRequest(client, 0, new Delegate() {
            @Override
            public Context getContext() {
                return null;
            }

            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String value) {
                if (!hasInternet || response.code() != 200) return;

                feed.liked = !feed.liked;
                feed.likes += feed.liked ? 1 : -1;
                EventBus.getDefault().post(new FeedService.ToggleResponseEvent(feed.liked, feed.likes, feed, holder));
            }
        });
    }

    public void share(String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "feed.share.bind");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("feedID", String.valueOf(feedID));

        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    /**
     * The result goes to the delegate of the DefAPI passed in.
     */
    public void delete(String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "feed.remove");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("feedID", String.valueOf(feedID));

        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    /**
     * Inserts the post or replaces the row with the same feedID.
     */
    public void saveToBD(Context context) {
        try {
            Dao<Feed, Integer> dao = ContentHelper.getDbHelper(context).getFeedDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeFromBD(Context context) {
        try {
            Dao<Feed, Integer> dao = ContentHelper.getDbHelper(context).getFeedDao();
            dao.deleteById(feedID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The names of the first two people who liked the post, e.g. "Ana, Bruno". People beyond those
     * are counted by the caller. Gives "" when the list can't be read.
     */
    public String formatPeopleLikes(Context context) {
        StringBuilder names = new StringBuilder();
        try {
            JsonArray people = new JsonParser().parse(peopleLikes).getAsJsonArray();
            for (int i = 0; i < people.size() && i < 2; i++) {
                JsonElement personName = people.get(i).getAsJsonObject().get("name");
                if (names.length() > 0) names.append(", ");
                names.append(personName.getAsString());
            }
        } catch (Exception e) {
            return "";
        }
        return names.toString();
    }

    public void addComment() {
        comments++;
    }

    public int getFeedID() {
        return feedID;
    }

    public int getEventID() {
        return eventID;
    }

    public int getPersonID() {
        return personID;
    }

    public int getMaterialID() {
        return materialID;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getHeadline() {
        return headline;
    }

    public String getImage() {
        return image;
    }

    public String getPhoto() {
        return photo;
    }

    public String getUsername() {
        return username;
    }

    public String getExtraUsername() {
        return extraUsername;
    }

    public String getExtraName() {
        return extraName;
    }

    public String getExtraImage() {
        return extraImage;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public String getPicture() {
        return picture;
    }

    public String getVideo() {
        return video;
    }

    public String getUrl() {
        return url;
    }

    public String getExtension() {
        return extension;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getExternalTitle() {
        return externalTitle;
    }

    public String getExternalPicture() {
        return externalPicture;
    }

    public int getLikes() {
        return likes;
    }

    public int getComments() {
        return comments;
    }

    public int getShares() {
        return shares;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getPeopleLikes() {
        return peopleLikes;
    }

    /**
     * Identity is the feedID alone, so a post from a new response matches the copy in a list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Feed)) return false;
        return feedID == ((Feed) o).feedID;
    }

    @Override
    public int hashCode() {
        return feedID;
    }
}
