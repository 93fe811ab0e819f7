/*
 * Keeps small flags in the same preferences file as AbstractModel, since both use this package's
 * name: a first-run marker, a permission flag and a stored count for change detection. It also has
 * a call that uploads a JSON array to the server. Writes use apply, so they finish asynchronously.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONArray;

public class Ally {
    public static boolean firstTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                Ally.class.getPackage().getName(),
                Context.MODE_PRIVATE);
        // Returns true only on the first call ever, flipping the stored flag so later calls get
        // false.
        boolean first = preferences.getBoolean("firstTime", true);
        if(first) preferences.edit().putBoolean("firstTime", false).apply();
        return first;
    }

    public static boolean allowed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                Ally.class.getPackage().getName(),
                Context.MODE_PRIVATE);
        return preferences.getBoolean("allowed", false);
    }

    public static void allow(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                Ally.class.getPackage().getName(),
                Context.MODE_PRIVATE);
        preferences.edit().putBoolean("allowed", true).apply();
    }

    /**
     * Returns false only when the stored count equals length; otherwise it stores length and
     * returns true. E.g. 10 then 10 gives true, false; then 12 gives true.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean hasChanged(Context context, int length) {
        SharedPreferences preferences = context.getSharedPreferences(
                Ally.class.getPackage().getName(),
                Context.MODE_PRIVATE);
        int count = preferences.getInt("count", -1);

        if(count != -1 && count == length) {
            return false;
        }

        preferences.edit().putInt("count", length).apply();
        return true;
    }

    public static void sync(String tokenID, int eventID, JSONArray arr, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "ally.sync");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(eventID));
        client.addParamForPost("content", arr.toString());

        // Passes 1 here, as do the other calls in these files that add a POST parameter.
        api.newRequest(client, 1, api.getDelegateReceiver());
    }
}
