package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * A person as the API sends it: the signed-in user, an attendee of the current event or a guest.
 * getJson gives the same keys the constructors read, so a person stored as JSON reads back whole,
 * tokenID included.
 */
public class Person extends AbstractModel {
	public static final String
		TAG = "Person",
		ID_FIELD_NAME = "personID";

	public enum FAVORITE_SOURCE {
		scanner
	}

	public interface Service {
		@GET("?action=event.person.get")
		Call<Person> me(@Query("tokenID") String tokenID, @Query("eventID") String eventID);
	}

	@DatabaseField(id = true)
	private int personID;

	@DatabaseField
	private String
		tokenID = "", name = "", username = "", email = "", role = "", company = "", headline = "",
		image = "", telephone = "", city = "", summary = "", facebook = "", linkedIn = "",
		linkedInID = "", twitter = "", instagram = "", website = "", nfc = "", qrCode = "",
		ebQrCode = "", message = "", ticketName = "", ticketEntrance = "", enrollmentID = "",
		position = "", paid = "", rating = "", feedbackAnswer = "", feedbackTitle = "",
		feedbackSubtitle = "", feedbackExtra = "", voucherJson = "",
		asciiName = "", asciiEmail = "", asciiUsername = "", asciiFeedbackAnswer = "";

	/**
	 * tags and guests keep the raw JSON arrays. Each tag carries tagID, eventID, name, color and
	 * type; each guest is a person object.
	 */
	@DatabaseField
	private String tags = "[]", guests = "[]";

	/**
	 * "1" in the JSON sets a flag. isPrivate comes from the key "private", downloaded marks people
	 * saved from the networking lists.
	 */
	@DatabaseField
	private boolean
		isPrivate, favorite, downloaded, ally, twoFactor, approved, present, priori,
		lodgingRoomConfirmed;

	/**
	 * level holds the person's roles at the current event as bits: 4 admin (the value
	 * Event.isAdmin looks for), 8 sponsor, 16 collector, 32 check-in controller, 64 sponsor
	 * controller. companyLevel: 1 company user, 2 company admin.
	 */
	@DatabaseField
	private int level, companyLevel, meetingQuotaAmount, meetingQuotaRemaining;

	public Person() {}

	public Person(JsonObject json) {
		this.personID = parseInt(getWithEH(json, ID_FIELD_NAME), 0);
		this.tokenID = getWithEH(json, "tokenID");
		this.name = getWithEH(json, "name");
		this.username = getWithEH(json, "username");
		this.email = getWithEH(json, "email");
		this.role = getWithEH(json, "role");
		this.company = getWithEH(json, "company");
		this.headline = getWithEH(json, "headline");
		this.image = getWithEH(json, "image");
		this.telephone = getWithEH(json, "telephone");
		this.city = getWithEH(json, "city");
		this.summary = getWithEH(json, "summary");
		this.facebook = getWithEH(json, "facebook");
		this.linkedIn = getWithEH(json, "linkedIn");
		this.linkedInID = getWithEH(json, "linkedInID");
		this.twitter = getWithEH(json, "twitter");
		this.instagram = getWithEH(json, "instagram");
		this.website = getWithEH(json, "website");
		this.nfc = getWithEH(json, "nfc");
		this.qrCode = getWithEH(json, "qrCode");
		this.ebQrCode = getWithEH(json, "ebQrCode");
		this.message = getWithEH(json, "message");
		this.ticketName = getWithEH(json, "ticketName");
		this.ticketEntrance = getWithEH(json, "ticketEntrance");
		this.enrollmentID = getWithEH(json, "enrollmentID");
		this.position = getWithEH(json, "position");
		this.paid = getWithEH(json, "paid");
		this.rating = getWithEH(json, "rating");
		this.feedbackAnswer = getWithEH(json, "feedbackAnswer");
		this.feedbackTitle = getWithEH(json, "feedbackTitle");
		this.feedbackSubtitle = getWithEH(json, "feedbackSubtitle");
		this.feedbackExtra = getWithEH(json, "feedbackExtra");
		this.voucherJson = getWithEH(json, "voucherJson");
		if (json.has("tags")) this.tags = json.get("tags").toString();
		if (json.has("guests")) this.guests = json.get("guests").toString();

		this.isPrivate = getWithEH(json, "private").equals("1");
		this.favorite = getWithEH(json, "favorite").equals("1");
		this.downloaded = getWithEH(json, "downloaded").equals("1");
		this.ally = getWithEH(json, "ally").equals("1");
		this.twoFactor = getWithEH(json, "twoFactor").equals("1");
		this.approved = getWithEH(json, "approved").equals("1");
		this.present = getWithEH(json, "present").equals("1");
		this.priori = getWithEH(json, "priori").equals("1");
		this.lodgingRoomConfirmed = getWithEH(json, "lodgingRoomConfirmed").equals("1");

		this.level = parseInt(getWithEH(json, "level"), 0);
		this.companyLevel = parseInt(getWithEH(json, "companyLevel"), 0);
		this.meetingQuotaAmount = parseInt(getWithEH(json, "meetingQuotaAmount"), 0);
		this.meetingQuotaRemaining = parseInt(getWithEH(json, "meetingQuotaRemaining"), 0);

		this.asciiName = getAsAscii(name);
		this.asciiEmail = getAsAscii(email);
		this.asciiUsername = getAsAscii(username);
		this.asciiFeedbackAnswer = getAsAscii(feedbackAnswer);
	}

	public Person(JSONObject json) {
		this(new JsonParser().parse(json.toString()).getAsJsonObject());
	}

	/**
	 * Saves the people of a networking list, marked as downloaded, with their tags.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSavePeopleList(PersonService.PeopleListSaveEvent ev) {
		Log.d(TAG, "onSavePeopleList triggered");
		if (ev.context == null || ev.peopleList == null) {
			return;
		}
		for (Person person : ev.peopleList) {
			person.downloaded = true;
			person.saveToBD(ev.context);
			for (Tag tag : person.getTags()) {
				tag.saveToBD(ev.context);
				person.bindTag(tag, ev.context);
			}
		}
	}

	public String getJson() {
		JsonObject json = new JsonObject();
		json.addProperty(ID_FIELD_NAME, personID);
		json.addProperty("tokenID", tokenID);
		json.addProperty("name", name);
		json.addProperty("username", username);
		json.addProperty("email", email);
		json.addProperty("role", role);
		json.addProperty("company", company);
		json.addProperty("headline", headline);
		json.addProperty("image", image);
		json.addProperty("telephone", telephone);
		json.addProperty("city", city);
		json.addProperty("summary", summary);
		json.addProperty("facebook", facebook);
		json.addProperty("linkedIn", linkedIn);
		json.addProperty("linkedInID", linkedInID);
		json.addProperty("twitter", twitter);
		json.addProperty("instagram", instagram);
		json.addProperty("website", website);
		json.addProperty("nfc", nfc);
		json.addProperty("qrCode", qrCode);
		json.addProperty("ebQrCode", ebQrCode);
		json.addProperty("message", message);
		json.addProperty("ticketName", ticketName);
		json.addProperty("ticketEntrance", ticketEntrance);
		json.addProperty("enrollmentID", enrollmentID);
		json.addProperty("position", position);
		json.addProperty("paid", paid);
		json.addProperty("rating", rating);
		json.addProperty("feedbackAnswer", feedbackAnswer);
		json.addProperty("feedbackTitle", feedbackTitle);
		json.addProperty("feedbackSubtitle", feedbackSubtitle);
		json.addProperty("feedbackExtra", feedbackExtra);
		json.addProperty("voucherJson", voucherJson);
		json.add("tags", parseArray(tags));
		json.add("guests", parseArray(guests));
		json.addProperty("private", isPrivate ? "1" : "0");
		json.addProperty("favorite", favorite ? "1" : "0");
		json.addProperty("downloaded", downloaded ? "1" : "0");
		json.addProperty("ally", ally ? "1" : "0");
		json.addProperty("twoFactor", twoFactor ? "1" : "0");
		json.addProperty("approved", approved ? "1" : "0");
		json.addProperty("present", present ? "1" : "0");
		json.addProperty("priori", priori ? "1" : "0");
		json.addProperty("lodgingRoomConfirmed", lodgingRoomConfirmed ? "1" : "0");
		json.addProperty("level", level);
		json.addProperty("companyLevel", companyLevel);
		json.addProperty("meetingQuotaAmount", meetingQuotaAmount);
		json.addProperty("meetingQuotaRemaining", meetingQuotaRemaining);
		return json.toString();
	}

	public String toString() {
		return getJson();
	}

	/**
	 * Malformed or missing text gives an empty array.
	 */
	private static JsonArray parseArray(String text) {
		try {
			return new JsonParser().parse(text).getAsJsonArray();
		} catch (Exception e) {
			return new JsonArray();
		}
	}

	/**
	 * True when every bit of flag is set in level, e.g. checkLevel(12, 4) is true.
	 */
	public static boolean checkLevel(int level, int flag) {
		return (level & flag) == flag;
	}

	public static Service getService(Context context) {
		return NetworkHelper.getRetrofit(context).create(Service.class);
	}

	/**
	 * Null when the person is not stored or the database fails.
	 */
	public static Person getPersonById(Integer personID, Context context) {
		try {
			return ContentHelper.getDbHelper(context).getPersonDao().queryForId(personID);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Empties the local people cache.
	 */
	public static void cleanPeople(Context context) {
		try {
			ContentHelper.getDbHelper(context).getPersonDao().deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a meeting guest unless the person is stored already, so a fuller stored record (the
	 * signed-in user's, say) is not replaced by the guest entry.
	 */
	public static void saveFromMeeting(JsonObject guest, Context context) {
		try {
			ContentHelper.getDbHelper(context).getPersonDao().createIfNotExists(new Person(guest));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getPersonDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * -----------------------------------------------------------------------------------------
	 * api methods
	 * -----------------------------------------------------------------------------------------
	 */
	public static void get(String eventID, String tokenID, DefAPI api) {
		HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
		cnx.addParamForGet("action", "event.person.get");
		cnx.addParamForGet("tokenID", tokenID);
		cnx.addParamForGet("eventID", eventID);
		api.newRequest(cnx, 0, api.getDelegateReceiver());
	}

	/**
	 * Asks for another person of the event.
	 */
	public static void find(String eventID, String personID, String tokenID, DefAPI api) {
		HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
		cnx.addParamForGet("action", "event.person.get");
		cnx.addParamForGet("tokenID", tokenID);
		cnx.addParamForGet("eventID", eventID);
		cnx.addParamForGet("personID", personID);
		api.newRequest(cnx, 0, api.getDelegateReceiver());
	}

	/**
	 * Asks for this person at the event; the reply carries "data" with the person first.
	 */
	public void refresh(String eventID, DefAPI api) {
		get(eventID, tokenID, api);
	}

	/**
	 * The refreshed person comes back as PersonService.PersonEvent and replaces the stored
	 * authenticated user.
	 */
	public void refresh(Event event, Context context) {
		EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(this, event, context));
	}

	/**
	 * The reply holds "private" in data[0].
	 */
	public void loadPrivacy(int eventID, DefAPI api) {
		refresh(String.valueOf(eventID), api);
	}

	public void updatePrivacy(int eventID, boolean isPrivate, DefAPI api) {
		HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
		cnx.addParamForGet("action", "event.person.operate");
		cnx.addParamForGet("tokenID", tokenID);
		cnx.addParamForGet("eventID", String.valueOf(eventID));
		cnx.addParamForGet("key", "private");
		cnx.addParamForPost("value", isPrivate ? "1" : "0");
		api.newRequest(cnx, 1, api.getDelegateReceiver());
	}

	public void updateFacebook(String facebookToken, DefAPI api) {
		HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
		cnx.addParamForGet("action", "facebook.update");
		cnx.addParamForGet("tokenID", tokenID);
		cnx.addParamForGet("facebookToken", facebookToken);
		api.newRequest(cnx, 0, api.getDelegateReceiver());
	}

	/**
	 * Unbinds this device's push key from the person, as at sign-out.
	 */
	public void dismissThisDevice(Context context, DefAPI api) {
		HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
		cnx.addParamForGet("action", "person.device.dismiss");
		cnx.addParamForGet("companyID", String.valueOf(Constants.COMPANY_ID));
		cnx.addParamForGet("tokenID", tokenID);
		cnx.addParamForPost("model", FcmInstanceIDListenerService.MODEL_ANDROID);
		cnx.addParamForPost("deviceKey", FcmInstanceIDListenerService.getRegistrationId(context));
		api.newRequest(cnx, 1, api.getDelegateReceiver());
	}

	/**
	 * Marks this person as a favorite of user at the event, or removes the mark. The request goes
	 * out without waiting for its reply; saving the change locally is left to the caller.
	 */
	public void setFavorite(boolean favorite, Person user, Event event) {
		this.favorite = favorite;
		HttpClientHelper cnx = new HttpClientHelper(DefAPI.HOST);
		cnx.addParamForGet("action", favorite ? "person.favorite.bind" : "person.favorite.dismiss");
		cnx.addParamForGet("tokenID", user.getTokenID());
		cnx.addParamForGet("eventID", String.valueOf(event.getEventID()));
		cnx.addParamForGet("personID", String.valueOf(personID));
		new DefAPI.InEventAPIRequest(cnx, DefAPI.GET).execute("");
	}

	/**
	 * Checks this person in at the event (or out), as done by user: the flag is saved locally, on
	 * the person and on its person/event row, and the check-in goes out as an offline request.
	 */
	public void setPresent(Person user, Event event, boolean present, Context context) {
		this.present = present;
		saveToBD(context);

		try {
			Dao<PersonEvent, Integer> dao = ContentHelper.getDbHelper(context).getPersonEventDao();
			QueryBuilder<PersonEvent, Integer> qB = dao.queryBuilder();
			qB.where().eq(PersonEvent.PERSON_ID_FIELD_NAME, personID).and()
					.eq(PersonEvent.EVENT_ID_FIELD_NAME, event.getEventID());
			PersonEvent personEvent = qB.queryForFirst();
			if (personEvent == null) personEvent = new PersonEvent(this, event);
			personEvent.setPresent(present);
			personEvent.saveToBD(context);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		String date = String.valueOf(new Date().getTime() / 1000);
		if (present) {
			EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(user.getTokenID(), event.getEventID(), personID, date));
		} else {
			EventBus.getDefault().post(new CheckInOutService.CheckOutAtEventEvent(user.getTokenID(), event.getEventID(), personID, date));
		}
	}

	/**
	 * The tags of the JSON. A malformed entry ends the list there.
	 */
	public List<Tag> getTags() {
		List<Tag> list = new ArrayList<>();
		try {
			for (JsonElement tag : parseArray(tags)) {
				list.add(new Tag(tag.getAsJsonObject()));
			}
		} catch (Exception e) {
			// Do nothing
		}
		return list;
	}

	public List<Tag> getTags(Event event) {
		List<Tag> list = new ArrayList<>();
		for (Tag tag : getTags()) {
			if (tag.getEventID() == event.getEventID()) list.add(tag);
		}
		return list;
	}

	/**
	 * The tags bound to this person in the local database, by name. Empty on a database error.
	 */
	public List<Tag> getTags(Context context) {
		try {
			DatabaseHelper db = ContentHelper.getDbHelper(context);
			QueryBuilder<PersonTag, Integer> personTagQb = db.getPersonTagDao().queryBuilder();
			personTagQb.selectColumns(PersonTag.TAG_ID_FIELD_NAME);
			personTagQb.where().eq(PersonTag.PERSON_ID_FIELD_NAME, personID);

			QueryBuilder<Tag, Integer> tagQb = db.getTagDao().queryBuilder();
			tagQb.where().in(Tag.ID_FIELD_NAME, personTagQb);
			tagQb.orderBy(Tag.NAME_FIELD_NAME, true);
			return tagQb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Replaces the tags of the JSON; the database bindings are made by bindTag and dismissTag.
	 */
	public void setTags(List<Tag> tagList) {
		JsonArray array = new JsonArray();
		for (Tag tag : tagList) {
			JsonObject json = new JsonObject();
			json.addProperty("tagID", tag.getId());
			json.addProperty("eventID", tag.getEventID());
			json.addProperty("name", tag.getName());
			json.addProperty("color", tag.getColor());
			json.addProperty("type", tag.getType() != null ? tag.getType().name() : null);
			array.add(json);
		}
		this.tags = array.toString();
	}

	/**
	 * Tags are matched by id, as Tag.equals does.
	 */
	public boolean hasAnyOfTags(List<Tag> tagList, Context context) {
		return !Collections.disjoint(getTags(context), tagList);
	}

	/**
	 * Stores the person/tag link once; an existing link is kept.
	 */
	public void bindTag(Tag tag, Context context) {
		try {
			QueryBuilder<PersonTag, Integer> qB = ContentHelper.getDbHelper(context).getPersonTagDao().queryBuilder();
			qB.where().eq(PersonTag.PERSON_ID_FIELD_NAME, personID).and()
					.eq(PersonTag.TAG_ID_FIELD_NAME, tag.getId());
			if (qB.countOf() == 0) new PersonTag(this, tag).saveToBD(context);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void dismissTag(Tag tag, Context context) {
		try {
			DeleteBuilder<PersonTag, Integer> dB = ContentHelper.getDbHelper(context).getPersonTagDao().deleteBuilder();
			dB.where().eq(PersonTag.PERSON_ID_FIELD_NAME, personID).and()
					.eq(PersonTag.TAG_ID_FIELD_NAME, tag.getId());
			dB.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * query must already be normalized. Name, email, headline and the person's tags at the event
	 * are searched.
	 */
	public boolean isSimilar(String query, Event event) {
		if (normalize(name).contains(query) || normalize(email).contains(query)
				|| normalize(headline).contains(query)) {
			return true;
		}
		if (event != null) {
			for (Tag tag : getTags(event)) {
				if (normalize(tag.getName()).contains(query)) return true;
			}
		}
		return false;
	}

	/**
	 * Fills the {{name}}, {{role}}, {{company}} and {{headline}} placeholders of a message.
	 */
	public String tokenizeMessage(String message) {
		return message.replace("{{name}}", name)
			.replace("{{role}}", role)
			.replace("{{company}}", company)
			.replace("{{headline}}", headline);
	}

	/**
	 * First letters of the first and the last word of the name, e.g. "Ana Maria Silva" gives "AS".
	 */
	public String getInitials() {
		String[] words = name.trim().split("\\s+");
		String initials = words[0].isEmpty() ? "" : words[0].substring(0, 1);
		if (words.length > 1) initials += words[words.length - 1].substring(0, 1);
		return initials.toUpperCase();
	}

	/**
	 * The code to show as a QR code. When this copy has none yet, the stored one is used, which
	 * the voucher load keeps up to date.
	 */
	public String getQRCode(Context context) {
		if (qrCode.isEmpty()) {
			Person stored = getPersonById(personID, context);
			if (stored != null) return stored.getQrCode();
		}
		return qrCode;
	}

	public Intent getOpenFacebookIntent(Context context) {
		return openProfileIntent(context, "https://www.facebook.com/" + facebook, "com.facebook.katana");
	}

	public Intent getOpenTwitterIntent(Context context) {
		return openProfileIntent(context, "https://twitter.com/" + twitter, "com.twitter.android");
	}

	public Intent getOpenInstagramIntent(Context context) {
		return openProfileIntent(context, "https://www.instagram.com/" + instagram, "com.instagram.android");
	}

	/**
	 * Targets the network's app when it is installed, otherwise any handler of the URL.
	 */
	private static Intent openProfileIntent(Context context, String url, String appPackage) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (GlobalContents.isPackageInstalled(appPackage, context)) {
			intent.setPackage(appPackage);
		}
		return intent;
	}

	public boolean isCollector() {
		return checkLevel(level, 16);
	}

	public boolean isAdmin() {
		return checkLevel(level, 4);
	}

	public boolean isSponsor() {
		return checkLevel(level, 8);
	}

	public boolean isCheckInController() {
		return checkLevel(level, 32);
	}

	public boolean isSponsorController() {
		return checkLevel(level, 64);
	}

	public boolean isCompanyUser() {
		return checkLevel(companyLevel, 1);
	}

	public boolean isCompanyAdmin() {
		return checkLevel(companyLevel, 2);
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPersonID() {
		return personID;
	}

	public void setPersonID(int personID) {
		this.personID = personID;
	}

	public String getTokenID() {
		return tokenID;
	}

	public void setTokenID(String tokenID) {
		this.tokenID = tokenID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.asciiName = getAsAscii(name);
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getFacebook() {
		return facebook;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	public String getLinkedIn() {
		return linkedIn;
	}

	public void setLinkedIn(String linkedIn) {
		this.linkedIn = linkedIn;
	}

	public String getLinkedInID() {
		return linkedInID;
	}

	public String getTwitter() {
		return twitter;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getInstagram() {
		return instagram;
	}

	public void setInstagram(String instagram) {
		this.instagram = instagram;
	}

	public String getWebsite() {
		return website;
	}

	public String getNfc() {
		return nfc;
	}

	public void setNfc(String nfc) {
		this.nfc = nfc;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	/**
	 * The itinerary text the event keeps for this person.
	 */
	public String getMessage() {
		return message;
	}

	public String getTicketName() {
		return ticketName;
	}

	public String getTicketEntrance() {
		return ticketEntrance;
	}

	public String getEnrollmentID() {
		return enrollmentID;
	}

	public String getPosition() {
		return position;
	}

	public String getPaid() {
		return paid;
	}

	public String getRating() {
		return rating;
	}

	/**
	 * The feedback values are the answers the printer's feedback fields name, as the API sends
	 * them for the printer.
	 */
	public String getFeedbackTitle() {
		return feedbackTitle;
	}

	public String getFeedbackSubtitle() {
		return feedbackSubtitle;
	}

	public String getFeedbackExtra() {
		return feedbackExtra;
	}

	public String getVoucherJson() {
		return voucherJson;
	}

	public void setVoucherJson(String voucherJson) {
		this.voucherJson = voucherJson;
	}

	/**
	 * Parsed on every call; never null.
	 */
	public List<Person> getGuests() {
		List<Person> list = new ArrayList<>();
		for (JsonElement guest : parseArray(guests)) {
			if (guest.isJsonObject()) list.add(new Person(guest.getAsJsonObject()));
		}
		return list;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public boolean isAlly() {
		return ally;
	}

	public boolean isTwoFactor() {
		return twoFactor;
	}

	public boolean isApproved() {
		return approved;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isPriori() {
		return priori;
	}

	public boolean isLodgingRoomConfirmed() {
		return lodgingRoomConfirmed;
	}

	public void setLodgingRoomConfirmed(boolean lodgingRoomConfirmed) {
		this.lodgingRoomConfirmed = lodgingRoomConfirmed;
	}

	public int getMeetingQuotaAmount() {
		return meetingQuotaAmount;
	}

	public int getMeetingQuotaRemaining() {
		return meetingQuotaRemaining;
	}
}
