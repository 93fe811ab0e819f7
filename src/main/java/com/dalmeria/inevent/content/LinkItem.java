package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * A link of the company, listed in the menu and opened in the browser.
 */
public class LinkItem extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int linkID;
    @DatabaseField
    private String title;
    @DatabaseField
    private String link;

    public LinkItem() {
    }

    /**
     * A missing or non-numeric linkID throws and no item is built.
     */
    public LinkItem(JsonObject object) {
        linkID = Integer.parseInt(getWithEH(object, "linkID"));
        title = getWithEH(object, "title");
        link = getWithEH(object, "link");
    }

    public int getId() {
        return linkID;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    /**
     * Identity is the linkID alone, matching the database key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LinkItem)) return false;
        return linkID == ((LinkItem) o).linkID;
    }

    @Override
    public int hashCode() {
        return linkID;
    }
}
