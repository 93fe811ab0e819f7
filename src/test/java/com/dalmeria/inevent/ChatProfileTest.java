/*
 * Drives the chat, profile and notification screens against a local test API started once for the
 * class from a JSON data file. Each test signs in as a fixture user and opens event 1 before any
 * screen is launched, then clicks through activities as a user would. Shared helpers build the
 * longer paths: opening a chat, reaching the profile from the event's menu and opening its edit
 * screen. Each test extends one of these paths, then checks both what the screens show and what
 * the API returns when queried afterwards.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.fragment.NetworkingChatFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.support.AppTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chatting with another person at an event, the user's own profile, and their notifications. */
public class ChatProfileTest extends AppTestBase {

    /**
     * Text of a staff announcement in the seeded notifications, used to find that row and to check
     * that tapping it starts nothing.
     */
    private static final String WELCOME = "Welcome, Bruno Lima! The keynote starts at 9:00 in the main hall.";
    /**
     * The one message seeded between the signed-in user and person 3, so chat("token-bruno", 3)
     * starts with size 1; its appearance on screen is the sign that a conversation with person 3
     * has loaded.
     */
    private static final String CARLAS_QUESTION = "Are you going to the offline-first talk?";

    @BeforeClass
    public static void startTestApi() throws IOException {
        // The path is relative to the module directory the tests run from.
        startApi("src/test/resources/data/chatprofile.json");
    }

    /** The messages between the owner of the token and the person at event 1, newest first. */
    private static JsonArray chat(String token, int personID) {
        // With the other person's token and personID 2, this reads the same conversation from the
        // other side, which is how the sent message is checked on the server.
        return api("action=chat.find&eventID=1&personID=" + personID + "&tokenID=" + token).getAsJsonArray("data");
    }

    /** The visible texts of the chats page of the networking screen. */
    private static List<String> chats(NetworkingActivity screen) {
        List<String> texts = new ArrayList<>();
        // The networking screen's current fragment is a NetworkingFragment whose child fragments
        // are its pages; only chat pages are collected, so texts of other pages cannot satisfy a
        // check.
        for (Fragment fragment : ((NetworkingFragment) screen.currentFragment).getChildFragmentManager().getFragments()) {
            if (fragment instanceof NetworkingChatFragment) collect(fragment.getView(), texts);
        }
        return texts;
    }

    @Test
    public void chattingWithSomeoneFromTheirPage() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        NetworkingActivity networking = launch(NetworkingActivity.class, null);
        PersonActivity carla = launch(PersonActivity.class, new Intent(networking, PersonActivity.class).putExtra("personID", 3));
        waitFor("the person's page", () -> texts(carla).contains("Carla Nunes"));

        carla.findViewById(R.id.buttonChat).performClick();
        Activity chat = followStarted();
        assertTrue(chat instanceof ChatActivity);
        waitFor("the conversation", () -> texts(chat).contains(CARLAS_QUESTION));
        assertEquals("Carla Nunes", ((ChatActivity) chat).getSupportActionBar().getTitle());

        ((EditText) chat.findViewById(R.id.messageText)).setText("Yes, see you in room 2.");
        chat.findViewById(R.id.sendMessage).performClick();
        // The chats list shows the latest message and the other person's name, so both must appear
        // there once the send is done.
        waitFor("the conversation in the chats", () -> chats(networking).contains("Yes, see you in room 2."));
        assertTrue(chats(networking).contains("Carla Nunes"));
        assertTrue(texts(chat).containsAll(Arrays.asList(CARLAS_QUESTION, "Yes, see you in room 2.")));
        // Index 0 is the newest message, so it must be the one just sent, and senderID "2" shows
        // it went out as the signed-in user.
        JsonObject kept = chat("token-carla", 2).get(0).getAsJsonObject();
        assertEquals("Yes, see you in room 2.", kept.get("message").getAsString());
        assertEquals("2", kept.get("senderID").getAsString());
    }

    /** The user's chat with the person, opened as the chats list opens it. */
    private static ChatActivity openChat(String user, String password, int personID) {
        // get() returns the activity the controller has already taken through setup.
        return chatScreen(user, password, personID).get();
    }

    /** As openChat, with the controller that Android drives the screen through. */
    private static ActivityController<ChatActivity> chatScreen(String user, String password, int personID) {
        openEvent(signedIn(user, password), 1);
        // setup() runs the activity through create, start and resume, and the intent carries only
        // personID, as the chats list would start it.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("personID", personID)).setup();
        // This waits for the seeded question, so callers must pass person 3, whose conversation
        // holds it; any other person would never satisfy the wait.
        waitFor("the conversation", () -> texts(screen.get()).contains(CARLAS_QUESTION));
        return screen;
    }

    // Guards ChatActivity saving personID: a recreated chat read -1 and finished at once.
    @Test
    public void anOpenChatSurvivesARotation() {
        // recreate() destroys the activity and builds a new one from its saved state, as on a
        // rotation; get() then returns the new instance.
        ChatActivity chat = chatScreen("bruno.lima", "bruno123", 3).recreate().get();

        assertFalse(chat.isFinishing());
        waitFor("the conversation again", () -> texts(chat).contains(CARLAS_QUESTION));
        assertEquals("Carla Nunes", chat.getSupportActionBar().getTitle());
    }

    @Test
    public void anEmptyChatMessageIsNotSent() {
        ChatActivity chat = openChat("bruno.lima", "bruno123", 3);

        chat.findViewById(R.id.sendMessage).performClick();
        // With the message field left empty, the send is refused with a toast instead of reaching
        // the server.
        assertEquals(chat.getString(R.string.errTextTooShort), ShadowToast.getTextOfLatestToast());
        // The list still holds only the seeded question and the server still holds one message, so
        // nothing was added locally or remotely.
        assertEquals(1, ((ListView) chat.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(1, chat("token-bruno", 3).size());
    }

    /** Carla writes to Bruno at event 1, and the server pushes it to him. */
    private static void carlaWritesToBruno(String message) {
        // Only spaces are escaped, so the message must hold no other characters that need escaping
        // in a query string.
        api("action=chat.create&eventID=1&personID=2&tokenID=token-carla&message=" + message.replace(" ", "%20"));
        // Company 148 and event 1 match the open event, value 3 names the sender, and the message
        // carries the sender's name as its prefix, which the notification shows unchanged.
        push(new Intent().putExtra("companyID", "148").putExtra("eventID", "1").putExtra("uri", "chat/send")
                .putExtra("value", "3").putExtra("message", "Carla Nunes: " + message));
    }

    @Test
    public void aChatMessagePushIsNotifiedAndOpensTheChat() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);

        carlaWritesToBruno("I am by the coffee stand.");

        // No chat is open, so the push must produce exactly one notification with the pushed text.
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Carla Nunes: I am by the coffee stand.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent is replayed into FcmIntentActivity, which must start
        // the chat with the sender.
        launch(FcmIntentActivity.class, shadowOf(shown.get(0).contentIntent).getSavedIntent());
        Activity chat = followStarted();
        assertTrue(chat instanceof ChatActivity);
        waitFor("the message", () -> texts(chat).contains("I am by the coffee stand."));
        assertEquals("Carla Nunes", ((ChatActivity) chat).getSupportActionBar().getTitle());
    }

    @Test
    public void aPushFromThePersonOfTheOpenChatShowsThereWithoutANotification() {
        ChatActivity chat = openChat("bruno.lima", "bruno123", 3);

        carlaWritesToBruno("I am by the coffee stand.");

        // While the chat with the sender is open, the push adds the message to that screen and
        // posts no notification.
        assertEquals(0, notifications().size());
        waitFor("the message in the open chat", () -> texts(chat).contains("I am by the coffee stand."));
    }

    // Guards ChatActivity.onDestroy: a chat closed without back kept holding back that person's notifications.
    @Test
    public void aChatClosedWithoutBackNoLongerHoldsBackItsNotifications() {
        ActivityController<ChatActivity> chat = chatScreen("bruno.lima", "bruno123", 3);
        // finish() and then the lifecycle calls close the chat the way the system would, without
        // the back key.
        chat.get().finish();
        chat.pause().stop().destroy();

        carlaWritesToBruno("I am by the coffee stand.");

        // Once the chat is destroyed, a push from the same person must notify again.
        assertEquals(1, notifications().size());
    }

    /** The user opens event 1 and their profile from the event's menu. */
    private static ProfileActivity profile(String user, String password) {
        openEvent(signedIn(user, password), 1);
        EventActivity event = launch(EventActivity.class, null);
        Fragment first = event.currentFragment;
        // The menu tab replaces the current fragment, and the profile selector exists only in the
        // menu fragment, so the wait needs both the changed fragment and the view.
        event.findViewById(R.id.tab_menu).performClick();
        waitFor("the menu", () -> event.currentFragment != first && event.findViewById(R.id.layoutProfileSelector) != null);
        event.findViewById(R.id.layoutProfileSelector).performClick();
        Activity profile = followStarted();
        assertTrue(profile instanceof ProfileActivity);
        return (ProfileActivity) profile;
    }

    @Test
    public void theProfileShowsTheUsersData() {
        ProfileActivity profile = profile("bruno.lima", "bruno123");

        waitFor("the profile", () -> texts(profile).contains("Bruno Lima"));
        // The first argument is the failure message, so a failing check prints every text on the
        // screen.
        assertTrue(texts(profile).toString(), texts(profile).containsAll(Arrays.asList("bruno.lima@orbita.example", "Developer at Orbita", "Canoas")));
    }

    /** Opens the edit screen from the profile's menu. */
    private static ProfileEditActivity edit(ProfileActivity profile) {
        // Clicking the menu item through the shadow runs the activity's own menu handling, which
        // starts the edit screen.
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        Activity edit = followStarted();
        assertTrue(edit instanceof ProfileEditActivity);
        return (ProfileEditActivity) edit;
    }

    /** The user as the server keeps them at event 1. */
    private static JsonObject me(String token) {
        // The first item of data is the token owner's record at event 1, read fresh from the
        // server on each call.
        return api("action=event.person.get&eventID=1&tokenID=" + token).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    @Test
    public void editingTheProfile() {
        ProfileActivity profile = profile("bruno.lima", "bruno123");
        ProfileEditActivity edit = edit(profile);

        ((EditText) edit.findViewById(R.id.editTextUserCity)).setText("Novo Hamburgo");
        ((EditText) edit.findViewById(R.id.editTextUserRole)).setText("Tech lead");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // A valid save finishes the edit screen at once, while the upload goes on and is awaited
        // below.
        assertTrue(edit.isFinishing());
        waitFor("the change kept", () -> me("token-bruno").get("city").getAsString().equals("Novo Hamburgo"));
        assertEquals("Tech lead", me("token-bruno").get("role").getAsString());

        // This supplies the intent the profile used to start the edit screen, so receiveResult can
        // match it to its request code.
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(started.intent, shadowOf(edit).getResultCode(), null);
        // On the result the profile starts a fresh ProfileActivity, which must load the new city
        // from the server.
        Activity again = followStarted();
        assertTrue(again instanceof ProfileActivity);
        waitFor("the new city", () -> texts(again).contains("Novo Hamburgo"));
    }

    @Test
    public void aNewProfilePicture() throws IOException {
        ProfileActivity profile = profile("bruno.lima", "bruno123");
        ProfileEditActivity edit = edit(profile);
        // Storage and camera are granted before the picture is tapped, so the picker opens without
        // asking for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        edit.findViewById(R.id.layoutPicture).performClick();
        pickAndCropPhoto(edit);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The image field ends in .jpg once the cropped picture has been uploaded and saved to the
        // profile.
        waitFor("the picture kept", () -> me("token-bruno").get("image").getAsString().endsWith(".jpg"));

        // Here the edit screen's own intent is passed as the one the profile started, for
        // receiveResult to match.
        shadowOf(profile).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        Activity again = followStarted();
        ImageView picture = again.findViewById(R.id.userPicture);
        // The reopened profile's picture is checked as a bitmap 480 pixels wide, which the
        // fixture's picture does not load as.
        waitFor("the new picture", () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 480);
    }

    // Guards ProfileEditFragment filling the twitter field: saving sent it empty and erased the handle.
    @Test
    public void savingTheProfileKeepsTheTwitterHandleAndTags() {
        ProfileEditActivity edit = edit(profile("bruno.lima", "bruno123"));

        ((EditText) edit.findViewById(R.id.editTextUserCity)).setText("Novo Hamburgo");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Only the city is changed; the twitter handle and the single seeded tag must come back
        // from the server unchanged.
        waitFor("the change kept", () -> me("token-bruno").get("city").getAsString().equals("Novo Hamburgo"));
        assertEquals("brunolima", me("token-bruno").get("twitter").getAsString());
        // Guards PersonService: saving with no tag added sent an empty tag list, which cleared them.
        assertEquals(1, me("token-bruno").getAsJsonArray("tags").size());
    }

    @Test
    public void aProfileWithTooShortANameIsNotSaved() {
        ProfileEditActivity edit = edit(profile("bruno.lima", "bruno123"));

        EditText name = edit.findViewById(R.id.editTextName);
        // Two characters is below the shortest name the edit screen accepts.
        name.setText("Bo");
        shadowOf(edit).clickMenuItem(R.id.action_save);

        // The error is set on the name field itself, the screen stays open and the server keeps
        // the old name.
        assertEquals(edit.getString(R.string.errTextTooShort), name.getError().toString());
        assertFalse(edit.isFinishing());
        assertEquals("Bruno Lima", me("token-bruno").get("name").getAsString());
    }

    @Test
    public void makingTheProfilePrivate() {
        ProfileActivity profile = profile("bruno.lima", "bruno123");
        ProfileEditActivity edit = edit(profile);
        // The switch stays hidden until the privacy setting has loaded, and checked means the
        // profile is visible to others.
        SwitchCompat visible = edit.findViewById(R.id.switchPrivate);
        waitFor("the privacy loaded", () -> visible.getVisibility() == View.VISIBLE);
        assertTrue(visible.isChecked());

        // Unchecking the switch and saving must store private as "1" on the server.
        visible.performClick();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // has() is checked first because get() on an absent key returns null and getAsString would
        // throw.
        waitFor("the privacy kept", () -> me("token-bruno").has("private") && me("token-bruno").get("private").getAsString().equals("1"));

        // A new profile screen and edit screen are opened, so the switch state comes from the
        // server, not from the old screen.
        ProfileEditActivity again = edit(launch(ProfileActivity.class, null));
        SwitchCompat shown = again.findViewById(R.id.switchPrivate);
        waitFor("the privacy loaded", () -> shown.getVisibility() == View.VISIBLE);
        assertFalse(shown.isChecked());
    }

    /** The row of the notification with this text (its title or message). */
    private static NotificationAdapter.ViewHolder row(Activity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Only rows currently laid out as children of the RecyclerView are searched, so a row
        // scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            NotificationAdapter.ViewHolder row = (NotificationAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
            // Each row matches on exact equality of either its title or its message.
            if (row.flowTitle.getText().toString().equals(text) || row.flowMessage.getText().toString().equals(text)) return row;
        }
        // Failing with the screen's texts shows which notifications were there instead.
        throw new AssertionError("no notification " + text + " in " + texts(screen));
    }

    @Test
    public void theNotificationsOfTheUserShowAndOpenWhatTheyPointAt() {
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        NotificationsActivity screen = launch(NotificationsActivity.class, null);
        waitFor("the notifications", () -> texts(screen).contains("Can we talk after lunch?"));
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("Announcement", WELCOME, "Carla Nunes", "Opening keynote")));

        // A message of the event's staff is an announcement, not a chat.
        row(screen, WELCOME).itemView.performClick();
        // An announcement row starts no screen when tapped.
        assertNull(followStarted());

        // A chat row opens the chat with its sender, whose conversation holds the seeded question.
        row(screen, "Can we talk after lunch?").itemView.performClick();
        Activity chat = followStarted();
        assertTrue(chat instanceof ChatActivity);
        waitFor("the chat with the sender", () -> texts(chat).contains(CARLAS_QUESTION));

        // The lecture row's action button, not the row itself, opens the lecture, passing its
        // lectureID.
        row(screen, "Opening keynote").buttonAction.performClick();
        Activity lecture = followStarted();
        assertTrue(lecture instanceof LectureActivity);
        assertEquals(1, lecture.getIntent().getIntExtra("lectureID", -1));
        waitFor("the lecture's page", () -> texts(lecture).contains("Opening keynote"));
    }
}
