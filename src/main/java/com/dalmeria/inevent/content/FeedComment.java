package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * A comment on a feed post. Not stored locally; comments are only loaded from the API.
 */
public class FeedComment extends AbstractModel {

    private int feedCommentID;
    private int personID;
    private String name;
    private String image;
    private String text;

    public FeedComment() {
    }

    /**
     * A missing or non-numeric feedCommentID throws and no comment is built.
     */
    public FeedComment(JsonObject object) {
        feedCommentID = Integer.parseInt(getWithEH(object, "feedCommentID"));
        personID = parseInt(getWithEH(object, "personID"), 0);
        name = getWithEH(object, "name");
        image = getWithEH(object, "image");
        text = getWithEH(object, "text");
    }

    public int getFeedCommentID() {
        return feedCommentID;
    }

    public int getPersonID() {
        return personID;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }
}
