/*
 * Robolectric tests that drive the schedule screens through their views and then check the result
 * twice: on screen, and in the records of the API that is started once for the class from the
 * schedule data file. Each test signs a user in, opens event 1 and launches a screen. The private
 * helpers at the end find views by their visible text (tap, row, lecture), answer dialogs
 * (confirm, pickTime) and read records back from the API (activity, question, enrolled). The app
 * loads asynchronously, so every check of fresh content polls with waitFor instead of relying on a
 * fixed order of events. Most reads from the API use the staff token, so that every record is
 * visible to the check.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.support.AppTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event's schedule and what hangs off it: lectures by day and tag, a lecture's page, enrolling
 * and leaving, my schedule, staff creating and editing lectures, comments, questions, materials,
 * speakers and sponsors.
 * A tall screen, so that every lecture of a day is laid out as a row.
 */
@Config(qualifiers = "h2000dp")
public class ScheduleTest extends AppTestBase {

    /**
     * Runs once, before the class's first test: the API is started from this data file, and every
     * test of the class talks to it.
     */
    @BeforeClass
    public static void startTestApi() throws IOException {
        startApi("src/test/resources/data/schedule.json");
    }

    @Test
    public void scheduleShowsTheLecturesOfEachDayAndFiltersByTag() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        // A null type opens the default schedule, and the helper returns only once a known lecture
        // is on screen, so firstDay reads a page that has already loaded.
        Activity schedule = schedule(null);
        List<String> firstDay = day(schedule);
        assertTrue(firstDay.containsAll(Arrays.asList("Opening keynote", "Marta Ribeiro", "Main hall", "Building offline-first apps")));
        assertFalse(firstDay.contains("Closing panel"));

        // The tab layout is taken from the fragment's view, because the activity's own layout may
        // hold a view with the same id.
        TabLayout days = (TabLayout) screen(schedule).findViewById(R.id.tablayout);
        // Selecting the second tab changes the pager's current item. day() then reads only the
        // child placed at that item's offset, so the wait holds once the second day's rows are
        // laid out.
        days.getTabAt(1).select();
        waitFor("the second day", () -> day(schedule).contains("Closing panel"));

        // The tags are known once the schedule was loaded: the next visit offers them as a filter.
        schedule.finish();
        Activity again = schedule(null);
        // The filter is opened, the tag is picked by its visible text and the result is applied.
        // The wait ends when a lecture without that tag drops out of the day.
        again.findViewById(R.id.layoutScheduleFilter).performClick();
        tap(again, "OPERATIONS");
        again.findViewById(R.id.showResult).performClick();
        waitFor("the filtered day", () -> !day(again).contains("Opening keynote"));
        assertTrue(day(again).contains("Workshop: check-in at scale"));
    }

    @Test
    public void lecturePageLetsTheUserEnrollAndLeave() {
        Person carla = signedIn("carla.nunes", "carla123");
        openEvent(carla, 1);
        Activity lecture = lecture(schedule(null), "Opening keynote");
        // The sponsors load after the rest of the page, so the page's texts are read only once a
        // sponsor is shown.
        waitFor("the lecture's sponsors", () -> texts(lecture).contains("Orbita Cloud"));
        List<String> page = texts(lecture);
        assertTrue(page.containsAll(Arrays.asList("Opening keynote", "Where live events and mobile apps meet.", "Main hall",
                "Marta Ribeiro", "Orbita Cloud")));
        // A sponsor of other lectures must not appear, which shows that the page lists only this
        // lecture's sponsors.
        assertFalse(page.contains("Pixel Print"));

        // The enrol action asks for confirmation first. enrolled() then polls the API until the
        // user is listed among the lecture's people.
        lecture.findViewById(R.id.actionInscribe).performClick();
        confirm();
        waitFor("the enrollment", () -> enrolled(carla, 1));
        // The screen can be recreated to show the change, so the resumed instance is looked up
        // instead of keeping the old reference. Its button must now read the leave action.
        Activity enrolled = current(lecture);
        waitFor("the leave action", () -> texts(enrolled).contains(enrolled.getString(R.string.action_dismiss)));

        // Once the user is enrolled, the same button leaves the lecture; the wait ends when the
        // API no longer lists the user.
        enrolled.findViewById(R.id.actionInscribe).performClick();
        confirm();
        waitFor("leaving", () -> !enrolled(carla, 1));
    }

    @Test
    public void aFullLectureRefusesTheEnrollment() {
        Person bruno = signedIn("bruno.lima", "bruno123");
        openEvent(bruno, 1);
        Activity schedule = schedule(null);
        // The row's left button already reads the no-vacancy label before any tap, so the full
        // state comes from the loaded data alone.
        View row = row(schedule, "Workshop: check-in at scale");
        assertEquals(schedule.getString(R.string.action_no_vacancy), ((TextView) row.findViewById(R.id.leftButtonText)).getText().toString());

        // The tap still asks for confirmation and sends the request. The refusal text shows in the
        // schedule's views, and the API keeps no enrollment for activity 3.
        row.findViewById(R.id.leftButton).performClick();
        confirm();
        waitFor("the refusal", () -> texts(schedule).contains("No vacancies left"));
        assertFalse(enrolled(bruno, 3));
    }

    @Test
    public void enrollingNeedsTheEventEnrollment() {
        Person diego = signedIn("diego.alves", "diego123");
        openEvent(diego, 1);
        Activity lecture = lecture(schedule(null), "Building offline-first apps");
        lecture.findViewById(R.id.actionInscribe).performClick();
        confirm();
        // This refusal is a toast, read through Robolectric's latest toast, and it is given to a
        // user who is not enrolled in the event itself.
        waitFor("the refusal", () -> lecture.getString(R.string.not_enrolled_at_this_event).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(enrolled(diego, 2));
    }

    @Test
    public void myScheduleShowsMyLecturesAndLetsMeLeaveOne() {
        Person bruno = signedIn("bruno.lima", "bruno123");
        openEvent(bruno, 1);
        // The mySchedule type limits the list to the user's own lectures, so the workshop, which
        // this user has not joined, must be absent.
        Activity mine = schedule("mySchedule");
        waitFor("my lectures", () -> day(mine).contains("Building offline-first apps"));
        assertTrue(day(mine).contains("Opening keynote"));
        assertFalse(day(mine).contains("Workshop: check-in at scale"));

        // In my schedule the row's left button leaves the lecture. After the API drops the
        // enrollment, the list reloads without that row, which the second wait checks.
        row(mine, "Building offline-first apps").findViewById(R.id.leftButton).performClick();
        confirm();
        waitFor("leaving", () -> !enrolled(bruno, 2));
        waitFor("the lecture to leave my schedule", () -> !day(mine).contains("Building offline-first apps"));
    }

    /** Nothing in the app starts this form (see the report); it is tested as the screen of the job. */
    @Test
    public void staffCreatesALecture() {
        openEvent(signedIn("ana.souza", "inevent123"), 1);
        // The form is launched directly with a bare intent, with no extras.
        Activity form = launch(LectureNewActivity.class, new Intent(RuntimeEnvironment.getApplication(), LectureNewActivity.class));
        ((EditText) form.findViewById(R.id.editTextName)).setText("Lightning talks");
        ((EditText) form.findViewById(R.id.editTextDescription)).setText("Five minutes each.");
        ((EditText) form.findViewById(R.id.editTextPlace)).setText("Room 3");
        // The end is picked first and the begin second. 16:00 minus 14:30 gives the 5400 seconds
        // checked at the end, and the assertion's delta of 1 lets the seconds kept from now differ
        // by one between the two picks.
        pickTime(form, R.id.editTextDateEnd, 16, 0);
        pickTime(form, R.id.editTextDateBegin, 14, 30);
        // The save menu item sends the lecture. The first wait polls the event's list until the
        // new place shows up; the second waits until both times are stored.
        shadowOf(form).clickMenuItem(R.id.action_save);

        waitFor("the lecture's fields", () -> api("action=activity.find&eventID=1&tokenID=token-ana").toString().contains("Room 3"));
        waitFor("the lecture's times", () -> activity("Lightning talks").has("dateBegin") && activity("Lightning talks").has("dateEnd"));
        // activity() fails the test when no record has this name, so the field reads below never
        // see null.
        JsonObject created = activity("Lightning talks");
        assertEquals("Five minutes each.", created.get("description").getAsString());
        assertEquals("Room 3", created.get("location").getAsString());
        // Guards the form's shared date formatter: picking the begin keeps the end 90 minutes later (both keep now's seconds).
        assertEquals(5400, created.get("dateEnd").getAsLong() - created.get("dateBegin").getAsLong(), 1);
    }

    @Test
    public void staffEditsALecture() {
        openEvent(signedIn("ana.souza", "inevent123"), 1);
        Activity lecture = lecture(schedule(null), "Workshop: check-in at scale");
        // Edit turns the page into the form inside the same activity, so the wait is for the name
        // field and not for a newly started activity.
        lecture.findViewById(R.id.actionEdit).performClick();
        waitFor("the form", () -> lecture.findViewById(R.id.editTextName) != null);
        ((EditText) lecture.findViewById(R.id.editTextDescription)).setText("Badges, scanners, kiosks and queues.");
        ((EditText) lecture.findViewById(R.id.editTextPlace)).setText("Lab 2");
        // The same order as in the create test, end first and then begin, so the stored end shows
        // whether picking the begin left it alone.
        pickTime(lecture, R.id.editTextDateEnd, 16, 0);
        pickTime(lecture, R.id.editTextDateBegin, 14, 30);
        shadowOf(lecture).clickMenuItem(R.id.action_save);

        // The snackbar text confirms the save; the page then shows the new description and place
        // without being opened again.
        waitFor("the saved lecture", () -> texts(lecture).contains(lecture.getString(R.string.snackbar_text_content_updated)));
        assertTrue(texts(lecture).containsAll(Arrays.asList("Badges, scanners, kiosks and queues.", "Lab 2")));
        JsonObject edited = activity("Workshop: check-in at scale");
        assertEquals("Badges, scanners, kiosks and queues.", edited.get("description").getAsString());
        assertEquals("Lab 2", edited.get("location").getAsString());
        // Guards the form's shared date formatter: picking the begin date doesn't overwrite the end.
        assertEquals("1899556200", edited.get("dateBegin").getAsString()); // 2030-03-12 14:30 UTC
        assertEquals("1899561600", edited.get("dateEnd").getAsString()); // 2030-03-12 16:00 UTC
    }

    @Test
    public void onlyStaffMayCreateOrEditLectures() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        Activity lecture = lecture(schedule(null), "Opening keynote");
        // For an attendee the whole staff action group is hidden, not just disabled.
        assertEquals(View.GONE, lecture.findViewById(R.id.actionStaff).getVisibility());
        Activity form = launch(LectureNewActivity.class, new Intent(RuntimeEnvironment.getApplication(), LectureNewActivity.class));
        // For a non-staff user the form finishes itself as soon as it starts, so the activity that
        // launch returns is already finishing.
        assertTrue(form.isFinishing());
    }

    @Test
    public void attendeeCommentsOnALecture() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        Activity lecture = lecture(schedule(null), "Opening keynote");
        // The comments open in a new activity; followStarted picks up the one the click started.
        lecture.findViewById(R.id.actionSeeComments).performClick();
        Activity comments = followStarted();
        waitFor("the comments", () -> texts(comments).contains("Great start to the summit!"));
        assertTrue(texts(comments).contains("Ana Souza"));

        ((EditText) comments.findViewById(R.id.messageText)).setText("See you at the closing panel.");
        comments.findViewById(R.id.sendMessage).performClick();
        waitFor("my comment", () -> texts(comments).contains("See you at the closing panel."));
        // The comment is read back with the staff token, so the check covers what the API keeps
        // and not only what the author's screen shows.
        assertTrue(api("action=comment.find&activityID=1&tokenID=token-ana").toString().contains("See you at the closing panel."));
    }

    @Test
    public void aCommentNeedsThreeCharacters() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        Activity lecture = lecture(schedule(null), "Opening keynote");
        lecture.findViewById(R.id.actionSeeComments).performClick();
        Activity comments = followStarted();
        waitFor("the comments", () -> texts(comments).contains("Great start to the summit!"));

        EditText message = (EditText) comments.findViewById(R.id.messageText);
        message.setText("ok");
        comments.findViewById(R.id.sendMessage).performClick();
        // The two-character text fails the length check inside the screen. The error is set on the
        // field, and the exact JSON fragment checked below proves that no such comment reached the
        // API.
        assertEquals(comments.getString(R.string.errTextTooShort), message.getError().toString());
        assertFalse(api("action=comment.find&activityID=1&tokenID=token-ana").toString().contains("\"text\":\"ok\""));
    }

    @Test
    public void attendeeAsksAQuestion() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        Activity lecture = lecture(schedule(null), "Opening keynote");
        lecture.findViewById(R.id.actionSeeQuestions).performClick();
        Activity questions = followStarted();
        waitFor("the questions", () -> texts(questions).contains("Will the slides be shared?"));

        // The add action opens a dialog with the question field, and confirm() presses its
        // positive button to send it.
        shadowOf(questions).clickMenuItem(R.id.action_add);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editQuestion)).setText("Is there a recording?");
        confirm();
        // The toast confirms the send, and the API must then list the question for the lecture.
        waitFor("the question sent", () -> questions.getString(R.string.toastYourQuestionWasSent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(api("action=question.find&activityID=1&tokenID=token-ana").toString().contains("Is there a recording?"));
        // Guards the reload after sending: from the first page, so the question shows without a refresh.
        waitFor("my question", () -> texts(questions).contains("Is there a recording?"));
    }

    @Test
    public void attendeeVotesOnAQuestionAndTakesTheVoteBack() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        Activity lecture = lecture(schedule(null), "Opening keynote");
        lecture.findViewById(R.id.actionSeeQuestions).performClick();
        Activity questions = followStarted();
        // Both counts are built from the app's own formatted string, for 1 and for 2 votes, so the
        // checks don't depend on the wording of the string.
        String one = questions.getString(R.string.votes, "1"), two = questions.getString(R.string.votes, "2");
        waitFor("the question", () -> texts(questions).contains(one));

        View question = row(questions, "Will the slides be shared?");
        // The first tap on the up vote raises the stored count from 1 to 2. The second tap on the
        // same button takes the vote back, down to 1, both on screen and in the API.
        question.findViewById(R.id.voteUp).performClick();
        waitFor("my vote", () -> texts(questions).contains(two));
        assertEquals("2", question(1).get("votes").getAsString());

        question.findViewById(R.id.voteUp).performClick();
        waitFor("my vote taken back", () -> texts(questions).contains(one));
        assertEquals("1", question(1).get("votes").getAsString());
    }

    @Test
    public void materialsOfTheEventAndOfALecture() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        // Launched without extras, the materials screen lists the whole event's materials. Opened
        // from a lecture page, the same kind of list holds only that lecture's, so the event-wide
        // checklist is absent.
        Activity all = launch(MaterialsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MaterialsActivity.class));
        waitFor("the event's materials", () -> texts(all).containsAll(Arrays.asList("Keynote slides", "Check-in checklist")));

        Activity lecture = lecture(schedule(null), "Opening keynote");
        lecture.findViewById(R.id.actionDownloadMaterial).performClick();
        Activity ofLecture = followStarted();
        waitFor("the lecture's materials", () -> texts(ofLecture).contains("Keynote slides"));
        assertFalse(texts(ofLecture).contains("Check-in checklist"));
    }

    @Test
    public void speakersBySectionSearchAndASpeakersPage() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        // A speaker's page lists the lectures the app knows: those of the schedule, loaded first.
        schedule(null);
        Activity speakers = launch(SpeakersActivity.class, new Intent(RuntimeEnvironment.getApplication(), SpeakersActivity.class));
        waitFor("the speakers", () -> texts(speakers).contains("Lena Fischer"));
        List<String> list = texts(speakers);
        // Each section header comes before its members: the header's index must be lower than the
        // index of a speaker of that section.
        assertTrue(list.indexOf("Keynote") < list.indexOf("Marta Ribeiro") && list.indexOf("Speakers") < list.indexOf("João Pereira"));

        // setQuery with false filters without submitting the query. The wait ends when speakers
        // that don't match the text leave the list.
        shadowOf(speakers).clickMenuItem(R.id.action_search);
        ((MaterialSearchView) speakers.findViewById(R.id.search_view)).setQuery("pixel", false);
        waitFor("the search", () -> !texts(speakers).contains("Marta Ribeiro"));
        assertFalse(texts(speakers).contains("João Pereira"));

        // tap() climbs from the name to the list row and clicks it as an item, which starts the
        // speaker's page.
        tap(speakers, "Lena Fischer");
        Activity speaker = followStarted();
        waitFor("the speaker's lectures", () -> texts(speaker).contains("Workshop: check-in at scale"));
        assertTrue(texts(speaker).containsAll(Arrays.asList("Lena Fischer", "Runs registration desks for large fairs.")));
    }

    @Test
    public void aSpeakersPageOpenedWithoutConnectionSaysSoAndShowsTheStoredSpeaker() throws Exception {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        Activity speakers = launch(SpeakersActivity.class, new Intent(RuntimeEnvironment.getApplication(), SpeakersActivity.class));
        waitFor("the speakers", () -> texts(speakers).contains("Lena Fischer"));
        tap(speakers, "Lena Fischer");

        // The connection is cut after the tap and before the started page loads, so its request
        // fails. The page must stop its refresh indicator and still show the speaker stored from
        // the list.
        offline();
        Activity speaker = followStarted();
        waitFor("the network error", () -> texts(speaker).contains(speaker.getString(R.string.snackbar_text_network_error)));
        assertFalse(((SwipeRefreshLayout) speaker.findViewById(R.id.pullToRefreshLayout)).isRefreshing());
        assertTrue(texts(speaker).contains("Lena Fischer"));
    }

    @Test
    public void sponsorsByCategoryAndASponsorsPage() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        // As for speakers, a sponsor's page lists the lectures of the schedule loaded first.
        schedule(null);
        Activity sponsors = launch(SponsorsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SponsorsActivity.class));
        waitFor("the sponsors", () -> texts(sponsors).contains("Pixel Print"));
        List<String> list = texts(sponsors);
        // The categories and their sponsors follow each other in order: each category's header
        // comes before its sponsors and after the previous category's.
        assertTrue(list.indexOf("Gold") < list.indexOf("Orbita Cloud") && list.indexOf("Orbita Cloud") < list.indexOf("Silver")
                && list.indexOf("Silver") < list.indexOf("Pixel Print"));

        tap(sponsors, "Orbita Cloud");
        Activity sponsor = followStarted();
        waitFor("the sponsor's lectures", () -> texts(sponsor).contains("Closing panel"));
        assertTrue(texts(sponsor).containsAll(Arrays.asList("Hosting for event platforms.", "Opening keynote")));
        assertFalse(texts(sponsor).contains("Workshop: check-in at scale"));
    }

    @Test
    public void aScheduleOpenedWithoutAnEventSendsTheUserBackToTheStart() {
        // Signed in, but no event is open (as after the event's access was closed).
        signedIn("bruno.lima", "bruno123");
        // Without an open event the schedule screen starts the main screen; the application's next
        // started intent is read to check that.
        launch(ScheduleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
    }

    /* -------------------- helpers -------------------- */

    /** The schedule screen as the event's menu opens it (type: null, "mySchedule" or "generalSchedule"), once loaded. */
    private static Activity schedule(String type) {
        // The extra is set only for a non-null type, so null gives the screen's default list. The
        // wait accepts either lecture's title, since a list limited to one user's lectures may
        // lack one of them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class);
        if (type != null) intent.putExtra("type", type);
        Activity schedule = launch(ScheduleActivity.class, intent);
        waitFor("the schedule", () -> texts(schedule).contains("Opening keynote") || texts(schedule).contains("Building offline-first apps"));
        return schedule;
    }

    /** The activity of event 1 of that name, as the server keeps it. */
    private static JsonObject activity(String name) {
        // Searches event 1's full list, read with the staff token; the first record whose name
        // matches exactly is returned. A missing name fails the test instead of returning null.
        for (JsonElement a : api("action=activity.find&eventID=1&tokenID=token-ana").getAsJsonArray("data")) {
            if (a.getAsJsonObject().get("name").getAsString().equals(name)) return a.getAsJsonObject();
        }
        throw new AssertionError("no activity " + name);
    }

    /** A question as the server keeps it. */
    private static JsonObject question(int questionID) {
        // Reads with an attendee token and takes the first element of data, so an unknown id fails
        // at get(0).
        return api("action=question.get&questionID=" + questionID + "&tokenID=token-bruno").getAsJsonArray("data").get(0).getAsJsonObject();
    }

    /** Taps the view showing text: its list row, or the clickable view that holds it. */
    private static void tap(Activity activity, String text) {
        // Climbs from the view holding the text until it reaches a child of an AdapterView or a
        // clickable view. A row of an AdapterView is clicked with performItemClick and its
        // position and id, so that the list's item-click listener runs; any other view gets a
        // plain click. For example, a name inside a ListView row climbs to that row and is clicked
        // at the row's position.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        while (!(view.getParent() instanceof AdapterView) && !view.isClickable()) view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** Opens a lecture's page from the schedule, as a tap on its row does. */
    private static Activity lecture(Activity schedule, String name) {
        // Clicking the row starts the lecture's page as a new activity, which followStarted picks
        // up; the wait ends when the page shows the lecture's name.
        row(schedule, name).performClick();
        Activity lecture = followStarted();
        waitFor("the lecture's page", () -> texts(lecture).contains(name));
        return lecture;
    }

    /** The list row that shows a text. */
    private static View row(Activity activity, String text) {
        // Climbs to the direct child of the nearest RecyclerView or AdapterView, which is the
        // whole row, so the row's own buttons can be found from it.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    /** Picks a time in a date field of a form: its focus opens the date dialog (kept as it is), then the time dialog. */
    private static void pickTime(Activity form, int field, int hour, int minute) {
        // A touch screen: the time dialog's hour field takes no focus (focused, it puts its old value back).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Focusing the field opens the date dialog, which is confirmed unchanged and then leads to
        // the time dialog. Each wait looks for the picker's id in the dialog on screen, and the
        // last wait ends when no dialog is left.
        form.findViewById(field).requestFocus();
        waitFor("the date dialog", () -> question() != null && question().findViewById(R.id.date) != null);
        confirm();
        waitFor("the time dialog", () -> question() != null && question().findViewById(R.id.time) != null);
        TimePicker time = question().findViewById(R.id.time);
        // The hour and minute are set on the TimePicker itself, and the positive button then hands
        // them to the form.
        time.setHour(hour);
        time.setMinute(minute);
        confirm();
        waitFor("the time set", () -> question() == null);
    }

    /** Answers yes to the dialog on screen. */
    private static void confirm() {
        // Handles both the support-library AlertDialog and the framework one, since a screen may
        // show either. Clicking the positive button runs its listener just as a user's tap would.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Whether the server keeps the person enrolled in the activity. */
    private static boolean enrolled(Person person, int activityID) {
        // Lists the activity's people with the staff token and compares their ids with the
        // person's id; an empty list gives false.
        JsonArray people = api("action=activity.person.find&activityID=" + activityID + "&tokenID=token-ana").getAsJsonArray("data");
        for (int i = 0; i < people.size(); i++) {
            if (people.get(i).getAsJsonObject().get("personID").getAsInt() == person.getPersonID()) return true;
        }
        return false;
    }

    /** The resumed activity of the same screen (the app recreates some screens to show a change). */
    private static Activity current(Activity activity) {
        // Looks among the resumed activities for one of the same class. It may be the same
        // instance or a recreated one, and if none is resumed the test fails.
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (resumed.getClass() == activity.getClass()) return resumed;
        }
        throw new AssertionError("no " + activity.getClass().getSimpleName() + " on screen");
    }

    /** The view of the screen's fragment (the activity's own layout may hold views of the same ids). */
    private static View screen(Activity activity) {
        // Looks the fragment up by the container id and returns its root view, so that lookups
        // stay inside the fragment.
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The texts of the day page that the schedule shows (its pager's scrolling doesn't run here: found by place). */
    private static List<String> day(Activity schedule) {
        // A page lies at left = index × pager width. With current item 1 on a 400-pixel pager,
        // only the child whose left is 400 is collected, so the pages the pager keeps beside the
        // current one are skipped.
        ViewPager pager = (ViewPager) schedule.findViewById(R.id.viewPager);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) collect(pager.getChildAt(i), texts);
        }
        return texts;
    }
}
