/*
 * Holds app-wide state in static fields: the current event, users, lecture and quiz, and the
 * chosen splash ad. It also offers Picasso image-loading helpers, session persistence through
 * ContentHelper, sign-out teardown, splash ad selection and small UI helpers. Instances are thin
 * wrappers around a Context created by getGlobalContents. Most accessors read and write the shared
 * statics, so every instance sees the same session. getCurrentEvent and getAuthenticatedUser
 * lazily reload from the local DB when their static is null. For ads, loadAdvertisement fetches
 * the current event's splash ads and displayAdvertisement picks one by weight. It then tracks the
 * pick and loads its image into a Target that starts AdActivity.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.dalmeria.inevent.AdActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.ColorUtil;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.RoundedTransformation;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

// This class should store everything that should be persisted after a one screen or more screen actions (such as the selected event)
public class GlobalContents {
    /**
     * Captured once at class initialization. restoreTimeZone therefore returns to the zone in
     * effect then, however many times setTimeZone ran in between.
     */
    private static final TimeZone defaultTimeZone = TimeZone.getDefault();
    /**
     * Bitmap handed to AdActivity through this static, set just before that activity is started.
     */
    public static Bitmap adToShow;
    /**
     * The ad picked by the weighted draw in displayAdvertisement. It is overwritten on each draw
     * that selects an ad.
     */
    public static Ad adToShowModel;
    //tracking the currently chatting person
    public static int chatWithPersonID = -1;
    /**
     * Volatile so the double-checked locking in with() publishes a fully built Picasso to other
     * threads.
     */
    private static volatile Picasso picassoSingleton = null;
    public static OnChatReceived onChatReceivedListener;
    protected static boolean isMainActivityAlive;
    private static File croppedImageFile;
    protected static Event currentEvent;
    protected static Person currentUser;
    protected static Person authenticatedUser;
    protected static Lecture currentLecture;
    protected static Quiz currentQuiz;
    /**
     * Per instance, not static. Null means the ads were not fetched or the parse failed, and a
     * fresh GlobalContents always starts null. An empty list means a fetch returned no splash ads.
     */
    protected List<Ad> eventAds = null;

    public static File getCroppedImageFile() {
        return croppedImageFile;
    }

    public static void setCroppedImageFile(File croppedImageFile) {
        GlobalContents.croppedImageFile = croppedImageFile;
    }

    /**
     * Changes the JVM-wide default, so every date formatted in the process uses tz until
     * restoreTimeZone is called.
     */
    public static void setTimeZone(TimeZone tz) {
        TimeZone.setDefault(tz);
    }

    public static void restoreTimeZone(){
        TimeZone.setDefault(defaultTimeZone);
    }

    /**
     * The Tool is stored as a string under the key "tool"; getTool rebuilds it from the same key.
     */
    public static void setTool(Tool tools, Context context) {
        ContentHelper.setKey(context, "tool", tools.getTools());
    }

    public static Tool getTool(Context context){
        return new Tool(ContentHelper.getKey(context, "tool"));
    }

    /**
     * Same pattern as setTool, using the key "placeholder" and the placeholder's JSON text.
     */
    public static void setPlaceholder(Placeholder placeholders, Context context){
        ContentHelper.setKey(context, "placeholder", placeholders.getJson());
    }

    public static Placeholder getPlaceholder(Context context){
        return new Placeholder(ContentHelper.getKey(context, "placeholder"));
    }

    /**
     * True only when the device runs below API level 14.
     */
    public static boolean oldAsShit(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
    /**
     * True only when the device runs below API level 11.
     */
    public static boolean oldAsFuckingShit(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    protected Context context;
    private Target adTarget;
    public boolean fromLogin = false;

    /**
     * Private, so instances come only from getGlobalContents or resetGlobalContents.
     */
    private GlobalContents(Context currentContext){
        context = currentContext;
        randomGenerator= new Random();
    }

    public static GlobalContents getGlobalContents(Context currentContext) {
        return new GlobalContents(currentContext);
    }

    /**
     * Lazily builds one shared Picasso using the first caller's context. The OkHttp3Downloader is
     * given Integer.MAX_VALUE as its disk cache size limit.
     */
    private static Picasso with(Context context) {
        if (picassoSingleton == null) {
            synchronized (Picasso.class) {
                if (picassoSingleton == null) {
                    picassoSingleton = new Picasso.Builder(context).downloader(new OkHttp3Downloader(context, Integer.MAX_VALUE)).build();
                }
            }
        }
        return picassoSingleton;
    }

    public RequestCreator getImageLoader(String url) {
        // An empty URL becomes null because Picasso rejects an empty path but treats null as "no
        // image" and shows the placeholder. A null url throws a NullPointerException at isEmpty.
        // RGB_565 uses half the memory of ARGB_8888 but drops alpha.
        return with(context).load(url.isEmpty() ? null : url).config(Bitmap.Config.RGB_565);
    }

    public RequestCreator getImageLoader(int url) {
        return with(context).load(url).config(Bitmap.Config.RGB_565);
    }

    /**
     * Offline first: the first request may use only cached data. On a cache miss onError issues a
     * second, normal request that may hit the network.
     */
    public void getImageLoader(final String url, final ImageView target) {
        getImageLoader(url).networkPolicy(NetworkPolicy.OFFLINE).into(target, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                getImageLoader(url).into(target);
            }
        });
    }

    /**
     * Same offline-then-network pattern, with the placeholder resource applied to both attempts.
     */
    public void getImageLoader(final String url, final ImageView target, final int placeholder) {
        getImageLoader(url).networkPolicy(NetworkPolicy.OFFLINE).placeholder(placeholder).into(target, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                getImageLoader(url).placeholder(placeholder).into(target);
            }
        });
    }

    public void getImageLoader(final String url, final ImageView target, final String placeholderName) {
        // The placeholder bitmap is drawn from placeholderName by InitialsDrawer. It is also set
        // as the error image, so a failed network retry still shows it.
        final BitmapDrawable placeholder = new BitmapDrawable(context.getResources(), InitialsDrawer.draw(context, placeholderName));
        getImageLoader(url).networkPolicy(NetworkPolicy.OFFLINE).placeholder(placeholder).error(placeholder).into(target, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                getImageLoader(url).placeholder(placeholder).error(placeholder).into(target);
            }
        });
    }

    /**
     * No offline pass here: a single normal request whose outcome goes straight to the caller's
     * callback.
     */
    public void getImageLoader(String url, ImageView target, final Callback callback) {
        getImageLoader(url).into(target, callback);
    }

    /**
     * round is in dp and converted to pixels for the corner radius. The retry builds its own
     * RoundedTransformation because it is an independent request.
     */
    public void getImageLoader(final String url, final ImageView target, final float round) {
        getImageLoader(url).
                networkPolicy(NetworkPolicy.OFFLINE)
                .transform(new RoundedTransformation(dipToPixels(round), 0))
                .into(target, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        getImageLoader(url).transform(new RoundedTransformation(dipToPixels(round), 0)).into(target);
                    }
                });
    }

    public void getImageLoader(final String url, final ImageView target, final float round, final String placeholderName) {
        final BitmapDrawable placeholder = new BitmapDrawable(context.getResources(), InitialsDrawer.draw(context, placeholderName));
        getImageLoader(url).networkPolicy(NetworkPolicy.OFFLINE)
                .placeholder(placeholder)
                .error(placeholder)
                .transform(new RoundedTransformation(dipToPixels(round), 0))
                .into(target, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        getImageLoader(url).placeholder(placeholder).error(placeholder).transform(new RoundedTransformation(dipToPixels(round), 0)).into(target);
                    }
                });
    }

    /**
     * Loads a drawable resource id through the same shared Picasso and RGB_565 config.
     */
    public void getImageLoader(final int placeholder, final ImageView target){
        getImageLoader(placeholder).into(target);
    }

    /**
     * Example: 8 dp at a display density of 2.0 gives 16.0, and the int cast truncates any
     * fractional pixel.
     */
    public int dipToPixels(float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Any exception is swallowed, including the NullPointerException raised when no view holds
     * focus and getCurrentFocus returns null.
     */
    public static void dismissKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()){
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),0);
            }

        } catch (Exception e){

        }
    }
    /**
     * This flag is read by the ad Target so that AdActivity starts only while the main activity is
     * alive.
     */
    public static void setMainActivityAlive() {
        GlobalContents.isMainActivityAlive = true;
    }
    public static void setMainActivityAliveFalse() {
        GlobalContents.isMainActivityAlive = false;
    }
    public static boolean isMainActivityAlive() {
        return isMainActivityAlive;
    }

    private void loadAuthenticatedUser() {
        authenticatedUser = ContentHelper.getContentHelper(context).getAuthenticatedUser(context);
    }

    /**
     * Reloads from the local DB while the static is null. If the DB has no user, null is returned
     * and the next call queries again.
     */
    public Person getAuthenticatedUser() {
        if (authenticatedUser==null) {
            loadAuthenticatedUser();
        }
        return authenticatedUser;
    }

    public void setAuthenticatedUser(Person authUser) { // set the session and local DB authenticated user
        ContentHelper db = ContentHelper.getContentHelper(context); // get a DB handler
        authenticatedUser = authUser; // put it in current session
        db.insertAuthenticatedUser(authUser, context); // put it in the local DB
    }

    /**
     * Returns this so signOut can chain the destroy calls.
     */
    public GlobalContents destroyAuthenticatedUser() { // remove the user from the local DB
        ContentHelper.getContentHelper(this.context).destroyAuthenticatedUser(this.context);
        return this;
    }

    /**
     * Restores the stored event on first use. Because currentEvent is static, the DB is read only
     * while it is null.
     */
    public Event getCurrentEvent() {
        if (currentEvent==null) {
            loadCurrentEventForSession();
        }
        return currentEvent;
    }

    public void setCurrentEvent(Event ce) {
        // Drops this instance's cached ads so the next loadAdvertisement fetches ads for the new
        // event.
        currentEvent = ce;
        eventAds = null;
    }

    public Person getCurrentPerson() {
        return currentUser;
    }

    public void setCurrentPerson(Person cp) {
        currentUser = cp;
    }

    public Lecture getCurrentLecture() {
        return currentLecture;
    }

    public void setCurrentLecture(Lecture cl) {
        currentLecture = cl;
    }

    public Quiz getCurrentQuiz() {
        return currentQuiz;
    }

    public void setCurrentQuiz(Quiz currentQuiz) {
        GlobalContents.currentQuiz = currentQuiz;
    }

    /**
     * Persists the static currentEvent so a later process can restore it through getCurrentEvent.
     * Call it after setCurrentEvent.
     */
    public void storeCurrentEventForSession() { // store the current event in a DB so it is persisted between sessions
        ContentHelper.getContentHelper(this.context).insertCurrentEvent(this.currentEvent, this.context);
    }

    private void loadCurrentEventForSession() { // load the stored current event
        this.currentEvent = ContentHelper.getContentHelper(this.context).getCurrentEvent(this.context);
    }

    /**
     * Removes only the stored copy; the static currentEvent is left as it is.
     */
    public GlobalContents destroyCurrentEventForSession() {
        ContentHelper.getContentHelper(this.context).destroyCurrentEvent(this.context);
        return this;
    }

    public GlobalContents destroySynchronizerData(){
        ContentHelper.getContentHelper(this.context).destroyAllObjectToSynchronize(this.context);
        return this;
    }

    public boolean hasGivenCorrectPassword(Event event) {
        return ContentHelper.getContentHelper(this.context).hasGivenCorrectPassword(this.context, event);
    }

    public GlobalContents resetGlobalContents(Context context) {
        return new GlobalContents(context);
    }
    /**
     * The user is read first, loading from the DB if needed, so the device dismissal request is
     * issued before the local data is cleared. Teardown then runs in order: the DB, the session
     * rows, the check-in controller, shared preferences and finally the static user.
     */
    public static void signOut(Context context) {
        Person p = GlobalContents
                .getGlobalContents(context)
                .getAuthenticatedUser();
        if (p != null) {
            p.dismissThisDevice(context, new DefAPI(new Delegate() {
                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public Context getContext() {
                    return null;
                }

                @Override
                public void bitmapDelegate(Bitmap image, int id, int operation) {

                }

                @Override
                public void requestResults(boolean success, Response<String> json, JSONObject error, String response) {

                }
            }));
        }
        ContentHelper.getDbHelper(context).clearDatabase();
        GlobalContents
                .getGlobalContents(context)
                .destroyAuthenticatedUser()
                .destroyCurrentEventForSession()
                .destroySynchronizerData()
                .resetGlobalContents(context);

        ContentHelper.destroyCheckInController(context);
        // The preferences file is named after ContentHelper's package. commit writes synchronously
        // before the method continues.
        SharedPreferences p1 = context.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE);
        p1.edit().clear().commit();
        // Needed because destroyAuthenticatedUser removes only the stored user, while the static
        // field still held it.
        authenticatedUser = null;
    }

    private Random randomGenerator;
    /**
     * All work starts in LoadAd's constructor. If this instance already has eventAds, it displays
     * at once; otherwise it requests the current event's ads with itself as delegate. With no
     * current event nothing happens. time feeds the UpdateManager throttle in
     * displayAdvertisement.
     */
    public void loadAdvertisement(final Context context, final long time) {
        class LoadAd extends Delegate {
            public LoadAd() {
                if(eventAds == null) {
                    DefAPI api = new DefAPI(this);
                    Event e = getCurrentEvent();
                    if(e != null) {
                        e.getAds(api);
                    }
                }
                else {
                    displayAdvertisement(context, time);
                }
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public DefAPI getAPI() {
                return null;
            }

            @Override
            public void requestResults(boolean success, Response<String> response, JSONObject json, String flag) {
                // Failed or empty responses are ignored and eventAds keeps its prior value.
                if (json != null && success) {
                    try {
                        JSONArray data = json.getJSONArray("data");
                        eventAds = new ArrayList<>();
                        for(int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            Ad ad = new Ad(object);
                            // Only splash ads are kept. If none qualify, the list stays empty,
                            // nothing is shown and later calls on this instance skip the fetch.
                            if(ad.isSplash()) eventAds.add(ad);
                        }
                        if(eventAds.size() > 0) {
                            // Sorting relies on Ad's natural ordering; the order sets each ad's
                            // interval in the weighted draw.
                            Collections.sort(eventAds);
                            displayAdvertisement(context, time);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Reset to null so a later call on this instance retries the fetch.
                        eventAds = null;
                    }
                }
            }

            @Override
            public void bitmapDelegate(Bitmap image, int id, int operation) {

            }
        }
        new LoadAd();
    }

    private void displayAdvertisement(final Context context, long lastUpdateTime){

        // Throttled by UpdateManager under the key "ad/view", compared against lastUpdateTime.
        if(!UpdateManager.shouldUpdate("ad/view", context, lastUpdateTime)) {
            return;
        }

        if(eventAds.size() == 0) {
            return;
        }

        // The total weight bounds the draw; a total of zero or below shows nothing.
        long total = 0;
        for(Ad ad : eventAds) {
            total += ad.getWeight();
        }

        if(total <= 0) {
            return;
        }

        // weighted random pick of the ad to show
        int length = (int) Math.floor(Math.random()*total + 1);
        // Example: weights 3 and 1 give a total of 4, and length is an integer from 1 to 4. The
        // running sums are 3 then 4, so lengths 1 to 3 pick the first ad and 4 picks the second.
        // Each ad's chance is its weight over the total.
        int current = 0;
        for(Ad ad : eventAds) {
            current += ad.getWeight();
            if(length <= current){
                GlobalContents.adToShowModel = ad;
                break;
            }
        }

        // Records the splash impression with the event id, ad id and current time, and dispatches
        // it immediately.
        Tracking t = Tracking.getInstance(context);

        if(getCurrentEvent() != null){
            t.track(new Tracking.Data(getCurrentEvent().getEventID(), "passive/ad/splash", adToShowModel.getId(), new Date().getTime()));
            t.dispatch();
        }

        // Kept in a field and attached to the ad via setTag because Picasso holds Targets only
        // weakly. Without a strong reference the Target could be collected before the bitmap
        // arrives.
        adTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.e("A", "COMPLETE");
                // The bitmap is delivered only while the main activity is alive; otherwise it is
                // dropped.
                if (GlobalContents.isMainActivityAlive()) {
                    GlobalContents.adToShow = bitmap;
                    Intent intent = new Intent(context, AdActivity.class);
                    context.startActivity(intent);
                    Log.e("A", "SHOULD H STARTED");

                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.e("A", "FAIL");

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.e("A", "STARTED");

            }
        };
        // Uses Picasso's global instance, not the custom downloader built by with().
        Picasso.with(context).load(adToShowModel.getImage()).into(adTarget);
        adToShowModel.setTag(adTarget);
    }

    /**
     * Overrides the activity transition; it takes effect when called right after startActivity or
     * finish.
     */
    public static void slideTransitionBegin(Activity context) {
        context.overridePendingTransition(R.anim.intent_target, R.anim.intent_agent);
    }

    public static void slideTransitionFinish(Activity context){
        context.overridePendingTransition(R.anim.finish_target, R.anim.finish_agent);
    }

    public interface OnChatReceived {
        void onReceive();
    }

    public static void setSwipeRefreshColors(SwipeRefreshLayout swipeRefreshLayout) {
        // Enables sound effects on the view and sets the three refresh-spinner colors from
        // resources.
        swipeRefreshLayout.setSoundEffectsEnabled(true);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipeRefreshColor1, R.color.swipeRefreshColor2, R.color.swipeRefreshColor3);
    }

    public static void setStatusBarColor(Activity activity) {
        // Below Lollipop the status bar is left untouched. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // required for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar gets a darker shade computed by ColorUtil from the action bar color.
            window.setStatusBarColor(ColorUtil.calculatePrimaryDark(ContextCompat.getColor(activity, R.color.actionBarBackground)));
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /** A utility method to check if an app is installed in the device
     * @param targetPackage the target package we are looking for
     * @param context the calling context
     * @return true if installed and false otherwise
     */
    public static boolean isPackageInstalled(String targetPackage, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is the not-installed signal.
            pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
