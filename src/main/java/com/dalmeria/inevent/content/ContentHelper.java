/*
 * Keeps app state in a private SharedPreferences file named after this package, and reaches the
 * ORMLite database through a shared DatabaseHelper. The signed-in person and the current event are
 * stored as JSON strings. Alongside them sit per-event password tries and flags, free-form keys,
 * the API region and company data, each under a dot-prefixed key. Pending sync payloads are kept
 * as numbered slots plus a string length entry, so the insert, count, load and destroy calls all
 * depend on that length staying in step with the slots. The static batch method runs one operation
 * per list item inside a savepoint on a read-write connection.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each factory call builds a new instance, and each instance fetches its helper from
 * OpenHelperManager in the constructor.
 */
public class ContentHelper {

	/**
	 * Set once in the constructor; outside this class it is reached only through getDbHelper.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Callback that batch applies to each list item with the shared Dao; batch ignores the value
	 * it returns.
	 */
	public static interface BatchOps<T>
	{
		T operations(T item, Dao<T, Integer> dao) throws SQLException;
	}

	private ContentHelper(Context context)
	{
		dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}
	
	public static ContentHelper getContentHelper(Context context)
	{
		return new ContentHelper(context);
	}

	/**
	 * Creates a throwaway instance only to hand back its helper.
	 */
	public static DatabaseHelper getDbHelper(final Context context)
	{
		return new ContentHelper(context).dbHelper;
	}

	public void insertAuthenticatedUser(Person person, Context context){
				// The old value is removed and the new one written in two separate commits, so the
				// key is briefly absent between them; the in-memory global and the database copy
				// are then updated to match.
				context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().remove("."+Person.class.getName()+".current").commit();
				context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().putString("."+Person.class.getName()+".current", person.toString()).commit();
				GlobalContents.authenticatedUser = person;
		person.saveToBD(context);
	}
	
	public Person getAuthenticatedUser(Context context){
		// A null context or a missing stored value both give null.
		if (context == null) return null;
		String personStr = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString("."+Person.class.getName()+".current", null);
		if (personStr == null) return null;
		Person result = null;
		try {
			result = new Person(new JSONObject(personStr));
		} catch (JSONException e) {
			// Malformed stored JSON is only logged, and the method then returns null.
			e.printStackTrace();
		}
		return result;
	}

	public static void setIgnoreBluetooth(Context context) {
		context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putBoolean(".bluetooth.ignore", true).apply();
	}

	public static boolean isIgnoreBluetooth(Context context) {
		return context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).getBoolean(".bluetooth.ignore", false);
	}

	public static void setCheckInController(Context context) {
		context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putBoolean(".checkincontroller", true).apply();
	}

	public static void destroyCheckInController(Context context) {
		context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putBoolean(".checkincontroller", false).apply();
	}

	public static boolean isCheckInController(Context context) {
		return context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).getBoolean(".checkincontroller", false);
	}

	public void destroyAuthenticatedUser(Context context){
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().remove("."+Person.class.getName()+".current").apply();
	}
	
	public void setTriesForPassword(Context context, Event event, int tries) {
		// The key is scoped by event id; for id 7 it ends in ".7.tries". It pairs with
		// getTriesForPassword, which reads 0 when the key is unset.
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().putInt("."+ Event.class.getName()+"."+event.getEventID()+".tries", tries).commit();
	}
	
	public void setHasGivenCorrectPassword(Context context, Event event) {
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().putBoolean("."+ Event.class.getName()+"."+event.getEventID()+".password", true).commit();
	}
	
	public static void setKey(Context context, String key, String value) {
		// Keys are namespaced under the Event class name plus ".keys.", so setKey, getKey and
		// removeKey must all build the same prefix.
		context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putString("." + Event.class.getName() + ".keys." + key, value).commit();
	}
	
	public static void removeKey(Context context, String key) {
		context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().remove("." + Event.class.getName() + ".keys." + key).commit();
	}
	
	public static String getKey(Context context, String key) {
		if (context != null) {
			return context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).getString("." + Event.class.getName() + ".keys." + key, null);
		} else {
			return null;
		}
	}

	public static void setApiRegion(Context context, String region) {
		context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putString(".inevent.apiRegion", region).apply();
		// apply() updates the in-memory preferences at once, so loadApiRegion already reads the
		// new region and switches hosts immediately.
		loadApiRegion(context);
	}

	public static String getApiRegion(Context context) {
		// Falls back to "na" when no region was ever saved.
		return context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).getString(".inevent.apiRegion", "na");
	}

	public static void loadApiRegion(Context context) {
		String apiRegion = getApiRegion(context);
		// Both host tables are looked up with the same region string; the Retrofit URL is
		// refreshed only after baseURL is set.
		DefAPI.HOST = DefAPI.regionHosts.get(apiRegion);
		NetworkHelper.baseURL = NetworkHelper.regionHosts.get(apiRegion);
		NetworkHelper.refreshRetrofitUrl();
	}

	public static void setNonWlCompanyID(Context context, int id) {
		context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putInt(".inevent.companyID", id).apply();
	}

	public static int getNonWlCompanyID(Context context) {
		// Returns -1 when no company id was stored.
		return context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).getInt(".inevent.companyID", -1);
	}

	public static void setNonWlCompany(Context context, JsonObject company) {
		context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().putString(".inevent.company.json", company.toString()).apply();
	}

	public static JsonObject getNonWlCompany(Context context) {
		// The "{}" default parses to an empty JsonObject; stored JSON that is not an object would
		// make getAsJsonObject throw.
		String companyStr = context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).getString(".inevent.company.json", "{}");
		JsonElement json = new JsonParser().parse(companyStr);
		return json.getAsJsonObject();
	}
	
	public int getTriesForPassword(Context context, Event event) {
		return context.getSharedPreferences(getClass().getPackage().getName(), 0).getInt("."+Event.class.getName()+"."+event.getEventID()+".tries", 0);
	}
	
	public boolean hasGivenCorrectPassword(Context context, Event event) {
		return context.getSharedPreferences(getClass().getPackage().getName(), 0).getBoolean("."+Event.class.getName()+"."+event.getEventID()+".password", false);
	}
	
	public Event getCurrentEvent(Context context){
		String eventStr = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString("."+ Event.class.getName()+".current", null);
		if (eventStr == null) return null;
		Event result = null;
		try {
			result = new Event(new JSONObject(eventStr));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void insertCurrentEvent(Event event, Context context){
		
		// Same remove-then-put pattern as the user, but GlobalContents.currentEvent is left
		// untouched here.
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().remove("."+Event.class.getName()+".current").commit();
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().putString("."+Event.class.getName()+".current", event.toString()).commit();
		
	}
	
	public void destroyCurrentEvent(Context context) {
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().remove("."+Event.class.getName()+".current").commit();
		// Clears the in-memory copy too, so later reads do not see the removed event.
		GlobalContents.currentEvent= null;
	}
	
	public Integer insertObjectToSynchronize(String objectStr, Context context) {
		String length = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);
		if (length == null) length = "0";
		// The current length is the next free slot. With length "2", the payload goes to slot 2,
		// the length becomes "3" and 2 is returned. The length is written before the payload.
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().putString(".net.APISynchronizer.length", String.valueOf(Integer.parseInt(length) + 1)).commit();
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().putString(".net.APISynchronizer."+length, objectStr).commit();
		Log.d("APISync.insert", "Size: "+(Integer.parseInt(length) + 1)+", Obj: "+objectStr);
		return Integer.parseInt(length);
	}
	
	public Integer countObjectToSynchronize(Context context) {
		String length = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);
		// No length entry means the queue was never used, so the count is 0.
		if (length == null) return 0;
		Log.d("APISync.count", "Size: "+(Integer.parseInt(length)));
		return (Integer.parseInt(length));
	}
	
	public String loadObjectToSynchronize(Integer obj, Context context) {
		String length = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);
		if (length == null) return null;
		if (length.equals("0")) return null;
		// Indexes at or past the length are rejected; a slot below it may still be empty after a
		// destroy, in which case null is returned.
		if (obj >= Integer.parseInt(length)) return null;
		String objectStr = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer."+obj, null);
		Log.d("APISync.load", "Size: "+(Integer.parseInt(length) + 1)+", Object: "+objectStr);
		return objectStr;
	}
	
	public void destroyObjectToSynchronize(Integer obj, Context context) {
		String length = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);
		if (length == null) return;
		if (length.equals("0")) return;
		if (obj >= Integer.parseInt(length)) return;
		// Removing one slot leaves the other slots at their indexes, so callers can keep the
		// numbers that insertObjectToSynchronize returned.
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().remove(".net.APISynchronizer."+obj).commit();
		// The length drops only past empty top slots, so no queued item falls outside it.
		int newLength = Integer.parseInt(length);
		while (newLength > 0 && !context.getSharedPreferences(getClass().getPackage().getName(), 0).contains(".net.APISynchronizer."+(newLength - 1))) newLength--;
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().putString(".net.APISynchronizer.length", String.valueOf(newLength)).commit();
		Log.d("APISync.destroy", "Size: "+(Integer.parseInt(length)));
	}
	
	public void destroyAllObjectToSynchronize(Context context) {
		String length = context.getSharedPreferences(getClass().getPackage().getName(), 0).getString(".net.APISynchronizer.length", null);
		if (length == null) return;
		if (length.equals("0")) return;
		int max = Integer.parseInt(length);
		// Removes every slot below the stored length and then resets the length to "0", so the
		// next insert starts at slot 0.
		for (int i = 0; i < max; i++) {
			context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().remove(".net.APISynchronizer."+i).commit();
		}
		context.getSharedPreferences(getClass().getPackage().getName(), 0).edit().putString(".net.APISynchronizer.length", "0").commit();
	}

	public static <T> T batch(final Context context, final List<T> objs, final Class<T> clazz, final BatchOps batchOps) throws SQLException
	{
		// Without a context, or below without an application context, nothing is run and null is
		// returned.
		if(context == null) return null;

		Savepoint savepoint = null;
		Dao<T, Integer> dao;
		DatabaseConnection connection = null;
		T result = null;

		try {
			if(context.getApplicationContext() == null) return null;
			dao = DaoManager.createDao(getDbHelper(context.getApplicationContext()).getConnectionSource(), clazz);

			connection = dao.getConnectionSource().getReadWriteConnection();
			// Auto-commit is turned off and a savepoint taken before any operation runs, so the
			// whole batch can be rolled back as a unit.
			connection.setAutoCommit(false);
			savepoint = connection.setSavePoint("save");

			final Dao<T, Integer> finalDao = dao;

			// On success, the result is a fresh clazz instance made by newInstance, not anything
			// built from the operations, so clazz needs an accessible no-argument constructor. A
			// null list skips the loop and yields null.
			result = finalDao.callBatchTasks(new Callable<T>() {
				@Override
				public T call() throws Exception {
					if(objs != null) {
						for (int i = 0; i < objs.size(); i++) {
							batchOps.operations(objs.get(i), finalDao);
						}

						return clazz.newInstance();
					}
					else return null;
				}
			});
			// Commits everything done since the savepoint in one step.
			connection.commit(savepoint);

		} catch (Exception ex) {
			// A null savepoint means the failure came while creating the Dao, getting the
			// connection or setting the savepoint, so nothing needs rolling back and a bare
			// SQLException is thrown instead.
			if (savepoint == null) {
				throw new SQLException();
			}
			// Roll the whole batch back to the savepoint taken before it started
			try {
				// Undoes every operation the batch had applied; if the rollback itself fails, that
				// exception is logged and rethrown.
				connection.rollback(savepoint);
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				Log.e("BATCH", "", e);
				throw e;
			}
			// A failed batch that rolled back cleanly is reported to the caller only as a null
			// result.
			return null;
		} finally {
			if (connection != null) {
				try {
					// Runs on every exit path, so the shared connection is handed back with
					// auto-commit on even after a commit or a failure.
					connection.setAutoCommit(true);
				} catch (SQLException e) {
					Log.e("BATCH", "", e);
				}
			}
		}

		// Holds the instance returned from callBatchTasks, or null when the list was null.
		return result;
	}
	
}
