/*
 * Drives the app through Robolectric from its first launch to an open event: tutorial, company
 * choice, sign-in, sign-up, password recovery, sign-out, search and filter, access codes and deep
 * links. Each test launches a screen, acts on its views through the small helpers at the end, then
 * follows each activity the app starts with followStarted and asserts on the screen texts, the
 * signed-in user held in GlobalContents and records fetched straight from the API replacement.
 * Every wait goes through waitFor, which keeps the main looper running while the server answers.
 * The tests share the server and the static COMPANY_ID, which the base class and companyBack reset
 * after each test.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.support.AppTestBase;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start and what a user does before an event is open. */
public class StartTest extends AppTestBase {

    /**
     * This static method hides the base class's method of the same name, and JUnit 4 runs only the
     * subclass's, so the server starts once for this class and only with this data file.
     */
    @BeforeClass
    public static void startTestApi() throws IOException {
        // testdata.json's records, with Partner Day private: the app asks for an access code only there.
        startApi("src/test/resources/data/start.json");
    }

    @After
    public void companyBack() {
        // companySelectorOpensTheChosenCompanysEvents sets this to -1, and statics outlive a test,
        // so later tests would otherwise open the company selector instead of this company's list.
        Constants.COMPANY_ID = 148;
    }

    @Test
    public void startShowsTheCompanysEvents() {
        // pastTutorial is not called here, so the tutorial preference is unset: MainActivity
        // finishes and hands on to the tutorial.
        Activity screen = launch(MainActivity.class, null);
        Activity tutorial = followStarted();
        assertTrue(screen.isFinishing());
        assertTrue(tutorial instanceof TutorialActivity);
        // The enter action leaves the tutorial, and the event list is the next activity started.
        shadowOf(tutorial).clickMenuItem(R.id.action_enter);

        Activity list = followStarted();
        // The list fills only once the server answers, so this waits while the looper runs; the
        // disclaimer shows because no one is signed in.
        waitFor("the events", () -> texts(list).contains("Partner Day"));
        assertTrue(texts(list).contains("Dalmeria Tech Summit 2030"));
        assertTrue(texts(list).contains(list.getString(R.string.signInDisclaimer)));
    }

    @Test
    public void companySelectorOpensTheChosenCompanysEvents() {
        pastTutorial();
        // With no company id, MainActivity opens the selector, as the next assertion checks.
        Constants.COMPANY_ID = -1;
        launch(MainActivity.class, null);
        Activity selector = followStarted();
        assertTrue(selector instanceof CompanySelectorActivity);

        // 999 is not a company code in the data, so the selector only shows a toast and COMPANY_ID
        // stays at -1.
        type(selector, R.id.inputCompanyID, "999");
        click(selector, R.id.buttonContinue);
        waitFor("the unknown code", () -> selector.getString(R.string.toast_code_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, Constants.COMPANY_ID);

        // The startApi helper points both regions at the same loopback host, so picking eu still
        // reaches the test server.
        click(selector, R.id.inputRegionEu);
        type(selector, R.id.inputCompanyID, "148");
        click(selector, R.id.buttonContinue);
        // A known code stores the id and finishes the selector, which then starts the event list.
        waitFor("the company", selector::isFinishing);
        assertEquals(148, Constants.COMPANY_ID);

        Activity list = followStarted();
        waitFor("the company's events", () -> texts(list).contains("Partner Day"));
    }

    @Test
    public void signInFromTheEventList() {
        Activity list = eventList();
        click(list, R.id.buttonLogin);
        Activity signIn = followStarted();
        type(signIn, R.id.editUsername, "ana.souza");
        type(signIn, R.id.editPassword, "inevent123");
        click(signIn, R.id.buttonNext);
        // A good password finishes the sign-in screen, which starts a new MainActivity rather than
        // returning to the old list.
        waitFor("the signed-in list", signIn::isFinishing);

        Activity signedIn = followStarted();
        assertTrue(signedIn instanceof MainActivity);
        waitFor("the events", () -> texts(signedIn).contains("Dalmeria Tech Summit 2030"));
        // Signed in, the list drops the sign-in disclaimer and shows the bottom bar.
        assertFalse(texts(signedIn).contains(signedIn.getString(R.string.signInDisclaimer)));
        assertEquals("ana.souza", GlobalContents.getGlobalContents(signedIn).getAuthenticatedUser().getUsername());
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.bottomBar).getVisibility());
    }

    @Test
    public void signInRejectsAWrongPasswordAndEmptyFields() {
        pastTutorial();
        Activity signIn = launch(SignInActivity.class, null);

        // One tap with both fields empty sets both errors at once: an invalid username and a
        // password that is too short.
        click(signIn, R.id.buttonNext);
        assertEquals(signIn.getString(R.string.errUsernameInvalid), error(signIn, R.id.editUsername));
        assertEquals(signIn.getString(R.string.errTextTooShort), error(signIn, R.id.editPassword));

        type(signIn, R.id.editUsername, "ana.souza");
        type(signIn, R.id.editPassword, "wrong-password");
        click(signIn, R.id.buttonNext);
        // The wrong password is refused by the server, so the error appears only after its answer;
        // the screen stays open and no user is stored.
        waitFor("the refusal", () -> signIn.getString(R.string.passwordIncorrect).equals(error(signIn, R.id.editPassword)));
        assertFalse(signIn.isFinishing());
        assertNull(GlobalContents.getGlobalContents(signIn).getAuthenticatedUser());
    }

    @Test
    public void signUpFromSignIn() {
        click(eventList(), R.id.buttonLogin);
        Activity signIn = followStarted();
        click(signIn, R.id.buttonSignUp);
        type(signIn, R.id.editName, "Elisa Rocha");
        type(signIn, R.id.editUsername, "elisa.rocha@dalmeria.example");
        type(signIn, R.id.editPassword, "elisa123");
        click(signIn, R.id.checkTerms);
        click(signIn, R.id.buttonNext);
        waitFor("the new account", signIn::isFinishing);

        assertTrue(followStarted() instanceof MainActivity);
        assertEquals("Elisa Rocha", GlobalContents.getGlobalContents(signIn).getAuthenticatedUser().getName());
        // Asks the server directly, so the check holds even if the app's stored user were stale:
        // the new account exists and signs in with its password.
        assertEquals("Elisa Rocha", data(api("action=person.signIn&companyID=148&username=elisa.rocha@dalmeria.example&password=elisa123")).get("name").getAsString());
    }

    @Test
    public void signUpWithATakenEmailSignsInWithTheCodeSent() {
        click(eventList(), R.id.buttonLogin);
        Activity signIn = followStarted();
        click(signIn, R.id.buttonSignUp);
        type(signIn, R.id.editName, "Bruno Lima");
        type(signIn, R.id.editUsername, "bruno.lima@orbita.example");
        type(signIn, R.id.editPassword, "bruno999");
        click(signIn, R.id.checkTerms);
        click(signIn, R.id.buttonNext);
        // The email already belongs to an account, so instead of creating one the app asks for the
        // code the server sent.
        waitFor("the code form", () -> signIn.findViewById(R.id.editSecureCode) != null);

        // Reads the code the server issued for person 2 straight from the API, as the user would
        // from their mail.
        type(signIn, R.id.editSecureCode, data(api("action=person.code.find&personID=2")).get("code").getAsString());
        click(signIn, R.id.buttonNext);
        waitFor("the account", signIn::isFinishing);
        assertEquals("bruno.lima", GlobalContents.getGlobalContents(signIn).getAuthenticatedUser().getUsername());
        // Exactly one Bruno on the server shows that the taken email produced no second account.
        assertEquals(1, api("action=person.find&query=Bruno").getAsJsonArray("data").size());
    }

    @Test
    public void forgotPasswordAsksForAResetOfAKnownEmail() {
        pastTutorial();
        Activity signIn = launch(SignInActivity.class, null);
        // Sent as a raw touch, down then up, rather than through click.
        touch(signIn.findViewById(R.id.buttonForgotPassword));
        // Before the reset form, the app asks in which event to reset the password, in a
        // support-library dialog.
        waitFor("the events to choose from", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ListView events = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Dalmeria Tech Summit 2030", events.getAdapter().getItem(0));
        // performItemClick needs the row's view, so it is built from the adapter for position 0,
        // the first event.
        events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
        waitFor("the form", () -> signIn.findViewById(R.id.editEmail) != null);

        type(signIn, R.id.editEmail, "nobody@dalmeria.example");
        click(signIn, R.id.buttonNext);
        // An email the server does not know gets a toast and leaves the form open for another try.
        waitFor("the unknown email", () -> signIn.getString(R.string.toastEmailNotFound).equals(ShadowToast.getTextOfLatestToast()));

        type(signIn, R.id.editEmail, "bruno.lima@orbita.example");
        click(signIn, R.id.buttonNext);
        waitFor("the confirmation", () -> signIn.getString(R.string.toastForgotPasswordOk)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Reads back the reset request the server recorded: the email typed and the event picked
        // at position 0.
        JsonObject request = data(api("action=person.forgotPassword.find"));
        assertEquals("bruno.lima@orbita.example", request.get("email").getAsString());
        assertEquals("1", request.get("eventID").getAsString());
    }

    @Test
    public void recoveryLinkSetsANewPassword() {
        pastTutorial();
        // The link carries the token and the event id under its sign path.
        Activity link = launch(DeepLinkingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("x-deeplinking://inevent/sign/token-bruno/1")));
        waitFor("the person", link::isFinishing);
        // The event list, signed in with the link's token, opens the form over itself.
        followStarted();
        Activity form = followStarted();
        assertTrue(form instanceof RecoveryPasswordFormActivity);

        type(form, R.id.editNewPassword, "bruno456");
        click(form, R.id.buttonNext);
        waitFor("the new password", form::isFinishing);
        // The new password is accepted once the form finishes, and the server then signs Bruno in
        // with it.
        assertEquals(form.getString(R.string.snackbar_text_password_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("Bruno Lima", data(api("action=person.signIn&companyID=148&username=bruno.lima&password=bruno456")).get("name").getAsString());
    }

    @Test
    public void signOutFromTheProfileTab() {
        // The user is stored before the list opens, so the list starts signed in.
        signedIn("ana.souza", "inevent123");
        Activity list = eventList();
        selectTab(list, R.string.Profile);
        waitFor("the profile", () -> texts(list).contains("ana.souza"));
        assertTrue(texts(list).contains("Ana Souza"));

        click(list, R.id.actionSignOut);
        // Signing out asks for confirmation first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that already holds lets waitFor run the main looper just once.
        waitFor("the sign-out", () -> true);
        assertNull(GlobalContents.getGlobalContents(list).getAuthenticatedUser());
        Activity signedOut = followStarted();
        waitFor("the events", () -> texts(signedOut).contains("Partner Day"));
        assertTrue(texts(signedOut).contains(signedOut.getString(R.string.signInDisclaimer)));
    }

    @Test
    public void anUnknownTokenSignsTheUserOut() {
        Person user = signedIn("ana.souza", "inevent123");
        // Replaces the token with one the server does not know and stores the user again, so the
        // next launch starts with that token.
        user.setTokenID("token-revoked");
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).setAuthenticatedUser(user);
        pastTutorial();
        launch(MainActivity.class, null);
        // Refused, the token makes the app drop the signed-in user on its own, and it reopens the
        // list signed out.
        waitFor("the sign-out", () -> GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getAuthenticatedUser() == null);

        Activity signedOut = followStarted();
        waitFor("the events", () -> texts(signedOut).contains("Partner Day"));
        assertTrue(texts(signedOut).contains(signedOut.getString(R.string.signInDisclaimer)));
    }

    @Test
    public void searchAndFilterTheEventList() {
        Activity list = eventList();
        ((MainActivity) list).toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        EditText search = first(list.findViewById(R.id.search_view), EditText.class);
        search.setText("partner");
        // The submit key runs the search; the list narrows to the events that match partner.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search", () -> !texts(list).contains("Dalmeria Tech Summit 2030"));
        assertTrue(texts(list).contains("Partner Day"));
        // Clearing the text brings back the whole list without a second submit.
        search.setText("");
        waitFor("the whole list", () -> texts(list).contains("Dalmeria Tech Summit 2030"));

        shadowOf(list).clickMenuItem(R.id.filter);
        Activity filter = followStarted();
        click(filter, R.id.radioPastEvents);
        click(filter, R.id.buttonApply);
        assertTrue(filter.isFinishing());
        // Robolectric does not deliver activity results by itself, so the filter's result is
        // handed back to the list as Android would.
        shadowOf(list).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Only past events are kept; there are none in the data, so the list shows its empty
        // state.
        waitFor("no past events", () -> texts(list).contains(list.getString(R.string.text_no_content_events_title)));
        assertFalse(texts(list).contains("Partner Day"));
    }

    @Test
    public void openAnEventTheUserIsApprovedAt() {
        signedIn("ana.souza", "inevent123");
        Activity list = eventList();
        openEventRow(list, "Dalmeria Tech Summit 2030");
        // Opening a row hands on to the enrollment screen, which for an approved user finishes and
        // starts the event at once.
        Activity enrollment = followStarted();
        waitFor("the event", enrollment::isFinishing);

        // followStarted already took the enrollment start, so the next one is the enrollment's own
        // start of EventActivity.
        assertEquals(EventActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, GlobalContents.getGlobalContents(enrollment).getCurrentEvent().getEventID());
    }

    @Test
    public void joinAnEventThroughTheEnrollmentForm() {
        // Diego is not enrolled in event 1, so the enrollment form shows.
        Person diego = signedIn("diego.alves", "diego123");
        Activity list = eventList();
        openEventRow(list, "Dalmeria Tech Summit 2030");
        Activity enrollment = followStarted();
        assertTrue(enrollment instanceof EventEnrollmentActivity);

        fillEnrollmentForm(enrollment, true);
        assertEquals(1, GlobalContents.getGlobalContents(enrollment).getCurrentEvent().getEventID());
        JsonObject enrolled = data(api("action=event.person.get&eventID=1&tokenID=" + diego.getTokenID()));
        // The server now holds Diego as approved, with the company typed and a public profile
        // because the switch stayed on.
        assertEquals("1", enrolled.get("approved").getAsString());
        assertEquals("Pixel School", enrolled.get("company").getAsString());
        assertEquals("0", enrolled.get("private").getAsString());
        assertFalse(GlobalContents.getGlobalContents(enrollment).getAuthenticatedUser().isPrivate());
    }

    @Test
    public void joinAPrivateEventWithItsAccessCode() {
        Person diego = signedIn("diego.alves", "diego123");
        Activity list = eventList();
        openEventRow(list, "Partner Day");
        // Partner Day is private, so the row asks for an access code in a dialog before anything
        // starts.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.passwordDialogTitle), shadowOf(ask).getTitle().toString());

        ((EditText) ask.findViewById(R.id.editPassword)).setText("1357");
        // A wrong code sets an error on the field and keeps the dialog open for another try.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> ((EditText) ask.findViewById(R.id.editPassword)).getError() != null);
        assertEquals(list.getString(R.string.passwordIncorrect), ((EditText) ask.findViewById(R.id.editPassword)).getError().toString());
        assertTrue(ask.isShowing());

        ((EditText) ask.findViewById(R.id.editPassword)).setText("2468");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right code closes the dialog and the list finishes, handing on to enrollment.
        waitFor("the enrollment", list::isFinishing);
        Activity enrollment = followStarted();
        assertTrue(enrollment instanceof EventEnrollmentActivity);
        // Turning the switch off stores the profile as private, on the server and in the app's
        // user.
        fillEnrollmentForm(enrollment, false);
        assertEquals(2, GlobalContents.getGlobalContents(enrollment).getCurrentEvent().getEventID());
        JsonObject enrolled = data(api("action=event.person.get&eventID=2&tokenID=" + diego.getTokenID()));
        assertEquals("1", enrolled.get("approved").getAsString());
        assertEquals("1", enrolled.get("private").getAsString());
        assertTrue(GlobalContents.getGlobalContents(enrollment).getAuthenticatedUser().isPrivate());
    }

    @Test
    public void fiveWrongAccessCodesBlockTheEvent() {
        signedIn("diego.alves", "diego123");
        Activity list = eventList();
        openEventRow(list, "Partner Day");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Five wrong codes in a row; each error is cleared first, so each wait sees that attempt's
        // own refusal.
        for (int i = 1; i <= 5; i++) {
            EditText code = ask.findViewById(R.id.editPassword);
            code.setError(null);
            code.setText("000" + i);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the refusal", () -> code.getError() != null);
        }
        // After the fifth, the code dialog closes and a blocked dialog takes its place.
        assertFalse(ask.isShowing());
        assertEquals(list.getString(R.string.passwordBlocked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Opening the row again goes straight to the blocked dialog, so the block outlives the
        // dialog.
        openEventRow(list, "Partner Day");
        assertEquals(list.getString(R.string.passwordBlocked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void deepLinkOpensTheEvent() {
        // The link holds the event id and a token, so it signs Ana in and opens the event in one
        // step.
        Activity link = launch(DeepLinkingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("x-deeplinking://inevent/1/token-ana")));
        waitFor("the event", link::isFinishing);

        assertEquals(EventActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        GlobalContents contents = GlobalContents.getGlobalContents(link);
        assertEquals("Dalmeria Tech Summit 2030", contents.getCurrentEvent().getName());
        assertEquals("ana.souza", contents.getAuthenticatedUser().getUsername());
    }

    /* -------------------- helpers -------------------- */

    /** Given state: the tutorial was seen on an earlier run. */
    private static void pastTutorial() {
        // The tutorial reads this flag from preferences named after its package; commit writes it
        // at once, before the next launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(TutorialActivity.class.getPackage().getName(), Context.MODE_PRIVATE)
                .edit().putBoolean(".first.time.", false).commit();
    }

    /**
     * Opens the event list past the tutorial and returns it only once both of its first requests
     * are done.
     */
    private static Activity eventList() {
        pastTutorial();
        Activity list = launch(MainActivity.class, null);
        // The list asks twice as it opens (once more after reading the empty database): both
        // answers are in before the user acts on it.
        SwipeRefreshLayout loading = list.findViewById(R.id.pullToRefreshLayout);
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The events on screen mean the first answer arrived, and the idle pool and ended refresh
        // mean nothing still runs in the background.
        waitFor("the events", () -> texts(list).contains("Partner Day") && background.getActiveCount() == 0 && !loading.isRefreshing());
        // Moves the main looper's clock on 300 ms so posts delayed by the list, such as its second
        // request, start now.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Then waits for the app's network calls and the bus's threads to finish, up to 5 s each.
        settleAppWork();
        // The second answer may start a refresh again, so this waits for it to end.
        waitFor("the events", () -> !loading.isRefreshing());
        return list;
    }

    /** Fills the profile step, then leaves the privacy switch on (visible to others) or turns it off. */
    private static void fillEnrollmentForm(Activity enrollment, boolean visible) {
        // Enrollment loads its profile step after the server answers, so the fields may not exist
        // yet.
        waitFor("the profile step", () -> enrollment.findViewById(R.id.editRole) != null);
        type(enrollment, R.id.editRole, "Student");
        type(enrollment, R.id.editCompany, "Pixel School");
        click(enrollment, R.id.buttonNext);
        waitFor("the privacy step", () -> enrollment.findViewById(R.id.switchPrivate) != null);
        assertTrue(texts(enrollment).contains(enrollment.getString(R.string.profile_public)));
        SwitchCompat switchPrivate = enrollment.findViewById(R.id.switchPrivate);
        // The switch starts checked, a public profile, so only a private profile needs a tap.
        assertTrue(switchPrivate.isChecked());
        if (!visible) switchPrivate.performClick();
        click(enrollment, R.id.buttonNext);
        waitFor("the event", enrollment::isFinishing);
        // Finishing enrollment starts the event itself.
        assertEquals(EventActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Selects the bottom-bar item whose title is the given string; the loop does not stop at a
     * match, and with no match nothing is selected and the test goes on.
     */
    private static void selectTab(Activity activity, int title) {
        BottomNavigationView tabs = activity.findViewById(R.id.bottomBar);
        for (int i = 0; i < tabs.getMenu().size(); i++) {
            if (tabs.getMenu().getItem(i).getTitle().toString().equals(activity.getString(title))) {
                tabs.setSelectedItemId(tabs.getMenu().getItem(i).getItemId());
            }
        }
        // Lets the looper run once so that the tab's content loads.
        waitFor("the tab", () -> true);
    }

    /** A finger lifted from the view. */
    private static void touch(View view) {
        // Both events sit at time 0 and at point 0,0 of the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor("the touch", () -> true);
    }

    /**
     * Depth first, the view itself before its children in order; null when no view of the type is
     * there, hidden views included.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks only a view the user could tap: a hidden or disabled view fails the test here rather
     * than running its listener.
     */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        // Lets the looper run once so that what the click posts runs before the next step.
        waitFor("the click", () -> true);
    }

    /**
     * Sets the text only, with no wait: listeners on the field run as it changes, but server work
     * they start is not awaited.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The field's error as a string, or null when none is set, so tests can compare it with
     * assertEquals.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
