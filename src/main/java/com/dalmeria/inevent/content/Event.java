/*
 * Represents one event: a local database row built from a server JSON object, and the point from
 * which the event's server requests are sent. Both constructors copy the same keys into the
 * persisted fields and keep the raw JSON text, which toString later returns. Each request method
 * fills an HttpClientHelper with an action and parameters and passes it to the given DefAPI, so
 * replies reach the API's delegate receiver instead of returning here. saveToBD and
 * onEventListSave write events through the shared DatabaseHelper, and populatePeople and
 * populateSpeakers read related rows into fields that stay null until they are called.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONObject;

public class Event extends TranslatableModel {
	public static final String
		TAG = "Event",
		ID_FIELD_NAME = "id";

	/**
	 * Most values, including flag-like ones such as active, approved and level, are kept as the
	 * server's strings; helpers like isAdmin and isApproved compare them with literal codes.
	 */
	@DatabaseField
	private String name, nickname, cname, agreement, email, description, cover, dateBegin, dateEnd,
		enrollmentBegin, enrollmentEnd, timezone, latitude, longitude, address, city, state, spot,
		fugleman, ebEventID, ticketURL, website, facebook, twitter, active, isPublic, password,
		sandbox, level, approved, entries, wireless, accessEnd;
	
	/**
	 * Primary key, so createOrUpdate in saveToBD replaces the stored row with the same eventID
	 * instead of adding a duplicate.
	 */
	@DatabaseField(id = true)
	private int eventID;
	
	@DatabaseField
	private boolean
		requiresTicket,
		automaticEnrollment,
		hasTag,
		hasForm,
		filled,
		sponsor,
		presential;

	@DatabaseField
	private int
		pos,
		systemLevel,
		companyLevel;

	/**
	 * Raw JSON text captured at construction and persisted with the row, so toString still works
	 * on events read back from the database.
	 */
	@DatabaseField
	private String json;

	/**
	 * Not persisted; stays null until populatePeople or setPeople fills it.
	 */
	private List
		<Person> people = null;
		
	/**
	 * Not persisted; stays null until populateSpeakers or setSpeakers fills it.
	 */
	private List
		<Speaker> speakers = null;

	/**
	 * Neither ticket nor coverBm has a DatabaseField annotation, so neither survives a save and
	 * reload.
	 */
	private Ticket ticket;
	
	private Bitmap coverBm;

	/**
	 * ORMLite builds rows read from the database through this no-argument constructor, then sets
	 * the annotated fields itself.
	 */
	public Event(){}
	
	/**
	 * Maps a Gson object onto the fields; the org.json constructor below repeats the same mapping,
	 * so a key added or renamed in one must be changed in the other.
	 */
	public Event(JsonObject json){
		super(json);

		// Fallbacks handed to parseInt for absent or unparsable numbers: both levels fall back to
		// 1, while pos and eventID fall back to 0.
		int companyLevelDef = 1;
		int systemLevelDef = 1;		
		int posDef = 0;
		int eventIDDef = 0;

		this.eventID = parseInt(this.getWithEH(json, "eventID"), eventIDDef);
		this.name = this.getWithEH(json, "name");
		this.cname = this.getWithEH(json, "cname");
		this.nickname = this.getWithEH(json, "nickname");
		this.agreement = this.getWithEH(json, "agreement");
		this.email = this.getWithEH(json, "email");
		this.description = this.getWithEH(json, "description");
		this.cover = this.getWithEH(json, "cover");
		this.dateBegin = this.getWithEH(json, "dateBegin");
		this.dateEnd = this.getWithEH(json, "dateEnd");
		this.enrollmentBegin = this.getWithEH(json, "enrollmentBegin");
		this.enrollmentEnd = this.getWithEH(json, "enrollmentEnd");
		this.timezone = this.getWithEH(json, "timezone");
		this.latitude = this.getWithEH(json, "latitude");
		this.longitude = this.getWithEH(json, "longitude");
		this.address = this.getWithEH(json, "address");
		this.city = this.getWithEH(json, "city");
		this.state = this.getWithEH(json, "state");
		this.spot = this.getWithEH(json, "spot");
		this.fugleman = this.getWithEH(json, "fugleman");
		// Boolean columns are true only when the server sends exactly "1"; any other string, for
		// example "true" or "0", gives false.
		this.requiresTicket = this.getWithEH(json, "requiresTicket").equals("1");
		this.ebEventID = this.getWithEH(json, "ebEventID");
		this.ticketURL = this.getWithEH(json, "ticketURL");
		this.website = this.getWithEH(json, "website");
		this.facebook = this.getWithEH(json, "facebook");
		this.twitter = this.getWithEH(json, "twitter");
		this.active = this.getWithEH(json, "active");
		// Two JSON keys differ from their field names: "public" feeds isPublic and "accessCode"
		// feeds password.
		this.isPublic = this.getWithEH(json, "public");
		this.password = this.getWithEH(json, "accessCode");
		this.sandbox = this.getWithEH(json, "sandbox");
		this.level = this.getWithEH(json, "level");
		this.approved = this.getWithEH(json, "approved");
		this.entries = this.getWithEH(json, "entries");
		this.automaticEnrollment = this.getWithEH(json, "automaticEnrollment").equals("1");
		this.wireless = this.getWithEH(json, "wireless");
		this.filled = this.getWithEH(json, "filled").equals("1");
		this.sponsor = this.getWithEH(json, "sponsor").equals("1");
		this.hasTag = this.getWithEH(json, "hasTag").equals("1");
		this.hasForm = this.getWithEH(json, "hasForm").equals("1");
		this.accessEnd = this.getWithEH(json, "accessEnd");
		this.presential = this.getWithEH(json, "presential").equals("1");

		this.companyLevel = parseInt(this.getWithEH(json, "companyLevel"), companyLevelDef);
		this.systemLevel = parseInt(this.getWithEH(json, "systemLevel"), systemLevelDef);

		this.json = json.toString();
		this.pos = parseInt(this.getWithEH(json, "pos"), posDef);
	}

	/**
	 * Same mapping and defaults as the Gson constructor, read from an org.json object instead.
	 */
	public Event(JSONObject json){
		super(json);

		int companyLevelDef = 1;
		int systemLevelDef = 1;
		
		int posDef = 0;
		int eventIDDef = 0;

		this.eventID = parseInt(this.getWithEH(json, "eventID"), eventIDDef);
		this.name = this.getWithEH(json, "name");
		this.cname = this.getWithEH(json, "cname");
		this.nickname = this.getWithEH(json, "nickname");
		this.agreement = this.getWithEH(json, "agreement");
		this.email = this.getWithEH(json, "email");
		this.description = this.getWithEH(json, "description");
		this.cover = this.getWithEH(json, "cover");
		this.dateBegin = this.getWithEH(json, "dateBegin");
		this.dateEnd = this.getWithEH(json, "dateEnd");
		this.enrollmentBegin = this.getWithEH(json, "enrollmentBegin");
		this.enrollmentEnd = this.getWithEH(json, "enrollmentEnd");
		this.timezone = this.getWithEH(json, "timezone");
		this.latitude = this.getWithEH(json, "latitude");
		this.longitude = this.getWithEH(json, "longitude");
		this.address = this.getWithEH(json, "address");
		this.city = this.getWithEH(json, "city");
		this.state = this.getWithEH(json, "state");
		this.spot = this.getWithEH(json, "spot");
		this.fugleman = this.getWithEH(json, "fugleman");
		this.requiresTicket = this.getWithEH(json, "requiresTicket").equals("1");
		this.ebEventID = this.getWithEH(json, "ebEventID");
		this.ticketURL = this.getWithEH(json, "ticketURL");
		this.website = this.getWithEH(json, "website");
		this.facebook = this.getWithEH(json, "facebook");
		this.twitter = this.getWithEH(json, "twitter");
		this.active = this.getWithEH(json, "active");
		this.isPublic = this.getWithEH(json, "public");
		this.password = this.getWithEH(json, "accessCode");
		this.sandbox = this.getWithEH(json, "sandbox");
		this.level = this.getWithEH(json, "level");
		this.approved = this.getWithEH(json, "approved");
		this.entries = this.getWithEH(json, "entries");
		this.automaticEnrollment = this.getWithEH(json, "automaticEnrollment").equals("1");
		this.wireless = this.getWithEH(json, "wireless");
		this.filled = this.getWithEH(json, "filled").equals("1");
		this.sponsor = this.getWithEH(json, "sponsor").equals("1");
		this.hasTag = this.getWithEH(json, "hasTag").equals("1");
		this.hasForm = this.getWithEH(json, "hasForm").equals("1");
		this.accessEnd = this.getWithEH(json, "accessEnd");
		this.presential = this.getWithEH(json, "presential").equals("1");

		this.companyLevel = parseInt(this.getWithEH(json, "companyLevel"), companyLevelDef);
		this.systemLevel = parseInt(this.getWithEH(json, "systemLevel"), systemLevelDef);

		this.json = json.toString();
		this.pos = parseInt(this.getWithEH(json, "pos"), posDef);
	}

	/**
	 * EventBus runs this on a background thread, so the database writes do not block the caller.
	 * It returns without saving when the context or the response body is null; otherwise every
	 * event in the body is saved with createOrUpdate, one row at a time.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventListSave(final EventService.EventListSaveEvent ev) {
		Log.d(TAG, "onEventListSave triggered");
		if (ev.context == null) {
			return;
		}
		if (ev.response.body() == null) {
			return;
		}
		for (Event event : ev.response.body()) {
			event.saveToBD(ev.context);
		}
	}

	/**
	 * Returns the JSON stored at construction or loaded from the json column, not a summary built
	 * from the current fields, so setter changes do not show here.
	 */
	public String toString(){
		return this.json;
	}
	
	/**
	 * Same as populatePeople(dbHelper, false): no filter, only the name ordering.
	 */
	public void populatePeople( DatabaseHelper dbHelper ) throws SQLException{
		populatePeople(dbHelper, false);
	}

	/**
	 * Reads Person rows ordered by name ascending; when sort is true it also keeps only rows whose
	 * downloaded column is true. The query has no event condition, and it replaces people with
	 * whatever list the DAO returns.
	 */
	public void populatePeople( DatabaseHelper dbHelper, boolean sort ) throws SQLException{
		QueryBuilder<Person, Integer> personQueryBuilder = dbHelper.getPersonDao().queryBuilder();
		if(sort){
			personQueryBuilder.where().eq("downloaded", true);
		}
		personQueryBuilder.orderBy("name", true);

		PreparedQuery<Person> personPrepQuery = personQueryBuilder.prepare();
		List
			<Person> results = dbHelper.getPersonDao().query(personPrepQuery);

		this.people = results;
	}
	
	/**
	 * Reads speakers linked to this event by joining SpeakerEvent rows whose event_id equals
	 * getEventID, then orders them with Speaker.sortSpeakers before storing them in speakers.
	 */
	public void populateSpeakers( DatabaseHelper dbHelper ) throws SQLException{

		QueryBuilder<SpeakerEvent, Integer> subQb = dbHelper.getSpeakerEventDao().queryBuilder();
		subQb.where().eq("event_id", this.getEventID());

		QueryBuilder<Speaker, Integer> speakerQueryBuilder = dbHelper.getSpeakerDao().queryBuilder();
		speakerQueryBuilder.join(subQb);

		PreparedQuery<Speaker> speakerPrepQuery = speakerQueryBuilder.prepare();
		List
			<Speaker> results = dbHelper.getSpeakerDao().query(speakerPrepQuery);

		if(results!=null){
			Speaker.sortSpeakers(results);
		}

		this.speakers = results;
	}

	/**
	 * Appends the nickname and "/form.php" to the base website; with nickname "conf" the result is
	 * the base followed by "conf/form.php".
	 */
	public String getEnrollmentFormUrl(){
		return NetworkHelper.baseWebsite()+this.getNickname()+"/form.php";
	}

	/**
	 * Static variant of refresh: the caller supplies the event ID as a string, so no Event
	 * instance is needed.
	 */
	public static void get(String idToken, String eventID, DefAPI api){
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "event.get");
        cnx.addParamForGet("tokenID", idToken);
        cnx.addParamForGet("eventID", eventID);

        api.newRequest(cnx, 0, api.getDelegateReceiver());
    }

	/**
	 * Sends one event.edit request for each key, each carrying that field's current value as a
	 * POST parameter. Reflection failures from getValueOfField propagate to the caller. The String
	 * cast throws ClassCastException for a non-String field such as eventID or the boolean flags.
	 * Requests sent before the failing key have already been queued.
	 */
	public void edit(String idToken, String[] keys, DefAPI api) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException{
		for(String key : keys){
            HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
            cnx.addParamForGet("action", "event.edit");
            cnx.addParamForGet("tokenID", idToken);
            cnx.addParamForGet("eventID", String.valueOf(this.getEventID()));
            cnx.addParamForGet("key", key);
            cnx.addParamForPost("value", (String) this.getValueOfField(key));

            // Request type 1 is used by every method in this class that adds a POST parameter
            // (edit, checkAccessCode, ticket); the GET-only calls pass 0.
            api.newRequest(cnx, 1, api.getDelegateReceiver());
		}
	}

	public void bind(String idToken, DefAPI api){
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "event.person.bind");
        cnx.addParamForGet("tokenID", idToken);
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));

        api.newRequest(cnx, 0, api.getDelegateReceiver());
	}
    
    /**
     * Asks the server for this event's data again; the reply goes to the API's delegate receiver
     * and does not update this object directly.
     */
    public void refresh(String idToken, DefAPI api){
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "event.get");
        cnx.addParamForGet("tokenID", idToken);
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));

        api.newRequest(cnx, 0, api.getDelegateReceiver());
    }

    /**
     * Same request without a tokenID parameter.
     */
    public void refresh(DefAPI api){
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "event.get");
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));

        api.newRequest(cnx, 0, api.getDelegateReceiver());
    }

    /**
     * Requests only the people the server selects as "approved" for this event.
     */
    public void getPeople(String idToken, DefAPI api){
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "event.person.find");
        cnx.addParamForGet("tokenID", idToken);
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));
        cnx.addParamForGet("selection", "approved");
        
        api.newRequest(cnx, 0, api.getDelegateReceiver());
    }
	
	/**
	 * Pages through news in fixed blocks of 20; the caller advances offset, for example 0, 20, 40
	 * for the first three pages.
	 */
	public void news(String selection, String idToken, int offset, DefAPI api){
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "news.find");
        cnx.addParamForGet("tokenID", idToken);
        cnx.addParamForGet("selection", selection);
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));
        cnx.addParamForGet("limit", String.valueOf(20));
        cnx.addParamForGet("offset", String.valueOf(offset));

        api.newRequest(cnx, 0, api.getDelegateReceiver());
	}
	
	/**
	 * Lists the activities the given person is enrolled in for this event; personID can differ
	 * from the token's own user.
	 */
	public void getActivitiesForPerson(String idToken, int personID, DefAPI api){
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "activity.find");
        cnx.addParamForGet("tokenID", idToken);
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));
		cnx.addParamForGet("personID", String.valueOf(personID));
        cnx.addParamForGet("selection", "enrolled");

        api.newRequest(cnx, 0, api.getDelegateReceiver());
	}
	
	/**
	 * Sends no tokenID, unlike most requests here.
	 */
	public void getAds(DefAPI api){
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "ad.find");
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));

        api.newRequest(cnx, 0, api.getDelegateReceiver());
	}

	public void getTags(String idToken, final DefAPI api){
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "tag.find");
        cnx.addParamForGet("tokenID", idToken);
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));        
        cnx.addParamForGet("selection", "all");

        api.newRequest(cnx, 0, api.getDelegateReceiver());
	}
	
	/**
	 * The code travels as a POST parameter rather than in the GET parameters.
	 */
	public void checkAccessCode(String idToken, String code, final DefAPI api){
		
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "event.checkAccessCode");
        cnx.addParamForGet("tokenID", idToken);
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));        
		cnx.addParamForPost("accessCode", code);

        api.newRequest(cnx, 1, api.getDelegateReceiver());
	}
	
	/**
	 * Static and not tied to this event: it filters by activity, and the sender argument is sent
	 * as the tokenID.
	 */
	public static void getFeedback(int activityID, String sender, final DefAPI api){
		
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "feedback.find");
        cnx.addParamForGet("tokenID", sender);
        cnx.addParamForGet("activityID", String.valueOf(activityID));
                
        api.newRequest(cnx, 0, api.getDelegateReceiver());
	}
	
	/**
	 * isUUID chooses the POST key: true sends the value as ebToken, false as ebCode; the other key
	 * is never sent.
	 */
	public void ticket(String idToken, String ebCode, boolean isUUID, DefAPI api){
		
        HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
        cnx.addParamForGet("action", "event.person.ticket");
        cnx.addParamForGet("tokenID", idToken);
        cnx.addParamForGet("eventID", String.valueOf(this.eventID));
		
		if(isUUID){
			cnx.addParamForPost("ebToken", ebCode);
		}
		else{
			cnx.addParamForPost("ebCode", ebCode);
		}

        api.newRequest(cnx, 1, api.getDelegateReceiver());
	}

	/**
	 * Inserts or replaces the row keyed by eventID; an SQLException is only printed, so the caller
	 * gets no sign that the save failed.
	 */
	public void saveToBD(Context context){
		DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);	
		try {
			dbHelper.getEventDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null context is ignored. A delete builder with no where clause removes every Event row,
	 * and any exception is printed and swallowed.
	 */
	public static void deleteAllEvents(Context context){
		if(context==null){
			return;
		}

		try{
			DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
			DeleteBuilder
				<Event, Integer> deleteBuilder = dbHelper.getEventDao().deleteBuilder();
			deleteBuilder.delete();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public int getSystemLevel() {
		return systemLevel;
	}

	public void setSystemLevel(int systemLevel) {
		this.systemLevel = systemLevel;
	}

	public int getCompanyLevel() {
		return companyLevel;
	}

	public void setCompanyLevel(int companyLevel) {
		this.companyLevel = companyLevel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAgreement() {
		return agreement;
	}

	public void setAgreement(String agreement) {
		this.agreement = agreement;
	}

	public String getDescription() {
		return getTranslated("description", this.description);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getDateBegin() {
		return dateBegin;
	}

	public void setDateBegin(String dateBegin) {
		this.dateBegin = dateBegin;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	/**
	 * Treats dateBegin as a count of seconds and converts it to milliseconds, for example "1500"
	 * gives 1500000. A null or non-numeric value throws NumberFormatException.
	 */
	public Long getDateBeginTS() {
		return Long.parseLong(this.getDateBegin()) * 1000L;
	}

	public Long getDateEndTS() {
		return Long.parseLong(this.getDateEnd()) * 1000L;
	}
	
	/**
	 * Calendar date of the begin instant as seen in UTC, not in the event's timezone field.
	 */
	public LocalDate getDateBeginLD(){
        LocalDate date = new LocalDate(this.getDateBeginTS(), DateTimeZone.UTC);

		return date;
    }

    /**
     * UTC calendar date of the end instant, with the same parsing rules as getDateEndTS.
     */
    public LocalDate getDateEndLD(){
        LocalDate date = new LocalDate(this.getDateEndTS(), DateTimeZone.UTC);

		return date;
    }

	public String getEnrollmentBegin() {
		return enrollmentBegin;
	}

	public void setEnrollmentBegin(String enrollmentBegin) {
		this.enrollmentBegin = enrollmentBegin;
	}

	public String getEnrollmentEnd() {
		return enrollmentEnd;
	}

	public void setEnrollmentEnd(String enrollmentEnd) {
		this.enrollmentEnd = enrollmentEnd;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSpot() {
		return spot;
	}

	public void setSpot(String spot) {
		this.spot = spot;
	}

	public String getFugleman() {
		return fugleman;
	}

	public void setFugleman(String fugleman) {
		this.fugleman = fugleman;
	}

	public String getTicketURL() {
		return ticketURL;
	}

	public void setTicketURL(String ticketURL) {
		this.ticketURL = ticketURL;
	}

	public String getFacebook() {
		return facebook;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	public String getTwitter() {
		return twitter;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(String isPublic) {
		this.isPublic = isPublic;
	}

	/**
	 * Unlike isAdmin and isApproved there is no null check, so this requires isPublic to be
	 * non-null and is true only for "1".
	 */
	public boolean isPublic() {
		return this.isPublic.equals("1");
	}

	public String getSandbox() {
		return sandbox;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * Only level "4" counts as admin; null or any other value gives false.
	 */
	public boolean isAdmin() {
		if(this.level != null){
			return this.level.equals("4");
		}
		return false;
	}

	public String getApproved() {
		return approved;
	}

	/**
	 * True only for "1"; null gives false.
	 */
	public boolean isApproved() {
		if(this.approved != null){
			return this.approved.equals("1");
		}
		return false;
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}

	public List<Person> getPeople() {
		return people;
	}

	public void setPeople(List<Person> people) {
		this.people = people;
	}

	public List<Speaker> getSpeakers() {
		return speakers;
	}

	public void setSpeakers(List<Speaker> speakers) {
		this.speakers = speakers;
	}

	public String getEntries() {
		return entries;
	}

	public void setEntries(String entries) {
		this.entries = entries;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRequiresTicket() {
		return requiresTicket;
	}

	public void setRequiresTicket(boolean requiresTicket) {
		this.requiresTicket = requiresTicket;
	}

	public String getEbEventID() {
		return ebEventID;
	}

	public void setEbEventID(String ebEventID) {
		this.ebEventID = ebEventID;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public boolean isAutomaticEnrollment() {
		return automaticEnrollment;
	}

	public void setAutomaticEnrollment(boolean automaticEnrollment) {
		this.automaticEnrollment = automaticEnrollment;
	}

	public boolean isHasTag() {
		return hasTag;
	}

	public void setHasTag(boolean hasTag) {
		this.hasTag = hasTag;
	}

	public boolean isHasForm() {
		return hasForm;
	}

	public void setHasForm(boolean hasForm) {
		this.hasForm = hasForm;
	}

	public String getWireless() {
		return wireless;
	}

	public void setWireless(String wireless) {
		this.wireless = wireless;
	}

	public boolean isFilled() {
		return filled;
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	public boolean isSponsor() {
		return sponsor;
	}

	public void setSponsor(boolean sponsor) {
		this.sponsor = sponsor;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getAccessEnd() {
		return accessEnd;
	}

	/**
	 * Stores its argument in accessEnd, not dateEnd, despite the parameter name.
	 */
	public void setAccessEnd(String dateEnd) {
		this.accessEnd = dateEnd;
	}

	/**
	 * Seconds-to-milliseconds conversion like getDateBeginTS, applied to accessEnd.
	 */
	public Long getAccessEndTS() {
		return Long.parseLong(this.getAccessEnd()) * 1000L;
	}

	public LocalDate getAccessEndLD(){
		LocalDate date = new LocalDate(this.getAccessEndTS(), DateTimeZone.UTC);

		return date;
	}

	public boolean isPresential() {
		return presential;
	}

	public void setPresential(boolean presential) {
		this.presential = presential;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	/**
	 * In-memory ad model with no database annotations. The JSON constructor fills only adID,
	 * exhibitorID and image, so main stays 0 unless setMain is called, and alreadySeen starts
	 * false for the caller to flip.
	 */
	public static class Advertisement extends AbstractModel{
        private int adID;
        private String exhibitorID;
        private String image;
        private int main;
        public boolean alreadySeen = false;

        public Advertisement(){

        }

        public Advertisement(JSONObject json){
            super();
            
            // An absent or unparsable adID falls back to 0.
            this.adID = parseInt(this.getWithEH(json, "adID"), 0);
            this.exhibitorID = this.getWithEH(json, "exhibitorID");
            this.image = this.getWithEH(json, "image");
        }

        public int getAdID() {
            return adID;
        }

        public void setAdID(int adID) {
            this.adID = adID;
        }

        public String getExhibitorID() {
            return exhibitorID;
        }

        public void setExhibitorID(String exhibitorID) {
            this.exhibitorID = exhibitorID;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public int getMain() {
            return main;
        }

        public void setMain(int main) {
            this.main = main;
        }        
    }

	/**
	 * Identity is the eventID alone: two events with the same ID are equal even if every other
	 * field differs.
	 */
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Event))
			return false;
		final Event other = (Event) obj;
		return eventID == other.eventID;
	}

	/**
	 * Returns the ID itself, which keeps equal events in the same hash bucket as equals requires.
	 */
	@Override
	public int hashCode() {
		return eventID;
	}

	/**
	 * Builds text such as "Mar 05 - Mar 07, 2017" from the begin and end timestamps. The year
	 * comes from the end date only, so a span crossing a new year shows just the end's year. On
	 * any exception it prints the trace and returns what was built so far, which is "" when the
	 * first format fails.
	 */
	public String getReadableDuration() {
		String date = "";
		try {
			Calendar dateBeginCalendar = Calendar.getInstance();
			dateBeginCalendar.setTimeInMillis(this.getDateBeginTS());
			Calendar dateEndCalendar = Calendar.getInstance();
			dateEndCalendar.setTimeInMillis(this.getDateEndTS());

			SimpleDateFormat monthFormat = UTCDate.format("MMM dd");
			date = monthFormat.format(dateBeginCalendar.getTime()) + " - " + monthFormat.format(dateEndCalendar.getTime());

			SimpleDateFormat yearFormat = UTCDate.format("yyyy");
			date += ", " + yearFormat.format(dateEndCalendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Always returns 0.
	 */
	@Override
	public long getDate() {
		return 0;
	}
}
