/*
 * Robolectric tests for sign-in by a second factor, LinkedIn, Facebook and Eventbrite, and for
 * event screens such as photos, streams, video posts, About us, staff messages and a person's
 * schedule. They run against morejobs.json. Web pages are not loaded: redirect() calls the web
 * view client's shouldOverrideUrlLoading with the address the outside page would send back. An
 * activity finished with a result has it handed to the event list by receiveResult. The server's
 * records, such as sign-in codes, tickets and news, are checked through api(...) and data(...).
 * The helpers at the end open screens, read fragments and pull values out of loaded URLs.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.fragment.SignInTwoFactorCodeFormFragment;
import com.dalmeria.inevent.fragment.SignInTwoFactorSelectFormFragment;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.support.AppTestBase;
import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two-factor, LinkedIn and Facebook sign-in, an event's photos, a lecture's stream, a video post, About us,
 * a staff message to a lecture's people, a person's schedule seen by staff and an Eventbrite ticket.
 * LinkedIn and Eventbrite are played by the API replacement's linkedin and ticket records; the
 * tests stand for their pages, redirecting the web view back to the app.
 */
public class MoreJobsTest extends AppTestBase {

    /**
     * Runs once for the class, so all tests share this server and any changes they make to it.
     */
    @BeforeClass
    public static void startTestApi() throws IOException {
        // testdata.json's records, with LinkedIn sign-in on, Elisa signing in with a second factor,
        // the Maker Fair selling its tickets on Eventbrite, and event 1's photos, stream and menu.
        startApi("src/test/resources/data/morejobs.json");
    }

    @Test
    public void twoFactorSignInWithTheCodeSentByEmail() {
        // signInAs stops at the two-factor choice, which appears because Elisa's account asks for
        // a second factor.
        Activity signIn = signInAs("elisa.rocha", "elisa123");
        View select = fragmentView(signIn, SignInTwoFactorSelectFormFragment.TAG);
        select.findViewById(R.id.buttonVerifyByEmail).performClick();
        // fragmentView returns null until the code form's fragment is resumed, so the wait ends
        // only once the swap is live.
        waitFor("the code form", () -> fragmentView(signIn, SignInTwoFactorCodeFormFragment.TAG) != null);
        // The latest code the server issued for person 5 records email as its channel.
        assertEquals("email", code(5).get("channel").getAsString());

        View form = fragmentView(signIn, SignInTwoFactorCodeFormFragment.TAG);
        ((EditText) form.findViewById(R.id.editCode)).setText(code(5).get("code").getAsString());
        // The code typed is the one the server stored, read back through code(5).
        form.findViewById(R.id.buttonNext).performClick();
        waitFor("the sign-in", signIn::isFinishing);
        // Finishing sign-in starts MainActivity, and the global contents now hold Elisa as the
        // user.
        assertTrue(followStarted() instanceof MainActivity);
        assertEquals("elisa.rocha", GlobalContents.getGlobalContents(signIn).getAuthenticatedUser().getUsername());
    }

    @Test
    public void aWrongTwoFactorCodeSignsNobodyIn() {
        Activity signIn = signInAs("elisa.rocha", "elisa123");
        fragmentView(signIn, SignInTwoFactorSelectFormFragment.TAG).findViewById(R.id.buttonVerifyBySms).performClick();
        waitFor("the code form", () -> fragmentView(signIn, SignInTwoFactorCodeFormFragment.TAG) != null);
        // Choosing SMS stores the code with the channel "telephone".
        assertEquals("telephone", code(5).get("channel").getAsString());

        View form = fragmentView(signIn, SignInTwoFactorCodeFormFragment.TAG);
        ((EditText) form.findViewById(R.id.editCode)).setText("000000");
        // A made-up code is sent instead of the stored one.
        form.findViewById(R.id.buttonNext).performClick();
        // The refusal appears as text on the sign-in screen, not as a toast, so the screen's texts
        // are polled.
        waitFor("the refusal", () -> texts(signIn).contains(signIn.getString(R.string.toastWrongCodeProvided)));
        assertFalse(signIn.isFinishing());
        // No user is stored, and the activity stays open for another try.
        assertNull(GlobalContents.getGlobalContents(signIn).getAuthenticatedUser());
    }

    @Test
    public void signInWithLinkedIn() {
        Activity signIn = signInScreen();
        // The LinkedIn button starts SignInWithLinkedInActivity, which loads LinkedIn's page in
        // its web view.
        signIn.findViewById(R.id.buttonLinkedIn).performClick();
        Activity linkedIn = followStarted();
        assertTrue(linkedIn instanceof SignInWithLinkedInActivity);

        // LinkedIn's page sends the user back with its code and the state the app sent.
        redirect(linkedIn, NetworkHelper.baseWebsite() + "?code=li-code-carla&state=" + state(linkedIn));
        waitFor("the sign-in", linkedIn::isFinishing);
        assertTrue(followStarted() instanceof MainActivity);
        assertEquals("carla.nunes", GlobalContents.getGlobalContents(linkedIn).getAuthenticatedUser().getUsername());
        // After sign-in the server keeps the LinkedIn id on Carla's record, person 3.
        assertEquals("li-carla", data(api("action=person.get&personID=3&tokenID=token-carla")).get("linkedInID").getAsString());
    }

    @Test
    public void aLinkedInAnswerWithoutTheStateSentIsRefused() {
        Activity signIn = signInScreen();
        signIn.findViewById(R.id.buttonLinkedIn).performClick();
        Activity linkedIn = followStarted();

        // The state does not match the one in the loaded URL.
        redirect(linkedIn, NetworkHelper.baseWebsite() + "?code=li-code-carla&state=forged");
        // The mismatch ends the LinkedIn screen at once with a network-error toast and no
        // signed-in user.
        assertTrue(linkedIn.isFinishing());
        assertEquals(linkedIn.getString(R.string.toastNetworkError), ShadowToast.getTextOfLatestToast());
        assertNull(GlobalContents.getGlobalContents(linkedIn).getAuthenticatedUser());
    }

    @Test
    public void theFacebookButtonOpensFacebooksLoginScreen() {
        Activity signIn = signInScreen();
        signIn.findViewById(R.id.buttonFacebook).performClick();
        // getNextStartedActivity shows that the button started Facebook's own login activity.
        assertEquals(FacebookActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePhotoGalleryOpensAPhotoFullScreen() {
        // open() signs Bruno in, opens event 1 and waits for the event screen's first tab.
        EventActivity screen = open("bruno.lima", "bruno123");
        Activity photos = openFromMenu(screen, "Photos");
        RecyclerView grid = photos.findViewById(R.id.gridview);
        // The full-screen viewer pages through the photos the gallery has kept on the phone.
        waitFor("the photos", () -> grid.getChildCount() == 2 && savedPhotos(photos) == 2);

        // The grid shows the photos as the server answers them: the stage, then the lab.
        grid.getChildAt(1).performClick();
        // Tapping the second tile opens the viewer on that photo, so the pager starts at index 1
        // of 2.
        Activity full = followStarted();
        assertTrue(full instanceof FullScreenPhotoActivity);
        ViewPager pager = full.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("https://dalmeria.example/photos/lab.jpg",
                ((FullScreenPhotoActivity.FullScreenPhotoAdapter) pager.getAdapter()).getItem(1).getUrl());
    }

    @Test
    public void watchingALecturesLiveStream() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        lecture("Opening keynote").findViewById(R.id.actionWatchStream).performClick();
        Activity stream = followStarted();
        assertTrue(stream instanceof StreamActivity);

        VideoView video = stream.findViewById(R.id.video);
        // The shadow VideoView records the URI it was given; for this lecture it is the live rtsp
        // address.
        waitFor("the stream", () -> "rtsp://dalmeria.example/live/keynote".equals(shadowOf(video).getVideoURIString()));
    }

    @Test
    public void aLectureWithoutALiveStreamPlaysItsRecording() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        lecture("Building offline-first apps").findViewById(R.id.actionWatchStream).performClick();
        Activity stream = followStarted();

        VideoView video = stream.findViewById(R.id.video);
        // Without a live stream, the same action plays the lecture's recorded file instead.
        waitFor("the recording", () -> "https://dalmeria.example/recordings/offline-first.mp4".equals(shadowOf(video).getVideoURIString()));
    }

    @Test
    public void aVideoPostPlaysFullScreen() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        // The feed is launched with no intent; event 1 was already chosen by openEvent.
        FeedActivity feed = launch(FeedActivity.class, null);
        waitFor("the post", () -> texts(feed).contains("Two minutes of the opening keynote."));
        RecyclerView posts = feed.findViewById(R.id.recyclerView);
        ((FeedAdapter.ViewHolder) posts.getChildViewHolder(posts.getChildAt(0))).picture.performClick();

        // Tapping the first post's picture starts the full-screen video, which receives the
        // video's address in its "uri" extra.
        Activity video = followStarted();
        assertTrue(video instanceof FullScreenVideoActivity);
        assertEquals("https://dalmeria.example/videos/keynote-highlights.mp4", video.getIntent().getStringExtra("uri"));
        assertFalse(video.isFinishing());
    }

    @Test
    public void aboutUsFromTheMenu() {
        EventActivity screen = open("bruno.lima", "bruno123");
        // The About us action sits in the event screen's menu tab, so the tab is selected first.
        tap(screen, R.id.tab_menu);
        screen.findViewById(R.id.actionAboutUs).performClick();
        Activity about = followStarted();
        assertTrue(about instanceof AboutUsActivity);
        // The version line is the aboutUsVersion string formatted with the build's version name.
        assertTrue(texts(about).contains(about.getString(R.string.aboutUsVersion, BuildConfig.VERSION_NAME)));
    }

    @Test
    public void staffSendAMessageToALecturesPeople() {
        openEvent(signedIn("ana.souza", "inevent123"), 1);
        // Ana is staff, so the lecture page offers her the send-message action.
        lecture("Building offline-first apps").findViewById(R.id.actionSendMessage).performClick();
        Activity compose = followStarted();
        assertTrue(compose instanceof SendMessageActivity);

        ((EditText) compose.findViewById(R.id.editMessage)).setText("Room 2 is now room 4.");
        // Sending finishes the compose screen and shows the message-sent toast once the server
        // accepts it.
        compose.findViewById(R.id.sendMessage).performClick();
        waitFor("the message to be sent", compose::isFinishing);
        assertEquals(compose.getString(R.string.toastMessageSent), ShadowToast.getTextOfLatestToast());
        // The news is read with Bruno's token, one of the lecture's people, and is tied to
        // activity 2.
        JsonObject news = data(api("action=news.find&eventID=1&tokenID=token-bruno"));
        assertEquals("Room 2 is now room 4.", news.get("message").getAsString());
        assertEquals("2", news.get("activityID").getAsString());
    }

    @Test
    public void staffSeeAPersonsSchedule() {
        openEvent(signedIn("ana.souza", "inevent123"), 1);
        // The person screen is opened on person 2 with an explicit intent.
        Activity person = launch(PersonActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class).putExtra("personID", 2));
        // The see-schedule action shows only after the person has loaded.
        waitFor("the person", () -> person.findViewById(R.id.actionSeeSchedule) != null);
        person.findViewById(R.id.actionSeeSchedule).performClick();
        Activity schedule = followStarted();
        assertTrue(schedule instanceof PersonScheduleActivity);

        waitFor("Bruno's lectures", () -> texts(schedule).contains("Building offline-first apps"));
        assertTrue(texts(schedule).contains("Opening keynote"));
        // Bruno's schedule lists his two lectures but not the workshop.
        assertFalse(texts(schedule).contains("Workshop: check-in at scale"));
    }

    @Test
    public void anEventbriteTicketOpensTheEvent() {
        // Diego is signed in but has no event open; the event list comes next.
        signedIn("diego.alves", "diego123");
        Activity list = eventList("Maker Fair");
        Activity eventbrite = eventbriteSignIn(list);

        // Eventbrite's page sends the user back with a code that names their ticket.
        redirect(eventbrite, "https://app.example/eventbrite?code=eb-code-diego");
        // The Eventbrite screen finishes as soon as it sees the redirect carrying the code.
        assertTrue(eventbrite.isFinishing());
        // The shadow does not deliver the result by itself, so the finished screen's result code
        // and intent are passed to the list as the framework would on return.
        shadowOf(list).receiveResult(eventbrite.getIntent(), shadowOf(eventbrite).getResultCode(), shadowOf(eventbrite).getResultIntent());
        waitFor("the event's flow", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(followStarted() instanceof EventEnrollmentActivity);
        // The server now ties the ticket behind this code to Diego, person 4.
        assertEquals("4", data(api("action=ticket.find&eventID=3&ebCode=eb-code-diego")).get("personID").getAsString());
    }

    @Test
    public void anUnpaidEventbriteTicketIsBoughtOnItsPage() {
        signedIn("diego.alves", "diego123");
        Activity list = eventList("Maker Fair");
        Activity eventbrite = eventbriteSignIn(list);
        redirect(eventbrite, "https://app.example/eventbrite?code=eb-code-unpaid");
        shadowOf(list).receiveResult(eventbrite.getIntent(), shadowOf(eventbrite).getResultCode(), shadowOf(eventbrite).getResultIntent());
        waitFor("the ticket page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity shop = followStarted();
        // An unpaid ticket opens Eventbrite's event page in the app's web view instead of the
        // event.
        assertTrue(shop instanceof EventbriteActivity);
        assertEquals("https://www.eventbrite.com/e/7700", shadowOf((WebView) shop.findViewById(R.id.webview)).getLastLoadedUrl());

        // Eventbrite takes the payment and shows its order confirmation.
        api("action=ticket.edit&ticketID=3&key=status&value=placed");
        // Reaching the order-confirmation page ends the shop screen, and its result goes back to
        // the list.
        redirect(shop, "https://www.eventbrite.com/orderconfirmation/7700?orderID=1");
        assertTrue(shop.isFinishing());
        shadowOf(list).receiveResult(shop.getIntent(), shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
        waitFor("the event's flow", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(followStarted() instanceof EventEnrollmentActivity);
        // After payment the ticket, too, is tied to Diego.
        assertEquals("4", data(api("action=ticket.find&eventID=3&ebCode=eb-code-unpaid")).get("personID").getAsString());
    }

    @Test
    public void anEventbriteTicketOfSomeoneElseIsRefused() {
        signedIn("diego.alves", "diego123");
        Activity list = eventList("Maker Fair");
        Activity eventbrite = eventbriteSignIn(list);

        // This code names a ticket already tied to Carla.
        redirect(eventbrite, "https://app.example/eventbrite?code=eb-code-carla");
        shadowOf(list).receiveResult(eventbrite.getIntent(), shadowOf(eventbrite).getResultCode(), shadowOf(eventbrite).getResultIntent());
        // The refusal is a toast; no further screen starts, and the ticket stays with person 3.
        waitFor("the refusal", () -> list.getString(R.string.toastTicketAlreadyInUse).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals("3", data(api("action=ticket.find&eventID=3&ebCode=eb-code-carla")).get("personID").getAsString());
    }

    /* -------------------- helpers -------------------- */

    /** The sign-in screen, opened from the event list. */
    private static Activity signInScreen() {
        // The login button sits on the event list, so the list is opened first, showing the
        // summit.
        eventList("Dalmeria Tech Summit 2030").findViewById(R.id.buttonLogin).performClick();
        return followStarted();
    }

    /** Signs in with a password on the sign-in screen, up to the two-factor choice. */
    private static Activity signInAs(String username, String password) {
        // The username and password go into the form, and Next sends them; the method returns only
        // once the two-factor choice is live.
        Activity signIn = signInScreen();
        ((EditText) signIn.findViewById(R.id.editUsername)).setText(username);
        ((EditText) signIn.findViewById(R.id.editPassword)).setText(password);
        signIn.findViewById(R.id.buttonNext).performClick();
        waitFor("the two-factor choice", () -> fragmentView(signIn, SignInTwoFactorSelectFormFragment.TAG) != null);
        return signIn;
    }

    private static View fragmentView(Activity activity, String tag) {
        // The fragment is looked up by its tag; a fragment that is not yet resumed counts as
        // absent.
        Fragment fragment = ((SignInActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || !fragment.isResumed() ? null : fragment.getView();
    }

    /** The last sign-in code the server sent to the person. */
    private static JsonObject code(int personID) {
        List<JsonObject> codes = new ArrayList<>();
        // All codes for the person are collected, and the last one in the server's order is taken;
        // an empty array would make the index -1 and throw.
        api("action=person.code.find&personID=" + personID).getAsJsonArray("data").forEach(c -> codes.add(c.getAsJsonObject()));
        return codes.get(codes.size() - 1);
    }

    /** The state that the LinkedIn page was asked with. */
    private static String state(Activity linkedIn) {
        // Captures the state parameter up to the next ampersand, e.g. "...&state=abc&scope=x"
        // yields "abc"; the assertion fails if the loaded URL has none.
        Matcher state = Pattern.compile("state=([^&]*)").matcher(shadowOf((WebView) linkedIn.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(state.find());
        return state.group(1);
    }

    /** The web page on screen sends the browser to the url. */
    private static void redirect(Activity activity, String url) {
        WebView page = activity.findViewById(R.id.webview);
        // The client is called directly, as the web view would call it on navigation, so the app's
        // redirect handling runs without any page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        waitFor("the redirect", () -> true);
    }

    /** Taps the Maker Fair, which asks for an Eventbrite ticket, and agrees to sign in there. */
    private static Activity eventbriteSignIn(Activity list) {
        openEventRow(list, "Maker Fair");
        // question() returns the alert on screen, which must be the Eventbrite prompt before it is
        // accepted.
        AlertDialog ask = question();
        assertEquals(list.getString(R.string.eventbriteDialogTitle), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Eventbrite's page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity eventbrite = followStarted();
        assertTrue(eventbrite instanceof EventbriteActivity);
        // Accepting opens the Eventbrite screen on its OAuth authorize address.
        assertTrue(shadowOf((WebView) eventbrite.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("https://www.eventbrite.com/oauth/authorize"));
        return eventbrite;
    }

    private static Activity eventList(String shown) {
        // The first-time flag is cleared in preferences named after the tutorial's package, and
        // commit writes it before the launch.
        RuntimeEnvironment.getApplication().getSharedPreferences(TutorialActivity.class.getPackage().getName(), Context.MODE_PRIVATE)
                .edit().putBoolean(".first.time.", false).commit();
        Activity list = launch(MainActivity.class, null);
        // The list is returned once the wanted event's name shows.
        waitFor("the events", () -> texts(list).contains(shown));
        return list;
    }

    /** Opens event 1 as the user and waits for its first tab. */
    private static EventActivity open(String user, String password) {
        openEvent(signedIn(user, password), 1);
        // The event screen is launched with no intent and waits for the description text on event
        // 1's first tab.
        EventActivity screen = launch(EventActivity.class, null);
        waitFor("the event's first tab", () -> texts(screen).contains("Two days of talks and workshops on building apps for live events."));
        return screen;
    }

    private static long savedPhotos(Context context) throws Exception {
        // Counts the photo rows kept in the local database through its DAO.
        return ContentHelper.getDbHelper(context).getPhotoDao().countOf();
    }

    /** A lecture's page, opened from the schedule as a tap on its row does. */
    private static Activity lecture(String name) {
        Activity schedule = launch(ScheduleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class));
        waitFor("the schedule", () -> texts(schedule).contains(name));
        View view = find(schedule.getWindow().getDecorView(), name);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Activity lecture = followStarted();
        waitFor("the lecture's page", () -> texts(lecture).contains(name));
        return lecture;
    }
}
