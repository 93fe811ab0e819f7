/*
 * Turns an event's settings JSON into a set of feature switches and tab lists. The Tool(String)
 * and Tool(JsonObject) constructors first apply defaults through full(true), then keep the raw
 * JSON in tools, and init() reads each flag back from it, true only when the stored value is "1".
 * onToolSave builds a Tool from a service response, writes it through saveToBD, hands it to
 * GlobalContents and posts ToolLoadedEvent. The tab methods parse the tabs JSON string on every
 * call, so tabs must hold a JSON array before they run. init() must run after tools is set,
 * because every flag and the tabs string are derived from it.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class Tool extends AbstractModel {

    public static final String TAG = "tool";

    public static final String ID_FIELD_NAME = "eventID";

    /**
     * Primary key. Both init() and full(true) set it to 1, and saveToBD deletes every row before
     * writing, so after a save the table holds exactly one Tool row.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * Not marked as a column, so a Tool read back from the database gets its event id only when
     * init() parses tools again; -1 marks an absent or non-numeric id.
     */
    private int eventID;

    public void setAgreement(String agreement) {
        this.agreement = agreement;
    }

    /**
     * Starts as "" rather than null so that getAgreement(Context) can compare it with "" even on
     * an instance built by new Tool() or new Tool(false), where nothing else assigns it.
     */
    private String agreement = "";

    /**
     * The raw settings JSON, and apart from id the only annotated column. The boolean flags are
     * plain fields, so they are rebuilt from this string by init() rather than read back as
     * columns.
     */
    @DatabaseField
    private String tools;

    private boolean feedback;
    private boolean presence;
    private boolean material;
    private boolean question;
    private boolean comment;
    private boolean schedule;
    private boolean quiz;
    private boolean speaker;
    private boolean sponsor;
    private boolean networking;
    private boolean multipleEvents;
    private boolean blockSharing;
    /**
     * Kept as the raw string read for the "presenters" key, not compared with "1" like the flags;
     * full(true) defaults it to "SPEAKER".
     */
    private String presenters;
    private boolean searchBar;
    private boolean facebookLogin;
    private boolean linkedInLogin;
    private boolean twitterLogin;
    private boolean qrCodeLogin;
    private boolean confirmationEmail;
    private boolean offlinePush;
    private boolean meeting;
    private boolean aboutUs;
    private boolean stream;
    private boolean photo;
    private boolean feed;
    private boolean blockChats;
    private boolean whatsApp;
    private boolean blockFavorites;
    private boolean ad;
    private boolean meetingAdminDismiss;
    private boolean quickMenu;
    private boolean quickPreview;
    private boolean ranking;
    private boolean blockSchedule;
    private boolean scanner;
    private boolean checkIn;
    private boolean blockEmails;
    private boolean blockProfile;
    private boolean oneTimeLogin;
    private boolean blockLogout;
    private boolean blockTelephones;
    private boolean registration;
    /**
     * JSON array text describing the tabs, one object per tab with keys "eventTabID", "tab",
     * "text", "link", "icon" and optional "translations"; getTabRange, getTabForRef and getTabText
     * all parse it again on each call.
     */
    private String tabs;
    private boolean qrCode;
    private boolean dataCollector;
    private boolean proximity;
    private boolean customTabs;
    private boolean flight;
    private boolean shuttle;
    private boolean lodging;
    private boolean itinerary;
    private boolean beacon;
    private boolean username;
    private boolean preQualify;
    private boolean accessControl;
    private boolean form;
    private boolean splitSchedule;
    private boolean nfc;

    /**
     * Neither init() nor full() assigns these four flags, so they stay false unless their setters
     * are called.
     */
    private boolean registrationOpen;
    private boolean registrationRSVP;
    private boolean registrationEdits;
    private boolean gamification;

    /**
     * Like the registration flags above, these are set only through their setters and start as
     * false.
     */
    private boolean voucher;
    private boolean hideFullRooms;

    /**
     * Not read from the JSON by init() and not set by full(); only the setters change them.
     */
    private boolean favorite;
    private boolean chat;

    private boolean blockFacebook;
    private boolean blockLinkedIn;
    private boolean blockPassword;

    private boolean accessLog;

    private boolean ticket;

    /**
     * Leaves every field at its Java default (all flags false, tools and tabs null, agreement ""),
     * so tab queries on this instance fall back or throw until tools or tabs are assigned.
     */
    public Tool() {}

    /**
     * Builds a Tool from JSON text; on any parse or init failure the exception is printed and the
     * instance keeps the defaults already applied by this(true).
     */
    public Tool(String tools) {
        // Runs full(true) first so that a failure further down still leaves a usable set of
        // defaults, including tabs = "[]".
        this(true);
        try {
            // validates that the string is a JSON object before keeping it
            JsonElement element = new JsonParser().parse(tools);
            JsonObject jobj = element.getAsJsonObject();
            this.tools = tools;
            init();
        } catch(Exception e) {
            e.printStackTrace();
            // full(false) changes nothing, so the defaults from this(true) remain and tools stays
            // null because the assignment above was never reached.
            full(false);
        }
    }

    /**
     * With true, applies the default flags through full; with false, leaves every field at its
     * Java default.
     */
    public Tool(boolean full) {
        full(full);
    }

    /**
     * Unlike the String constructor, nothing here catches exceptions, so a failure inside init()
     * reaches the caller after some flags may already have been overwritten.
     */
    public Tool(JsonObject jsonObject) {
        this(true);
        this.tools = jsonObject.toString();
        init();
    }

    /**
     * Parses tools again and overwrites every flag it knows from the object; tools must already
     * hold a JSON object, otherwise the parse or the getAsJsonObject call throws.
     */
    public void init() {
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(this.tools);
        JsonObject object = element.getAsJsonObject();

        // Fixed at 1 so every saved Tool reuses the same primary key.
        this.id = 1;

        // Any failure, whether a missing key or text such as "abc", becomes -1; "42" gives eventID
        // 42.
        try {
            this.eventID = Integer.parseInt(getWithEH(object, "eventID"));
        }catch(Exception e) {
            this.eventID = -1;
        }

        // Each flag is true only when the value read for its key equals the string "1"; a value of
        // "0", "true" or "" all give false.
        this.feedback = getWithEH(object, "feedback").equals("1");
        this.presence = getWithEH(object, "presence").equals("1");
        this.material = getWithEH(object, "material").equals("1");
        this.question = getWithEH(object, "question").equals("1");
        this.comment = getWithEH(object, "comment").equals("1");
        this.schedule = getWithEH(object, "schedule").equals("1");
        this.quiz = getWithEH(object, "quiz").equals("1");
        this.speaker = getWithEH(object, "speaker").equals("1");
        this.sponsor = getWithEH(object, "sponsor").equals("1");
        this.nfc = getWithEH(object, "nfc").equals("1");
        this.networking = getWithEH(object, "networking").equals("1");
        this.multipleEvents = getWithEH(object, "multipleEvents").equals("1");

        this.blockSharing = getWithEH(object, "blockSharing").equals("1");

        this.presenters = getWithEH(object, "presenters");

        this.searchBar = getWithEH(object, "searchBar").equals("1");

        this.facebookLogin = getWithEH(object, "facebookLogin").equals("1");
        this.linkedInLogin = getWithEH(object, "linkedInLogin").equals("1");
        this.twitterLogin = getWithEH(object, "twitterLogin").equals("1");
        this.qrCodeLogin = getWithEH(object, "qrCodeLogin").equals("1");
        this.confirmationEmail = getWithEH(object, "confirmationEmail").equals("1");
        this.offlinePush = getWithEH(object, "offlinePush").equals("1");
        this.meeting = getWithEH(object, "meeting").equals("1");
        this.aboutUs = getWithEH(object, "aboutUs").equals("1");
        this.stream = getWithEH(object, "stream").equals("1");
        this.photo = getWithEH(object, "photo").equals("1");
        this.feed = getWithEH(object, "feed").equals("1");
        this.blockChats = getWithEH(object, "blockChats").equals("1");
        this.whatsApp = getWithEH(object, "whatsApp").equals("1");
        this.blockFavorites = getWithEH(object, "blockFavorites").equals("1");
        this.ad = getWithEH(object, "ad").equals("1");
        this.meetingAdminDismiss = getWithEH(object, "meetingAdminDismiss").equals("1");
        this.quickMenu = getWithEH(object, "quickMenu").equals("1");
        this.quickPreview = getWithEH(object, "quickPreview").equals("1");
        this.ranking = getWithEH(object, "ranking").equals("1");

        this.blockSchedule = getWithEH(object, "blockSchedule").equals("1");

        this.scanner = getWithEH(object, "scanner").equals("1");
        this.checkIn = getWithEH(object, "checkIn").equals("1");
        this.blockEmails = getWithEH(object, "blockEmails").equals("1");
        this.blockProfile = getWithEH(object, "blockProfile").equals("1");
        // Taken as text, so an agreement from the JSON replaces the "" default that
        // getAgreement(Context) would otherwise fill from resources.
        this.agreement = getWithEH(object, "agreement");

        this.oneTimeLogin = getWithEH(object, "oneTimeLogin").equals("1");
        this.blockLogout = getWithEH(object, "blockLogout").equals("1");
        this.blockTelephones = getWithEH(object, "blockTelephones").equals("1");
        this.registration = getWithEH(object, "registration").equals("1");
        this.qrCode = getWithEH(object, "qrCode").equals("1");
        this.dataCollector = getWithEH(object, "dataCollector").equals("1");
        this.proximity = getWithEH(object, "proximity").equals("1");

        this.customTabs = getWithEH(object, "customTabs").equals("1");
        this.flight = getWithEH(object, "flight").equals("1");
        this.shuttle = getWithEH(object, "shuttle").equals("1");
        this.lodging = getWithEH(object, "lodging").equals("1");
        this.itinerary = getWithEH(object, "itinerary").equals("1");

        this.username = getWithEH(object, "username").equals("1");
        this.beacon = getWithEH(object, "beacon").equals("1");
        this.preQualify = getWithEH(object, "preQualify").equals("1");

        this.form = getWithEH(object, "form").equals("1");
        this.accessControl = getWithEH(object, "accessControl").equals("1");
        this.splitSchedule = getWithEH(object, "splitSchedule").equals("1");

        this.blockFacebook = getWithEH(object, "blockFacebook").equals("1");
        this.blockLinkedIn = getWithEH(object, "blockLinkedIn").equals("1");
        this.blockPassword = getWithEH(object, "blockPassword").equals("1");

        this.accessLog = getWithEH(object, "accessLog").equals("1");
        this.ticket = getWithEH(object, "ticket").equals("1");

        // Only replaced when the key exists, so through the constructors a JSON without "tabs"
        // keeps the "[]" from full(true); a "tabs" value that is not an array makes getAsJsonArray
        // throw.
        if (object.has("tabs")) this.tabs = object.getAsJsonArray("tabs").toString();
    }

    /**
     * Only the true branch does anything. It sets fixed defaults: feedback, schedule, speaker,
     * networking, multipleEvents, searchBar, confirmationEmail, offlinePush, aboutUs, blockChats,
     * whatsApp, blockFavorites and ad are on; nearly everything else is off.
     */
    private void full(boolean bool) {
        if (bool) {
            this.id = 1;
            this.eventID = -1;

            this.feedback = true;
            this.presence = false;
            this.material = false;
            this.question = false;
            this.comment = false;
            this.schedule = true;
            this.quiz = false;
            this.speaker = true;
            this.sponsor = false;
            this.networking = true;
            this.multipleEvents = true;

            this.blockSharing = false;

            this.presenters = "SPEAKER";

            this.searchBar = true;

            this.facebookLogin = false;
            this.linkedInLogin = false;
            this.twitterLogin = false;
            this.qrCodeLogin = false;
            this.confirmationEmail = true;
            this.offlinePush = true;
            this.meeting = false;
            this.aboutUs = true;
            this.stream = false;
            this.photo = false;
            this.feed = false;
            this.blockChats = true;
            this.whatsApp = true;
            this.blockFavorites = true;
            this.ad = true;
            this.quickMenu = false;
            this.quickPreview = false;
            this.meetingAdminDismiss = false;
            this.ranking = false;

            this.blockSchedule = false;

            this.scanner = false;
            this.checkIn = false;
            this.blockEmails = false;
            this.blockProfile = false;
            this.agreement = "";
            this.oneTimeLogin = false;
            this.blockLogout = false;
            this.blockTelephones = false;
            this.registration = false;
            // An empty JSON array, so tab queries on a default Tool return an empty list instead
            // of failing to parse.
            this.tabs = "[]";
            this.qrCode = false;
            this.dataCollector = false;
            this.proximity = false;

            this.customTabs = false;
            this.flight = false;
            this.shuttle = false;
            this.lodging = false;
            this.itinerary = false;

            this.beacon = false;

            this.username = false;
            this.preQualify = false;

            this.form = false;
            this.accessControl = false;
            this.splitSchedule = false;

            this.blockFacebook = false;
            this.blockLinkedIn = false;
            this.blockPassword = false;

            this.accessLog = false;
            this.ticket = false;
        }
    }

    /**
     * Only posts a load request on the default EventBus and returns at once; it does not change
     * any Tool itself.
     */
    public static void refreshTool(Integer eventID, Context context) {
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(context, eventID));
    }

    /**
     * Delivered on the main thread, and only to an instance registered with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolSave(CompanyService.ToolSaveEvent event) {
        Log.d(TAG, "onToolSave triggered");

        // Without a context nothing can be saved or stored, so the event is dropped.
        if (event.context == null) return;
        // An empty response body leaves the stored tool unchanged and posts no ToolLoadedEvent.
        if (event.response.body() != null) {
            Tool tool = new Tool(event.response.body().self);
            // The tool is saved and handed to GlobalContents before ToolLoadedEvent is posted, so
            // listeners reacting to that event run after both steps.
            saveToBD(tool, event.context);
            GlobalContents.setTool(tool, event.context);
            EventBus.getDefault().post(new CompanyService.ToolLoadedEvent());
        }
    }

    /**
     * Synchronized on the receiver rather than on obj, so calls made through two different Tool
     * instances are not serialized against each other.
     */
    public synchronized void saveToBD(Tool obj, Context context) {
        DatabaseHelper helper = ContentHelper.getDbHelper(context);

        try{
            Dao<Tool, Integer> dao2 = helper.getToolDao();
            // Clears the whole table before writing, which keeps at most one row. If
            // createOrUpdate then fails, the table stays empty and the SQLException is only
            // printed.
            dao2.deleteBuilder().delete();
            dao2.createOrUpdate(obj);
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists this instance through the same delete-then-write path.
     */
    public void saveToBD(Context context) {
        saveToBD(this, context);
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getTools() { return tools; }

    /**
     * Replaces the raw JSON only; the flags and tabs keep their values until init() is called
     * again.
     */
    public void setTools(String tools) {
        this.tools = tools;
    }

    public boolean isFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public boolean isPresence() {
        return presence;
    }

    public void setPresence(boolean presence) {
        this.presence = presence;
    }

    public boolean isMaterial() {
        return material;
    }

    public void setMaterial(boolean material) {
        this.material = material;
    }

    public boolean isQuestion() {
        return question;
    }

    public void setQuestion(boolean question) {
        this.question = question;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public boolean isQuiz() {
        return quiz;
    }

    public void setQuiz(boolean quiz) {
        this.quiz = quiz;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public boolean isSponsor() {
        return sponsor;
    }

    public void setSponsor(boolean sponsor) {
        this.sponsor = sponsor;
    }

    public boolean isNetworking() {
        return networking;
    }

    public void setNetworking(boolean networking) {
        this.networking = networking;
    }

    public boolean isMultipleEvents() {
        return multipleEvents;
    }

    public void setMultipleEvents(boolean multipleEvents) {
        this.multipleEvents = multipleEvents;
    }

    public boolean isBlockSharing() {
        return blockSharing;
    }

    public void setBlockSharing(boolean blockSharing) {
        this.blockSharing = blockSharing;
    }

    public boolean isSearchBar() {
        return searchBar;
    }

    public void setSearchBar(boolean searchBar) {
        this.searchBar = searchBar;
    }

    public boolean isFacebookLogin() {
        return facebookLogin;
    }

    public void setFacebookLogin(boolean facebookLogin) {
        this.facebookLogin = facebookLogin;
    }

    public boolean isLinkedInLogin() {
        return linkedInLogin;
    }

    public void setLinkedInLogin(boolean linkedInLogin) {
        this.linkedInLogin = linkedInLogin;
    }

    public boolean isTwitterLogin() {
        return twitterLogin;
    }

    public void setTwitterLogin(boolean twitterLogin) {
        this.twitterLogin = twitterLogin;
    }

    public boolean isQrCodeLogin() {
        return qrCodeLogin;
    }

    public void setQrCodeLogin(boolean qrCodeLogin) {
        this.qrCodeLogin = qrCodeLogin;
    }

    public boolean isConfirmationEmail() {
        return confirmationEmail;
    }

    public void setConfirmationEmail(boolean confirmationEmail) {
        this.confirmationEmail = confirmationEmail;
    }

    public boolean isOfflinePush() {
        return offlinePush;
    }

    public void setOfflinePush(boolean offlinePush) {
        this.offlinePush = offlinePush;
    }

    public boolean isMeeting() {
        return meeting;
    }

    public void setMeeting(boolean meeting) {
        this.meeting = meeting;
    }

    public boolean isAboutUs() {
        return aboutUs;
    }

    public void setAboutUs(boolean aboutUs) {
        this.aboutUs = aboutUs;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isFeed() {
        return feed;
    }

    public void setFeed(boolean feed) {
        this.feed = feed;
    }

    public boolean isBlockChats() {
        return blockChats;
    }

    public void setBlockChats(boolean blockChats) {
        this.blockChats = blockChats;
    }

    public boolean isWhatsApp() {
        return whatsApp;
    }

    public void setWhatsApp(boolean whatsApp) {
        this.whatsApp = whatsApp;
    }

    public boolean isBlockFavorites() {
        return blockFavorites;
    }

    public void setBlockFavorites(boolean blockFavorites) {
        this.blockFavorites = blockFavorites;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public boolean isMeetingAdminDismiss() {
        return meetingAdminDismiss;
    }

    public void setMeetingAdminDismiss(boolean meetingAdminDismiss) {
        this.meetingAdminDismiss = meetingAdminDismiss;
    }

    public boolean isQuickPreview() {
        return quickPreview;
    }

    public void setQuickPreview(boolean quickPreview) {
        this.quickPreview = quickPreview;
    }

    public boolean isRanking() {
        return ranking;
    }

    public void setRanking(boolean ranking) {
        this.ranking = ranking;
    }

    public boolean isBlockSchedule() {
        return blockSchedule;
    }

    public void setBlockSchedule(boolean blockSchedule) {
        this.blockSchedule = blockSchedule;
    }

    public boolean isScanner() {
        return scanner;
    }

    public void setScanner(boolean scanner) {
        this.scanner = scanner;
    }

    public boolean isCheckIn() {
        return checkIn;
    }

    public void setCheckIn(boolean checkIn) {
        this.checkIn = checkIn;
    }

    public boolean isBlockEmails() {
        return blockEmails;
    }

    public void setBlockEmails(boolean blockEmails) {
        this.blockEmails = blockEmails;
    }

    public boolean isBlockProfile() {
        return blockProfile;
    }

    public void setBlockProfile(boolean blockProfile) {
        this.blockProfile = blockProfile;
    }

    public boolean isOneTimeLogin() {
        return oneTimeLogin;
    }

    public void setOneTimeLogin(boolean oneTimeLogin) {
        this.oneTimeLogin = oneTimeLogin;
    }

    public boolean isBlockLogout() {
        return blockLogout;
    }

    public void setBlockLogout(boolean blockLogout) {
        this.blockLogout = blockLogout;
    }

    public boolean isBlockTelephones() {
        return blockTelephones;
    }

    public void setBlockTelephones(boolean blockTelephones) {
        this.blockTelephones = blockTelephones;
    }

    public boolean isBlockFacebook() {
        return blockFacebook;
    }

    public void setBlockFacebook(boolean blockFacebook) {
        this.blockFacebook = blockFacebook;
    }

    public boolean isBlockLinkedIn() {
        return blockLinkedIn;
    }

    public void setBlockLinkedIn(boolean blockLinkedIn) {
        this.blockLinkedIn = blockLinkedIn;
    }

    public boolean isBlockPassword() {
        return blockPassword;
    }

    public void setBlockPassword(boolean blockPassword) {
        this.blockPassword = blockPassword;
    }

    public boolean isRegistration() {
        return registration;
    }

    public void setRegistration(boolean registration) {
        this.registration = registration;
    }

    public boolean isCustomTabs() {
        return customTabs;
    }

    public void setCustomTabs(boolean customTabs) {
        this.customTabs = customTabs;
    }

    public boolean isFlight() {
        return flight;
    }

    public void setFlight(boolean flight) {
        this.flight = flight;
    }

    public boolean isShuttle() {
        return shuttle;
    }

    public void setShuttle(boolean shuttle) {
        this.shuttle = shuttle;
    }

    public boolean isLodging() {
        return lodging;
    }

    public void setLodging(boolean lodging) {
        this.lodging = lodging;
    }

    public boolean isItinerary() {
        return itinerary;
    }

    public void setItinerary(boolean itinerary) {
        this.itinerary = itinerary;
    }

    public boolean isBeacon() {
        return beacon;
    }

    public void setBeacon(boolean beacon) {
        this.beacon = beacon;
    }

    public void setUsername(boolean username) {
        this.username = username;
    }

    public boolean isForm() {
        return form;
    }

    public void setForm(boolean form) {
        this.form = form;
    }

    public boolean isAccessControl() {
        return accessControl;
    }

    public void setAccessControl(boolean accessControl) {
        this.accessControl = accessControl;
    }

    public boolean isSplitSchedule() {
        return splitSchedule;
    }

    public void setSplitSchedule(boolean splitSchedule) {
        this.splitSchedule = splitSchedule;
    }

    public boolean isNfc() {
        return nfc;
    }

    public void setNfc(boolean nfc) {
        this.nfc = nfc;
    }


    public boolean isRegistrationOpen() {
        return registrationOpen;
    }

    public void setRegistrationOpen(boolean registrationOpen) {
        this.registrationOpen = registrationOpen;
    }

    public boolean isRegistrationRSVP() {
        return registrationRSVP;
    }

    public void setRegistrationRSVP(boolean registrationRSVP) {
        this.registrationRSVP = registrationRSVP;
    }

    public boolean isRegistrationEdits() {
        return registrationEdits;
    }

    public void setRegistrationEdits(boolean registrationEdits) {
        this.registrationEdits = registrationEdits;
    }

    public boolean isGamification() {
        return gamification;
    }

    public void setGamification(boolean gamification) {
        this.gamification = gamification;
    }

    public boolean isQuickMenu() {
        return quickMenu;
    }

    public void setQuickMenu(boolean quickMenu) {
        this.quickMenu = quickMenu;
    }

    public boolean isVoucher() {
        return voucher;
    }

    public void setVoucher(boolean voucher) {
        this.voucher = voucher;
    }

    public boolean isHideFullRooms() {
        return hideFullRooms;
    }

    public void setHideFullRooms(boolean hideFullRooms) {
        this.hideFullRooms = hideFullRooms;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isChat() {
        return chat;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    public String getPresenters() {
        return presenters;
    }

    public void setPresenters(String presenters) {
        this.presenters = presenters;
    }

    public String getTabs() {
        return tabs;
    }

    /**
     * Stored as given; the tab methods later parse it as a JSON array and fail or fall back when
     * it is not one.
     */
    public void setTabs(String tabs) {
        this.tabs = tabs;
    }

    public String getAgreement() {
        return agreement;
    }

    /**
     * Fills an empty agreement from the app's string resource and keeps it in the field, so later
     * getAgreement() calls return the resource text as well.
     */
    public String getAgreement(Context context) {
        if (agreement.equals("")) agreement = context.getString(R.string.agreement);
        return agreement;
    }

    public boolean isQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    public boolean isDataCollector() {
        return dataCollector;
    }

    public void setDataCollector(boolean dataCollector) {
        this.dataCollector = dataCollector;
    }

    public boolean isProximity() {
        return proximity;
    }

    public void setProximity(boolean proximity) {
        this.proximity = proximity;
    }

    public boolean isUsername() {
        return username;
    }

    public boolean isPreQualify() {
        return preQualify;
    }

    public void setPreQualify(boolean preQualify) {
        this.preQualify = preQualify;
    }

    public boolean isAccessLog() {
        return accessLog;
    }

    public void setAccessLog(boolean accessLog) {
        this.accessLog = accessLog;
    }

    public boolean isTicket() {
        return ticket;
    }

    public void setTicket(boolean ticket) {
        this.ticket = ticket;
    }

    /**
     * Takes the tab at position 0 without any role filtering.
     */
    public Tab getFirstTab() {
        try {
            // An empty tab list makes get(0) throw, as does unparsable tabs text; both cases fall
            // through to the catch.
            return getTabRange(0, 1, null, null).get(0);
        } catch (Exception e) {
            // Fallback when no first tab can be read: a "feed" tab with id 0, text "Feed" and
            // empty link, icon and translations.
            return new Tab(0L, "feed", "Feed", "", "", "");
        }
    }

    /**
     * Finds a tab by its "tab" name, ignoring case, or a link tab by its "link_N" reference. Any
     * missing key or parse failure is printed and the result is null.
     */
    public Tab getTabForRef(String ref) {
        // Lowercased before the try block, so a null ref throws to the caller instead of returning
        // null.
        ref = ref.toLowerCase();
        try {
            JsonArray tabArray = new JsonParser().parse(tabs).getAsJsonArray();
            // link tabs are addressed as "link_N", N counting the link tabs seen so far
            int counting = 1;
            for (int i = 0; i < tabArray.size(); i ++) {
                JsonObject tab = tabArray.get(i).getAsJsonObject();
                // Exact name matches are checked first. A ref of "link" therefore returns the
                // first link tab through this branch.
                if (tab.get("tab").getAsString().toLowerCase().equals(ref)) {
                    String translations = "";
                    if (tab.has("translations")) translations = tab.get("translations").toString();
                    return new Tab(tab.get("eventTabID").getAsLong(), tab.get("tab").getAsString(), tab.get("text").getAsString(), tab.get("link").getAsString(), tab.get("icon").getAsString(), translations);
                } else if (tab.get("tab").getAsString().toLowerCase().equals("link") && ref.contains("link_")) {
                    // The first link tab is seen with counting == 1 and is skipped here. With tabs
                    // [feed, link A, link B], "link_2" skips A (counting becomes 2) and matches B,
                    // while "link_1" matches nothing and returns null.
                    if (counting != 1) {
                        if ((tab.get("tab").getAsString().toLowerCase() + "_" + counting).equals(ref)) {
                            String translations = "";
                            if (tab.has("translations")) translations = tab.get("translations").toString();
                            return new Tab(tab.get("eventTabID").getAsLong(), tab.get("tab").getAsString(), tab.get("text").getAsString(), tab.get("link").getAsString(), tab.get("icon").getAsString(), translations);
                        }
                    }
                    // Advances for every link tab seen while a "link_" ref is being searched.
                    counting++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when no tab matches or when reading a tab threw.
        return null;
    }

    /**
     * Takes positions 0 to 3. A tab hidden by the role checks is not replaced by a later one, so
     * the bar can hold fewer than four tabs.
     */
    public List<Tab> getBottomBarTabs(Person person, Context context) {
        return getTabRange(0, 4, person, context);
    }

    /**
     * Takes every tab from position 4 on, with the same role filtering as the bottom bar.
     */
    public List<Tab> getMenuTabs(Person person, Context context) {
        return getTabRange(4, -1, person, context);
    }

    /**
     * Collects tabs whose positions are at least initial and below limit; limit is an absolute
     * index, not a count. Role filtering applies only when both person and context are given.
     */
    public List<Tab> getTabRange(int initial, int limit, Person person, Context context) {
        List<Tab> tabList = new ArrayList<>();
        // -1 means no upper bound, replaced by the cap 1000; for getMenuTabs with 12 tabs this
        // yields positions 4 to 11.
        if (limit == -1) limit = 1000;

        // Parsed outside the per-tab try, so invalid tabs text throws to the caller, which is how
        // getFirstTab ends up in its fallback.
        JsonArray tabArray = new JsonParser().parse(tabs).getAsJsonArray();
        for (int i = initial; i < tabArray.size() && i < limit; i ++) {
            try {
                JsonObject tab = tabArray.get(i).getAsJsonObject();

                // Passing null for either argument shows every tab in range, as getFirstTab does.
                if (person != null && context != null) {
                    // dataCollector needs a sponsor, collector or admin. checkIn and accessControl
                    // below need a collector or admin.
                    if (tab.get("tab").getAsString().equals("dataCollector") &&
                            !(person.isSponsor() || person.isCollector() || person.isAdmin())) {
                        continue;
                    } else if (tab.get("tab").getAsString().equals("checkIn") &&
                                    !(person.isCollector() || person.isAdmin())) {
                        continue;

                    } else if (tab.get("tab").getAsString().equals("accessControl") &&
                                    !(person.isCollector() || person.isAdmin())) {
                        continue;
                    }
                }

                // An absent "translations" key gives ""; a present one is kept as its JSON text.
                String translations = "";
                if (tab.has("translations")) translations = tab.get("translations").toString();
                tabList.add(new Tab(tab.get("eventTabID").getAsLong(), tab.get("tab").getAsString(), tab.get("text").getAsString(), tab.get("link").getAsString(), tab.get("icon").getAsString(), translations));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return tabList;
    }

    /**
     * Looks up a tab's display text by name, ignoring case. It returns defaultText when tabs
     * cannot be parsed, when no tab matches, or when the matching tab's text is empty and no
     * translation was read.
     */
    public String getTabText(String name, String defaultText) {
        String language = Locale.getDefault().getLanguage();
        try {
            JSONArray tabArray = new JSONArray(tabs);
            for (int i = 0; i < tabArray.length(); i ++) {
                // Uses org.json here. A tab object without "tab" throws to the outer catch, which
                // returns defaultText and stops the scan even if a later tab would match.
                if (tabArray.getJSONObject(i).getString("tab").toLowerCase().equals(name.toLowerCase())) {
                    try {
                        // Tries the translated "text" from the tab's "translations" array, with
                        // the tab's own text passed as the fallback; a missing "translations" key
                        // throws and goes to the plain text below.
                        return AbstractModel.getTranslatedObject(new JsonParser().parse(tabArray.getJSONObject(i).get("translations").toString()).getAsJsonArray(), "text", tabArray.getJSONObject(i).getString("text"));
                    } catch (Exception e) {
                        // Plain text fallback. An empty string here is replaced by defaultText.
                        String text = tabArray.getJSONObject(i).getString("text");
                        if (text.equals("")) text = defaultText;
                        return text;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside the translation attempt, such as tabs not being a JSON array,
            // gives defaultText.
            return defaultText;
        }

        // Reached when no tab name matched.
        return defaultText;
    }
}
