/*
 * Holds one event's badge-printing layout as an ORMLite row keyed by eventID. The layout covers
 * which fields fill the title, subtitle and extra lines, search options, alignment and
 * orientation-specific backgrounds. An instance comes from a JSON response whose flags arrive as
 * "1" strings, from the database via fromBD, or from placeholder defaults when nothing is stored.
 * saveToBD upserts the instance. getPrinterBackground picks the background for the current
 * orientation and falls back to the event cover.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class EventPrinter extends AbstractModel {

    /**
     * Serves as both the JSON key read in the JSON constructor and the name of the primary-key
     * column.
     */
    public static final String ID_FIELD_NAME = "eventID";

    public static final String TAG = "EventPrinter";

    @DatabaseField(id = true)
    private int eventID;
    @DatabaseField
    private String type;
    @DatabaseField
    private String titleField;
    @DatabaseField
    private String subtitleField;
    @DatabaseField
    private String align;
    @DatabaseField
    private String background;
    @DatabaseField
    private String backgroundPortrait;
    @DatabaseField
    private String extraField;
    @DatabaseField
    private String searchField;
    @DatabaseField
    private boolean searchPartial;
    @DatabaseField
    private boolean nfcShouldPrint;
    @DatabaseField
    private int modifyBadge;
    @DatabaseField
    private boolean capslock;
    @DatabaseField
    private boolean form;
    @DatabaseField
    private boolean search;


    //Default Constructor
    public EventPrinter() {

    }

    //Construct from JsonResponse
    public EventPrinter(JsonObject json) {
        // Any exception is swallowed and fields are assigned in order. A failure parsing eventID
        // therefore leaves every field at its default, while a later failure keeps the fields
        // already set.
        try {
            this.eventID = Integer.parseInt(getWithEH(json, ID_FIELD_NAME));

            this.type = getWithEH(json, "type");
            this.align = getWithEH(json, "align");

            this.background = getWithEH(json, "background");
            this.backgroundPortrait = getWithEH(json, "backgroundPortrait");

            this.titleField = getWithEH(json, "title");
            this.subtitleField = getWithEH(json, "subtitle");
            this.extraField = getWithEH(json, "extra");
            this.searchField = getWithEH(json, "searchField");

            // Each flag is true only when the text is exactly "1", so "true" or "01" gives false.
            this.setSearchPartial(getWithEH(json, "searchPartial").equals("1"));
            this.setNfcShouldPrint(getWithEH(json, "nfcShouldPrint").equals("1"));
            this.setCapslock(getWithEH(json, "capslock").equals("1"));
            this.setForm(getWithEH(json, "form").equals("1"));
            this.setSearch(getWithEH(json, "search").equals("1"));

            // Parsed last, so a non-numeric modifyBadge leaves every other field populated and
            // this one at 0.
            this.modifyBadge = Integer.parseInt(getWithEH(json, "modifyBadge"));
        } catch (Exception e) {
            //failed
        }
    }


    //*-------------------------------
    // Placeholder
    // in case no ticket is available
    //*-------------------------------

    public static EventPrinter placeholder() {
        // eventID stays 0 and both backgrounds stay null, so getPrinterBackground returns the
        // event cover for a placeholder.
        EventPrinter ticket = new EventPrinter();

        ticket.setType("1110");
        ticket.setAlign("center");
        ticket.setTitleField("name");
        ticket.setSubtitleField("role");
        ticket.setExtraField("company");
        ticket.setSearchField("email");
        ticket.setNfcShouldPrint(true);
        ticket.setSearchPartial(false);
        ticket.setCapslock(false);
        ticket.setForm(true);
        ticket.setSearch(true);

        return ticket;
    }


    //*-------------------------------
    // GETTERS & SETTERS
    //*-------------------------------

    public String getPrinterBackground(Event event, Activity activity) {
        // With no activity the orientation defaults to landscape, so the landscape background is
        // used.
        boolean isLandscape = true;
        if (activity != null) {
            Configuration configuration = activity.getResources().getConfiguration();
            isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        // There is no cross-fallback between orientations. In portrait with backgroundPortrait
        // null or "", the result is event.getCover() even when a landscape background exists, so
        // event must be non-null whenever the chosen background is empty.
        if (isLandscape) {
            if (this.background != null && !this.background.equals("")) {
                return this.background;
            }
        } else {
            if (this.backgroundPortrait != null && !this.backgroundPortrait.equals("")) {
                return this.backgroundPortrait;
            }
        }
        return event.getCover();
    }

    public int getEventID() {
        return this.eventID;
    }
    public void setEventID(int eventID) { this.eventID = eventID; }

    public String getType() {
        return this.type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getTitleField() {
        return this.titleField;
    }
    public void setTitleField(String value) {
        this.titleField = value;
    }

    public String getSubtitleField() {
        return this.subtitleField;
    }
    public void setSubtitleField(String value) {
        this.subtitleField = value;
    }

    public String getAlign() {
        return this.align;
    }
    public void setAlign(String value) {
        this.align = value;
    }

    public String getBackground() {
        return this.background;
    }
    public void setBackground(String value) {
        this.background = value;
    }

    public String getBackgroundPortrait() {
        return this.backgroundPortrait;
    }
    public void setBackgroundPortrait(String value) {
        this.backgroundPortrait = value;
    }

    public String getExtraField() {
        return this.extraField;
    }
    public void setExtraField(String value) {
        this.extraField = value;
    }

    public String getSearchField() {
        return this.searchField;
    }
    public void setSearchField(String value) {
        this.searchField = value;
    }

    public boolean isSearchPartial() {
        return this.searchPartial;
    }
    public void setSearchPartial(boolean value) {
        this.searchPartial = value;
    }

    public boolean isNfcShouldPrint() {
        return this.nfcShouldPrint;
    }
    public void setNfcShouldPrint(boolean value) {
        this.nfcShouldPrint = value;
    }

    public int getModifyBadge() {
        return this.modifyBadge;
    }
    public void setModifyBadge(int value) {
        this.modifyBadge = value;
    }

    public boolean isCapslock() {
        return capslock;
    }

    public void setCapslock(boolean value) {
        this.capslock = value;
    }

    public boolean isForm() {
        return form;
    }

    public void setForm(boolean value) {
        this.form = value;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean value) {
        this.search = value;
    }


    //*-------------------------------
    // LOADER
    //*-------------------------------

    public static EventPrinter fromBD(Context context, int eventID) {
        DatabaseHelper helper = ContentHelper.getDbHelper(context);
        try {
            Dao<EventPrinter, Integer> eventPrinterDao = helper.getEventPrinterDao();
            // queryForId yields null when no row exists for this event, which is mapped to the
            // placeholder.
            EventPrinter printer = eventPrinterDao.queryForId(eventID);
            return printer == null ? EventPrinter.placeholder() : printer;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after a SQLException, so callers always receive a non-null printer.
        return EventPrinter.placeholder();
    }

    public void saveToBD(Context context) {
        DatabaseHelper helper = ContentHelper.getDbHelper(context);
        try {
            Dao<EventPrinter, Integer> eventPrinterDao = helper.getEventPrinterDao();
            // createOrUpdate matches on eventID, so saving a second printer for the same event
            // replaces the first.
            eventPrinterDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
