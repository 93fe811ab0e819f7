package com.dalmeria.inevent.content;

import org.json.JSONObject;

/**
 * An ad from "ad.find" as the splash screen shows it: the advertisement plus its link, its weight
 * in the random pick and whether it is a splash ad. Natural order is heaviest first.
 */
public class Ad extends Event.Advertisement implements Comparable<Ad> {

    private String link;
    private int weight;
    private boolean splash;
    /**
     * Keeps the Picasso target loading this ad's image from being collected.
     */
    private Object tag;

    public Ad(JSONObject json) {
        super(json);

        link = getWithEH(json, "link");
        weight = parseInt(getWithEH(json, "weight"), 0);
        splash = getWithEH(json, "splash").equals("1");
    }

    public int getId() {
        return getAdID();
    }

    public String getLink() {
        return link;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isSplash() {
        return splash;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public int compareTo(Ad another) {
        return another.weight - weight;
    }
}
