package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * A sponsor category such as "Gold". Its id is the category's index from the API, which also
 * orders the categories.
 */
public class Category extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int id;
    @DatabaseField
    private String name;

    public Category() {
    }

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
