/*
 * Robolectric tests that drive the app's extras screens against the test API and then check two
 * things: what each screen shows, and the records the server keeps, read back through api(...)
 * with a person's token. A test signs someone in and opens event 1. It then launches or follows
 * screens: followStarted picks up the activity the last click started, and waitFor polls until the
 * server's answers reach the views. The private helpers at the end share the steps several tests
 * repeat: opening a lecture, answering a quiz dialog, reading records back, confirming dialogs and
 * finding views by text or id.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.support.AppTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An event's extras: a lecture's quiz and its result, gamification tasks with the podium, the
 * people ranking, lodging, a meeting's page, the voucher and the feedback forms. The screen is
 * tall, so that whole lists are laid out. Each test acts as its own people, since the server
 * keeps what the tests before it changed.
 */
@Config(qualifiers = "h2000dp")
public class ExtrasTest extends AppTestBase {

    /**
     * Runs once before any test in the class, so a single API instance loaded from extras.json
     * serves every test, and later tests see what earlier ones wrote.
     */
    @BeforeClass
    public static void startTestApi() throws IOException {
        startApi("src/test/resources/data/extras.json");
    }

    @Test
    public void answeringALectureQuizShowsItsResult() {
        // The Person returned here carries the token that quiz(bruno) uses later to read the
        // server's record as Bruno sees it.
        Person bruno = signedIn("bruno.lima", "bruno123");
        openEvent(bruno, 1);
        // Tapping the see-quizzes action starts the quiz list, which followStarted then brings to
        // the front.
        lecture("Building offline-first apps").findViewById(R.id.actionSeeQuizzes).performClick();
        followStarted();
        // The list opens its unanswered quizzes one by one.
        waitFor("the quiz", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The list has started the quiz by now, so followStarted takes that screen rather than the
        // list.
        Activity quiz = followStarted();
        waitFor("the question", () -> texts(quiz).contains("How do you resolve sync conflicts?"));

        // click finds the option's text and climbs to its clickable row, so the radio row is what
        // gets selected.
        click(quiz, "Merge on the server");
        quiz.findViewById(R.id.btnSubmit).performClick();
        // The result replaces the question only after the server answers the submission, and it
        // lists each option with its share, so the wait looks for one of those labelled
        // percentages.
        waitFor("the result", () -> texts(quiz).contains("Merge on the server (50%)"));
        assertTrue(texts(quiz).contains("Last write wins (50%)"));
        // The server now records an answer for Bruno; the value is read through his own token.
        assertEquals("2", quiz(bruno).get("personAnswer").getAsString());
    }

    @Test
    public void organizersAndPeopleOutsideTheLectureCannotAnswer() {
        Person ana = signedIn("ana.souza", "inevent123");
        openEvent(ana, 1);
        // answer() opens the quiz dialog directly with quiz 1, as a notification would, and
        // submits this option for Ana.
        answer(1, "Last write wins");
        waitFor("the refusal", () -> "Organizer cannot answer".equals(ShadowToast.getTextOfLatestToast()));

        Person diego = signedIn("diego.alves", "diego123");
        openEvent(diego, 1);
        answer(1, "Last write wins");
        // The refusal reaches the user only as a toast, so the latest toast is polled instead of
        // the screen.
        waitFor("the refusal", () -> "Not enrolled in this activity".equals(ShadowToast.getTextOfLatestToast()));

        // hasAnswered stays "0" for both people, which shows that neither refusal stored an
        // answer.
        assertEquals("0", quiz(ana).get("hasAnswered").getAsString());
        assertEquals("0", quiz(diego).get("hasAnswered").getAsString());
    }

    @Test
    public void doingAGamificationTaskAndSeeingThePodium() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        // The tasks screen is launched with an empty intent after openEvent has chosen event 1 for
        // Bruno.
        Activity tasks = launch(GamingActivity.class, new Intent());
        // Each task's name and its points appear as separate texts, so both kinds are checked
        // together.
        waitFor("the tasks", () -> texts(tasks).containsAll(Arrays.asList("Visit the Orbita booth", "50", "Ask a question", "30")));
        click(tasks, "Ask a question");
        Activity task = followStarted();
        waitFor("the task", () -> texts(task).contains("Ask a speaker a question in any talk."));

        task.findViewById(R.id.btnSubmit).performClick();
        waitFor("the submission", () -> texts(task).contains("Waiting for approval"));
        // Reads the second task in the server's list with Bruno's token; "done" is "1" even though
        // the screen still says the task is waiting for approval.
        assertEquals("1", gamification("bruno", 2).get("done").getAsString());

        // Only confirmed tasks count on the podium.
        shadowOf(tasks).clickMenuItem(R.id.ranking);
        Activity podium = followStarted();
        waitFor("the podium", () -> texts(podium).containsAll(Arrays.asList("Carla Nunes", "50")));
        // Bruno's task is still unconfirmed, so his name must not appear, while Carla's confirmed
        // 50 points do.
        assertFalse(texts(podium).contains("Bruno Lima"));
    }

    @Test
    public void aConfirmedTaskShowsWhoCompletedIt() {
        openEvent(signedIn("carla.nunes", "carla123"), 1);
        Activity tasks = launch(GamingActivity.class, new Intent());
        waitFor("the tasks", () -> texts(tasks).contains("Visit the Orbita booth"));
        click(tasks, "Visit the Orbita booth");
        Activity task = followStarted();
        waitFor("who completed it", () -> texts(task).contains("Carla Nunes"));
        // For a confirmed task the submit button reads Completed and has no click listener, so it
        // cannot be sent again.
        assertEquals("Completed", ((Button) task.findViewById(R.id.btnSubmit)).getText().toString());
        assertFalse(task.findViewById(R.id.btnSubmit).hasOnClickListeners());
    }

    @Test
    public void peopleRankingListsTheMostEngagedFirst() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        Activity ranking = launch(PeopleRankingActivity.class, new Intent());
        waitFor("the ranking", () -> texts(ranking).contains("Carla Nunes"));
        List<String> texts = texts(ranking);
        // In the flattened texts a person's share comes right after their name, so the entry after
        // "Bruno Lima" is his percentage.
        assertEquals("33%", texts.get(texts.indexOf("Bruno Lima") + 1));
        // Order in the texts list follows order on screen, so a smaller index means a higher
        // place.
        assertTrue(texts.indexOf("Bruno Lima") < texts.indexOf("Carla Nunes"));
    }

    @Test
    public void choosingARoomAndLeavingIt() {
        openEvent(signedIn("elisa.rocha", "pass123"), 1);
        // "Choose my room" is the introduction's button text for someone without a room; lodging()
        // waits for it before going on.
        Activity lodging = lodging("Choose my room");
        // The left and right choices exist only once the lodging screen has loaded its options,
        // hence the null check.
        waitFor("the choice", () -> lodging.findViewById(R.id.leftButton) != null);
        lodging.findViewById(R.id.leftButton).performClick();
        waitFor("the rooms", () -> texts(lodging).contains("Room 103"));
        click(lodging, "Room 103");
        Activity room = followStarted();
        waitFor("the room", () -> room.findViewById(R.id.buttonAction).isShown());

        room.findViewById(R.id.buttonAction).performClick();
        // room(5) polls the server until it keeps room "3" for person 5, the join being
        // asynchronous.
        waitFor("the room taken", () -> "3".equals(room(5)));
        assertTrue(texts(room).contains("Elisa Rocha"));

        shadowOf(room).clickMenuItem(R.id.action_dismiss);
        // Leaving empties person 5's record on the server, which room() reports as null.
        waitFor("the room left", () -> room(5) == null);
    }

    @Test
    public void invitingARoomMate() {
        openEvent(signedIn("fabio.costa", "pass123"), 1);
        Activity lodging = lodging("Choose my room");
        // Unlike the left button, the right one must be both present and shown before it can be
        // used.
        waitFor("the choice", () -> lodging.findViewById(R.id.rightButton) != null && lodging.findViewById(R.id.rightButton).isShown());
        lodging.findViewById(R.id.rightButton).performClick();
        waitFor("the people", () -> texts(lodging).contains("Gabriela Dias"));
        click(lodging, "Gabriela Dias");
        // Picking a person asks for confirmation; confirm() accepts it with the dialog's positive
        // button.
        confirm();

        // The server picks a room with two places: the inviter takes it, the guest is invited.
        waitFor("the room", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity room = followStarted();
        waitFor("the room", () -> texts(room).containsAll(Arrays.asList("Room 102", "Fabio Costa", "Gabriela Dias")));
        // The inviter, person 6, is stored in room "2", the room picked by the server.
        assertEquals("2", room(6));
        // The invite is read with Gabriela's token: exactly one, naming the same room the inviter
        // took.
        JsonArray invites = api("action=lodging.invite.find&eventID=1&tokenID=token-gabriela").getAsJsonArray("data");
        assertEquals(1, invites.size());
        assertEquals("Room 102", invites.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void acceptingAnInvite() {
        openEvent(signedIn("ana.souza", "inevent123"), 1);
        Activity lodging = lodging("Choose my room");
        // For Ana the lodging screen lists her pending invite, the room she was asked to share.
        waitFor("the invites", () -> texts(lodging).contains("Room 101"));
        click(lodging, "Room 101");
        Activity room = followStarted();
        waitFor("the room", () -> room.findViewById(R.id.buttonAction).isShown());
        room.findViewById(R.id.buttonAction).performClick();
        // Accepting stores room "1" for Ana, person 1, on the server.
        waitFor("the invite accepted", () -> "1".equals(room(1)));
    }

    @Test
    public void someoneWithARoomIsTakenStraightToIt() {
        openEvent(signedIn("carla.nunes", "carla123"), 1);
        // Someone who already has a room sees "See my room", and the lodging screen starts the
        // room page by itself.
        lodging("See my room");
        waitFor("the room", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity room = followStarted();
        waitFor("the room", () -> texts(room).containsAll(Arrays.asList("Room 101", "Carla Nunes")));
        // The action button is hidden because Carla already lives in the room.
        assertFalse(room.findViewById(R.id.buttonAction).isShown());
    }

    @Test
    public void aFullRoomCannotBeJoined() {
        openEvent(signedIn("hugo.prado", "pass123"), 1);
        Activity lodging = lodging("Choose my room");
        waitFor("the choice", () -> lodging.findViewById(R.id.leftButton) != null);
        lodging.findViewById(R.id.leftButton).performClick();
        waitFor("the rooms", () -> texts(lodging).contains("Room 101"));
        click(lodging, "Room 101");
        Activity room = followStarted();
        waitFor("the room", () -> texts(room).contains("Carla Nunes"));
        // Room 101 is full, so a newcomer sees its occupant but no button to join.
        assertFalse(room.findViewById(R.id.buttonAction).isShown());
    }

    @Test
    public void meetingPageLetsAGuestCheckIn() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        // The schedule is launched with an explicit intent naming its own class.
        Activity schedule = launch(ScheduleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class));
        waitFor("the schedule", () -> texts(schedule).contains("Meeting with Ana Souza"));
        click(schedule, "Meeting with Ana Souza");
        Activity meeting = followStarted();
        waitFor("the meeting", () -> texts(meeting).containsAll(Arrays.asList("Meeting with Ana Souza", "Lounge", "Bruno Lima")));

        // A raw ACTION_UP touch is dispatched on the check-in view instead of performClick, and
        // then the confirmation dialog that follows is accepted.
        meeting.findViewById(R.id.personCheckIn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        confirm();
        // Polls the meeting's first guest until the server keeps "1" as the guest's check-in.
        waitFor("the check-in", () -> "1".equals(api("action=meeting.get&meetingID=1&tokenID=token-bruno").getAsJsonArray("data").get(0)
                .getAsJsonObject().getAsJsonArray("guests").get(0).getAsJsonObject().get("checkIn").getAsString()));
        // Once checked in, the check-in control leaves the screen.
        waitFor("the check-in shown", () -> !meeting.findViewById(R.id.personCheckIn).isShown());
    }

    @Test
    public void voucherShowsTheTicketAndTheFlight() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        Activity voucher = launch(VoucherActivity.class, new Intent());
        waitFor("the voucher", () -> texts(voucher).contains("Full pass"));
        // The ticket, the gate, the notes and the flight details must all be laid out at once,
        // which the tall screen allows.
        assertTrue(texts(voucher).containsAll(Arrays.asList("Bruno Lima", "Gate A", "Bring an ID.", "GRU", "POA", "AZ 4021", "14C")));
    }

    @Test
    public void answeringTheEventFeedback() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        // The feedback form is told which event to ask about through the eventID extra.
        Activity form = launch(FeedbackActivity.class, new Intent().putExtra("eventID", 1));
        // The trailing asterisk marks the required question; the rating and text widgets are then
        // set through shown(), which skips hidden copies of the same ids.
        waitFor("the questions", () -> texts(form).containsAll(Arrays.asList("How would you rate the summit? *", "What should we improve?")));
        ((RatingBar) shown(form.getWindow().getDecorView(), R.id.answerInteger)).setRating(4);
        ((EditText) shown(form.getWindow().getDecorView(), R.id.answerText)).setText("More coffee");

        // Done sends the answers and finishes the form once the server accepts them.
        form.findViewById(R.id.btnDone).performClick();
        waitFor("the answers sent", form::isFinishing);
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
        // The answers come back in question order: the rating first, then the written suggestion.
        JsonArray answers = api("action=feedback.find&eventID=1&selection=event&tokenID=token-bruno").getAsJsonArray("data");
        assertEquals("4", answers.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("More coffee", answers.get(1).getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void aLectureFeedbackIsNotSentWithoutItsRequiredAnswer() {
        openEvent(signedIn("carla.nunes", "carla123"), 1);
        lecture("Building offline-first apps").findViewById(R.id.actionSendFeedback).performClick();
        Activity form = followStarted();
        waitFor("the question", () -> texts(form).contains("Was the talk useful? *"));

        form.findViewById(R.id.btnDone).performClick();
        // With the required question unanswered, Done neither finishes the form nor reaches the
        // server, whose answer stays blank.
        assertFalse(form.isFinishing());
        assertEquals("", lectureAnswer());

        // The yes option is found among visible views only; after it is chosen, the server keeps
        // "1".
        shown(form.getWindow().getDecorView(), R.id.radioYes).performClick();
        form.findViewById(R.id.btnDone).performClick();
        waitFor("the answer sent", form::isFinishing);
        assertEquals("1", lectureAnswer());
    }

    /* -------------------- helpers -------------------- */

    /** A lecture's page, opened from the schedule as a tap on its row does. */
    private static Activity lecture(String name) {
        // Launching the schedule and tapping the row mirrors the user's path, so the lecture page
        // receives what the row passes to it.
        Activity schedule = launch(ScheduleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class));
        waitFor("the schedule", () -> texts(schedule).contains(name));
        click(schedule, name);
        Activity lecture = followStarted();
        // The page is returned only after its own title shows, that is, once its data has loaded.
        waitFor("the lecture's page", () -> texts(lecture).contains(name));
        return lecture;
    }

    /** Chooses an option of a quiz in its dialog (as a notification opens it) and sends it. */
    private static void answer(int quizID, String option) {
        // The dialog activity gets the quiz id as an extra, and the option is clicked only after
        // it is drawn.
        Activity quiz = launch(DialogQuizActivity.class, new Intent().putExtra("quizID", quizID));
        waitFor("the question", () -> texts(quiz).contains(option));
        click(quiz, option);
        quiz.findViewById(R.id.btnSubmit).performClick();
    }

    /** The quiz as the server shows it to someone. */
    private static JsonObject quiz(Person who) {
        // Always reads quiz 1, taking the first record of the data array as seen with that
        // person's token.
        return api("action=quiz.get&quizID=1&tokenID=" + who.getTokenID()).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    /**
     * Reads the task list with the token built from the short name and picks index gamificationID
     * - 1, so id 2 reads the second record; this holds only while the server lists tasks in id
     * order from 1.
     */
    private static JsonObject gamification(String who, int gamificationID) {
        JsonArray tasks = api("action=gamification.find&eventID=1&tokenID=token-" + who).getAsJsonArray("data");
        return tasks.get(gamificationID - 1).getAsJsonObject();
    }

    /** The lodging screen as the event's menu opens it, from its introduction (whose button shows action). */
    private static Activity lodging(String action) {
        Activity intro = launch(LodgingIntroductionActivity.class, new Intent());
        // Its enrollment check holds the screen behind a dialog until the server answers.
        waitFor("the introduction", () -> texts(intro).contains(action) && !ShadowDialog.getLatestDialog().isShowing());
        // The start button finishes the introduction while it opens the lodging screen, and the
        // check confirms the hand-over.
        intro.findViewById(R.id.buttonStartLodging).performClick();
        assertTrue(intro.isFinishing());
        return followStarted();
    }

    /** The id of the room the server keeps for a person at event 1, or null. */
    private static String room(int personID) {
        // Any person's room is looked up with Ana's token, so the query does not depend on who is
        // signed in.
        JsonArray rooms = api("action=lodging.get&eventID=1&personID=" + personID + "&tokenID=token-ana").getAsJsonArray("data");
        // An empty data array means no room, e.g. after leaving; otherwise the first record's
        // lodgingID is returned.
        return rooms.size() == 0 ? null : rooms.get(0).getAsJsonObject().get("lodgingID").getAsString();
    }

    /** Carla's answer to the lecture's feedback question, as the server keeps it. */
    private static String lectureAnswer() {
        // Activity 2's feedback, the first record's value, read with Carla's token.
        return api("action=feedback.find&activityID=2&tokenID=token-carla").getAsJsonArray("data").get(0).getAsJsonObject().get("value").getAsString();
    }

    /** Answers yes to the dialog on screen. */
    private static void confirm() {
        // The latest dialog may be a framework or a support AlertDialog; the two have unrelated
        // types, so each gets its own cast.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks the visible view showing text, or the row that holds it. */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Fails with the screen's texts, so a missing label shows what was there instead.
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The first view on screen with that id. */
    private static View shown(View view, int id) {
        // An invisible or gone view prunes its whole subtree, so hidden copies of an id never
        // match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first in child order, so the first visible match in layout
                // order wins.
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
