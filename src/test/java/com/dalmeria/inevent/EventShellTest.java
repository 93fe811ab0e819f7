/*
 * Exercises an open event against a local test API seeded from its own JSON file, signing in as
 * fixture users and mostly opening event 1, with event 2 where splash ads are checked. Tests move
 * through EventActivity's tabs and menu, pushes handed to the app's push handling, the alarm and
 * service that ask for lecture feedback, and the ad MainActivity starts after the event. Both
 * staff and attendee accounts are used, since the alert and delete controls show only for staff.
 * Where a test changes server data, it reads it back through api or waits for the screen to show
 * it.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.support.AppTestBase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An open event: its tabs, menu, information, news, links, ads, pushes and alarms. */
public class EventShellTest extends AppTestBase {

    @BeforeClass
    public static void startTestApi() throws IOException {
        startApi("src/test/resources/data/eventshell.json");
    }

    @Test
    public void openingAnEventShowsItsTabs() {
        // The first tab's title is About; Flights is a menu item, not a tab, so it must not appear
        // among the tab labels.
        EventActivity screen = open("bruno.lima", "bruno123");

        assertEquals("About", screen.getSupportActionBar().getTitle());
        List<String> texts = texts(screen);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("About", "News", "Venue map", "Agenda", "Menu")));
        assertFalse(texts.contains("Flights"));
    }

    @Test
    public void anEventOpenedWithAnotherEventsToolRestartsWithItsOwn() {
        Person bruno = signedIn("bruno.lima", "bruno123");
        openEvent(bruno, 1);
        // Event 2's tool is stored while event 1 is the open event, so the screen starts with a
        // tool belonging to another event.
        GlobalContents.setTool(new Tool(api("action=event.tool.get&eventID=2&tokenID=token-bruno")
                .getAsJsonArray("data").get(0).getAsJsonObject()), RuntimeEnvironment.getApplication());

        EventActivity stale = launch(EventActivity.class, null);
        // The screen finishes itself on the mismatch and puts event 1's tool back before
        // restarting.
        waitFor("the event's own tool", () -> stale.isFinishing());
        assertEquals(1, GlobalContents.getTool(stale).getEventID());

        // The restart is a fresh EventActivity that must show event 1's own tabs.
        Activity screen = followStarted();
        assertTrue(screen instanceof EventActivity);
        waitFor("the event's tabs", () -> texts(screen).contains("Venue map"));
    }

    @Test
    public void theMenuTabOpensTheFlightsOfThePerson() {
        EventActivity screen = open("bruno.lima", "bruno123");
        // The menu is used only after the user's data at the event has loaded, which the check
        // reads as a non-empty message field.
        waitFor("the person's data at the event", () -> !GlobalContents.getGlobalContents(screen).getAuthenticatedUser().getMessage().isEmpty());

        Activity flights = openFromMenu(screen, "Flights");
        assertTrue(flights instanceof FlightActivity);
        assertTrue(texts(flights).toString(), texts(flights).contains("LA 3120 Porto Alegre to Sao Paulo, 1 March 2030 at 07:40, seat 14C"));
    }

    @Test
    public void anItineraryNotSharedYetSaysSo() {
        // This user has no itinerary shared, so the screen shows its empty text.
        EventActivity screen = open("carla.nunes", "carla123");
        Activity itinerary = openFromMenu(screen, "Itinerary");
        assertTrue(itinerary instanceof ItineraryActivity);
        assertTrue(texts(itinerary).contains("No itinerary shared with you yet."));
    }

    @Test
    public void aLinkTabOpensItsPage() {
        EventActivity screen = open("bruno.lima", "bruno123");

        // The link tab loads its page into the screen's WebView; the shadow records the last URL
        // loaded.
        tap(screen, R.id.tab_link);

        assertEquals("Venue map", screen.getSupportActionBar().getTitle());
        WebView page = screen.findViewById(R.id.webview);
        assertEquals("https://dalmeria.example/summit/map", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theEventTabShowsTheEventsLatestInformation() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        // A staff token changes the description after the event was opened but before the screen
        // starts, so the screen must fetch fresh information; the value is URL-encoded, with %2C
        // for the comma and %20 for spaces.
        api("action=event.edit&eventID=1&tokenID=token-ana&key=description&value=Talks%2C%20workshops%20and%20a%20hands-on%20lab.");

        EventActivity screen = launch(EventActivity.class, null);
        waitFor("the event's latest information", () -> texts(screen).contains("Talks, workshops and a hands-on lab."));
        // Waiting for the user's tags as well lets loading finish before the texts are read.
        waitFor("the person's tags at the event", () -> !GlobalContents.getGlobalContents(screen).getAuthenticatedUser().getTags(screen).isEmpty());

        List<String> texts = texts(screen);
        assertTrue(texts.toString(), texts.contains("Avenida Central 100 - Porto Alegre, RS"));
        assertTrue(texts.contains("summit@dalmeria.example"));
        assertFalse(texts.contains("Network error"));
        // Only staff may alert the event's people.
        assertEquals(View.GONE, screen.findViewById(R.id.actionAlert).getVisibility());
    }

    @Test
    public void staffSendAMessageToTheEventThatShowsInTheNews() {
        // Staff see the alert button that attendees do not.
        EventActivity screen = open("ana.souza", "inevent123");

        screen.findViewById(R.id.actionAlert).performClick();
        Activity compose = followStarted();
        ((EditText) compose.findViewById(R.id.editMessage)).setText("Lunch is served in the atrium.");
        compose.findViewById(R.id.sendMessage).performClick();
        // The compose screen finishes only once the message has been sent.
        waitFor("the message to be sent", compose::isFinishing);
        // The message is read back with an attendee's token, so it reaches other people, not only
        // staff.
        assertTrue(api("action=news.find&eventID=1&tokenID=token-bruno").toString().contains("Lunch is served in the atrium."));

        tap(screen, R.id.tab_notifications);
        waitFor("the news", () -> texts(screen).contains("Lunch is served in the atrium."));
    }

    @Test
    public void staffRemoveANewsItem() {
        EventActivity screen = open("ana.souza", "inevent123");
        tap(screen, R.id.tab_notifications);
        waitFor("the news", () -> texts(screen).contains("The coffee break moves to 10:30."));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Each laid-out row is checked, and the delete button is clicked on the one whose message
        // mentions coffee.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.flowMessage)).getText().toString().contains("coffee")) row.findViewById(R.id.buttonAction).performClick();
        }

        waitFor("the item to go", () -> !texts(screen).contains("The coffee break moves to 10:30."));
        // The server no longer returns the removed item to staff either.
        assertFalse(api("action=news.find&eventID=1&tokenID=token-ana").toString().contains("coffee"));
    }

    @Test
    public void anActivityNotificationNamingNoActivityLeavesTheNewsShown() {
        // Guards NotificationAdapter: an "activity" row whose activityID is no number crashed its binding.
        api("action=news.edit&newsID=2&tokenID=token-ana&key=categoryType&value=activity");
        EventActivity screen = open("bruno.lima", "bruno123");

        tap(screen, R.id.tab_notifications);
        waitFor("the news", () -> texts(screen).contains("Welcome, Bruno Lima! The keynote starts at 9:00 in the main hall."));
        // Both news rows must still be laid out after binding the changed one.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildCount());
    }

    @Test
    public void aPushMessageIsNotifiedAndOpensTheEventsNews() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);

        // The {{name}} placeholder in a pushed message is replaced by the signed-in user's name in
        // the notification.
        push(new Intent().putExtra("companyID", "148").putExtra("eventID", "1").putExtra("uri", "news/event.create")
                .putExtra("message", "Doors open in ten minutes, {{name}}."));

        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Doors open in ten minutes, Bruno Lima.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        launch(FcmIntentActivity.class, shadowOf(shown.get(0).contentIntent).getSavedIntent());
        EventActivity screen = (EventActivity) followStarted();
        waitFor("the news", () -> texts(screen).contains("Welcome, Bruno Lima! The keynote starts at 9:00 in the main hall."));
        // Only staff may remove news.
        assertFalse(texts(screen).contains("Delete"));
    }

    @Test
    public void aPushForAnotherCompanyOrEventReachesNoScreen() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);

        // A push for company 149 reaches no notification at all.
        push(new Intent().putExtra("companyID", "149").putExtra("eventID", "1").putExtra("uri", "news/event.create").putExtra("message", "Hi"));
        assertEquals(0, notifications().size());

        // A push for event 2 is still notified, but tapping it finishes FcmIntentActivity and
        // starts no screen, since event 1 is open.
        push(new Intent().putExtra("companyID", "148").putExtra("eventID", "2").putExtra("uri", "news/event.create").putExtra("message", "Hi"));
        Activity tapped = launch(FcmIntentActivity.class, shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertTrue(tapped.isFinishing());
        assertNull(followStarted());
    }

    @Test
    public void theAlarmAtALecturesEndAsksForFeedback() throws Exception {
        EventActivity screen = open("bruno.lima", "bruno123");
        tap(screen, R.id.tab_schedule);
        waitFor("the schedule", () -> texts(screen).contains("Opening keynote"));

        // Opening the schedule sets alarms; the one whose saved intent has activityID 1 is picked,
        // and if none matches, alarm stays null and send() fails the test.
        PendingIntent alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(screen.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(scheduled.operation).getSavedIntent().getIntExtra("activityID", -1) == 1) alarm = scheduled.operation;
        }
        alarm.send();
        // Idling the main looper delivers the alarm's broadcast, which starts the alarm service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InEventAlarmIntent.class.getName(), work.getComponent().getClassName());
        // Started services are only recorded, so the service is built and run by hand with the
        // recorded intent.
        Robolectric.buildService(InEventAlarmIntent.class, work).create().startCommand(0, 1);
        waitFor("the notification", () -> notifications().size() == 1);

        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Opening keynote", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(FeedbackActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, opens.getIntExtra("activityID", -1));
    }

    @Test
    public void theEventsSplashAdShowsWhenTheAppStarts() throws Exception {
        // The pixel is uploaded with a staff token; it is URL-encoded because base64 may hold
        // characters such as + and / that a query string would change.
        String image = api("action=file.create&tokenID=token-ana&name=ad.png&file=" + URLEncoder.encode(PIXEL, "UTF-8"))
                .getAsJsonArray("data").get(0).getAsJsonObject().get("url").getAsString();
        // Ad 1 is given the uploaded image's URL as its picture.
        api("action=ad.edit&adID=1&key=image&value=" + URLEncoder.encode(image, "UTF-8"));
        openEvent(signedIn("ana.souza", "inevent123"), 2);
        // Marking the first run as done makes MainActivity go straight to the open event instead
        // of the tutorial.
        RuntimeEnvironment.getApplication().getSharedPreferences(TutorialActivity.class.getPackage().getName(), 0)
                .edit().putBoolean(".first.time.", false).commit();

        launch(MainActivity.class, null);
        assertTrue(followStarted() instanceof EventActivity);
        // The ad is started only after the event screen, once its image has loaded.
        waitFor("the ad", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Activity ad = followStarted();
        assertTrue(ad instanceof AdActivity);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.buttonSeeMore).getVisibility());
    }

    @Test
    public void anEventWhoseSplashAdsAllWeighNothingOpensWithoutAnAd() {
        // Guards GlobalContents: with splash ads of total weight 0 none was picked, and tracking it threw.
        api("action=ad.edit&adID=1&key=weight&value=0");
        openEvent(signedIn("ana.souza", "inevent123"), 2);
        RuntimeEnvironment.getApplication().getSharedPreferences(TutorialActivity.class.getPackage().getName(), 0)
                .edit().putBoolean(".first.time.", false).commit();

        launch(MainActivity.class, null);
        Activity screen = followStarted();
        assertTrue(screen instanceof EventActivity);
        // The ads are asked for in a background task as the event opens; its answer is handled then.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the event and the answer about its ads", () -> texts(screen).contains("A closed day with our partners. Ask the organisers for the access code.")
                && background.getActiveCount() == 0 && background.getQueue().isEmpty());
        assertFalse(screen.isFinishing());
        // Nothing beyond the event screen was started, so no ad was shown.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A PNG of one pixel, base64. */
    private static final String PIXEL = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /** Opens event 1 as the user and waits for its first tab. */
    private static EventActivity open(String user, String password) {
        openEvent(signedIn(user, password), 1);
        EventActivity screen = launch(EventActivity.class, null);
        // The first tab shows event 1's description once its information has loaded.
        waitFor("the event's first tab", () -> texts(screen).contains("Two days of talks and workshops on building apps for live events."));
        return screen;
    }
}
