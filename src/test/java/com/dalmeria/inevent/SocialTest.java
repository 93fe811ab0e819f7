/*
 * Robolectric tests of the feed and networking screens, run against an API started once for the
 * class from the social data file. Each test signs a user in, opens event 1 and a screen, acts
 * through views, touch events and popup menus, then checks what is shown and what the API keeps.
 * The API is read back with other users' tokens to tell shared fields from per-viewer ones. Feed
 * cards are reached through FeedAdapter's view holders. A new post runs in its own
 * ActivityController, so that a test can take it through pause, stop and destroy. Tests that add a
 * post expect the API to keep it as feed 3.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.fragment.NetworkingChatFragment;
import com.dalmeria.inevent.fragment.NetworkingFavoriteFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.support.AppTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social side of an event: feed, likes, comments, posts, photos, networking, chat and profile.
 * FeedNewFragment waits for its post through a local class that EventBus calls; Android lets a
 * public method of such a class be called by reflection, the JVM doesn't, so Robolectric
 * instruments that class (which makes it public).
 */
@Config(instrumentedPackages = "com.dalmeria.inevent.fragment.FeedNewFragment")
public class SocialTest extends AppTestBase {

    /**
     * The texts of the two posts in the data file; feed() waits for both, so every test that
     * starts from feed() has their cards on screen.
     */
    private static final String WELCOME = "Doors open at 8:30. Badges are at the desk by the main hall.";
    private static final String QUESTION = "Who else is going to the offline-first talk?";

    @BeforeClass
    public static void startTestApi() throws IOException {
        startApi("src/test/resources/data/social.json");
    }

    /** The user opens event 1 and its feed, and waits for the posts. */
    private static FeedActivity feed(String user, String password) {
        // Both posts must be shown before the method returns, so later post() lookups find their
        // cards without waiting again.
        openEvent(signedIn(user, password), 1);
        FeedActivity screen = launch(FeedActivity.class, null);
        waitFor("the posts", () -> texts(screen).contains(WELCOME) && texts(screen).contains(QUESTION));
        return screen;
    }

    /** The card of the post with this text. */
    private static FeedAdapter.ViewHolder post(Activity screen, String text) {
        // Only the cards the RecyclerView has laid out are searched, matched on their exact text;
        // a card that isn't laid out fails the test as missing.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            FeedAdapter.ViewHolder card = (FeedAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (card.text.getText().toString().equals(text)) return card;
        }
        throw new AssertionError("no post " + text + " in " + texts(screen));
    }

    /** A finger lifted from the view (the feed's controls act on that). */
    private static void tap(View view) {
        // Only the lift is sent, with no ACTION_DOWN before it, at time 0, position (0, 0) and no
        // meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Picks the item with this title in the popup menu on screen. */
    private static void choose(String title) {
        // Takes Robolectric's latest popup window and searches its content for the first ListView.
        // The adapter's items are compared by their toString, and performItemClick gets a null
        // view with the index as both position and id.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = listIn(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /**
     * A depth-first search: the loop condition stops at once for a view that isn't a ViewGroup, so
     * a leaf that isn't a list gives null.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Answers the dialog on screen with its positive button. */
    private static void confirm() {
        // Unlike the schedule tests' confirm, this one handles only the support-library dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Looks the post up in event 1's feed as the token's owner sees it. It returns null when the
     * post is absent, which the delete test checks.
     */
    private static JsonObject feedRecord(int feedID, String token) {
        for (JsonElement post : api("action=feed.find&eventID=1&tokenID=" + token).getAsJsonArray("data")) {
            if (post.getAsJsonObject().get("feedID").getAsInt() == feedID) return post.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void theFeedShowsTheEventsPosts() {
        FeedActivity screen = feed("carla.nunes", "carla123");

        assertEquals("Feed", screen.getSupportActionBar().getTitle());
        FeedAdapter.ViewHolder welcome = post(screen, WELCOME);
        assertEquals("Ana Souza", welcome.personName.getText().toString());
        assertEquals("Welcome!", welcome.title.getText().toString());
        // The like and comment counts come from the data file as the user sees them before doing
        // anything.
        assertEquals("2", welcome.txtLikeCount.getText().toString());
        assertEquals("1", post(screen, QUESTION).txtCommentCount.getText().toString());
        // Newest first.
        assertTrue(texts(screen).indexOf(QUESTION) < texts(screen).indexOf(WELCOME));
    }

    @Test
    public void likingAPostAndSeeingWhoLikedIt() {
        FeedActivity screen = feed("bruno.lima", "bruno123");

        // After the like, the question's count is 1. The API shows the count to another user,
        // while the liked flag is read with the liker's own token.
        tap(post(screen, QUESTION).like);
        waitFor("the like counted", () -> post(screen, QUESTION).txtLikeCount.getText().toString().equals("1"));
        assertEquals("1", feedRecord(2, "token-carla").get("likes").getAsString());
        assertEquals("1", feedRecord(2, "token-bruno").get("liked").getAsString());

        // Tapping the welcome post's likes text opens the list of people who liked it.
        tap(post(screen, WELCOME).txtLikesText);
        Activity likes = followStarted();
        assertTrue(likes instanceof FeedLikesActivity);
        waitFor("the people who liked it", () -> texts(likes).contains("Carla Nunes"));
        assertTrue(texts(likes).contains("Bruno Lima"));
    }

    @Test
    public void commentingOnAPost() {
        FeedActivity screen = feed("bruno.lima", "bruno123");

        tap(post(screen, QUESTION).comment);
        Activity comments = followStarted();
        assertTrue(comments instanceof FeedCommentActivity);
        waitFor("the comments", () -> texts(comments).contains("Me! See you in room 2."));
        assertTrue(texts(comments).containsAll(Arrays.asList("Bruno Lima", QUESTION)));

        // A two-character comment is refused on the field before anything is sent; the next text
        // passes the check.
        EditText message = comments.findViewById(R.id.messageText);
        message.setText("ok");
        comments.findViewById(R.id.sendMessage).performClick();
        assertEquals(comments.getString(R.string.errTextTooShort), message.getError().toString());

        message.setText("Great, see you there.");
        comments.findViewById(R.id.sendMessage).performClick();
        waitFor("the new comment", () -> texts(comments).contains("Great, see you there."));
        // The kept comments come back in order: the one from the data file first, then the new one
        // with its author's name.
        JsonArray kept = api("action=feed.comment.find&feedID=2&tokenID=token-bruno").getAsJsonArray("data");
        assertEquals(2, kept.size());
        assertEquals("Great, see you there.", kept.get(1).getAsJsonObject().get("text").getAsString());
        assertEquals("Bruno Lima", kept.get(1).getAsJsonObject().get("name").getAsString());
    }

    /**
     * Opens a new post from the feed's button; its controller lets the test close it as Android
     * does once it finishes (the screen keeps a chosen picture in a static until it pauses).
     */
    private static ActivityController<FeedNewActivity> newPost(FeedActivity screen) {
        // The intent started by the FAB is taken from the application, not followed by
        // Robolectric. It is checked, then built into a separate controller and taken through
        // setup, which creates, starts and resumes it.
        screen.fab.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedNewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FeedNewActivity.class, started).setup();
    }

    @Test
    public void writingAPost() {
        FeedActivity screen = feed("bruno.lima", "bruno123");
        ActivityController<FeedNewActivity> opened = newPost(screen);
        FeedNewActivity writing = opened.get();

        // Even the three-character "Hi!" is refused by the post's length check. The error is set
        // on the field, and the count of three posts below shows that nothing was sent.
        EditText text = writing.findViewById(R.id.editText);
        text.setText("Hi!");
        shadowOf(writing).clickMenuItem(R.id.action_create);
        assertEquals(writing.getString(R.string.errTextTooShort), text.getError().toString());

        text.setText("Slides of the keynote, anyone?");
        shadowOf(writing).clickMenuItem(R.id.action_create);
        // The screen finishes once the post is sent; only then is the controller taken through
        // pause, stop and destroy.
        waitFor("the post sent", writing::isFinishing);
        opened.pause().stop().destroy();
        // Read with another user's token: two posts from the data file plus the new one.
        assertEquals(3, api("action=feed.find&eventID=1&tokenID=token-carla").getAsJsonArray("data").size());

        // The test started the new post itself, so the feed gets its result by hand; on RESULT_OK
        // the feed reloads and shows the post with its author.
        shadowOf(screen).receiveResult(writing.getIntent(), Activity.RESULT_OK, null);
        waitFor("the post in the feed", () -> texts(screen).contains("Slides of the keynote, anyone?"));
        assertEquals("Bruno Lima", post(screen, "Slides of the keynote, anyone?").personName.getText().toString());
    }

    @Test
    public void staffPinAPostAndRemoveAnother() {
        FeedActivity screen = feed("ana.souza", "inevent123");

        // The options button opens a popup menu; choose() picks the item by title and confirm()
        // answers the confirmation that follows. Pinning moves the older welcome post above the
        // newer question, and the API marks it as pinned.
        post(screen, WELCOME).buttonFeedOptions.performClick();
        choose("Pin");
        confirm();
        waitFor("the pinned post first", () -> texts(screen).indexOf(WELCOME) < texts(screen).indexOf(QUESTION));
        assertEquals("1", feedRecord(1, "token-carla").get("pinned").getAsString());

        // After the delete, the post leaves the screen, and feedRecord finds no post 2 for any
        // reader.
        post(screen, QUESTION).buttonFeedOptions.performClick();
        choose("Delete");
        confirm();
        waitFor("the post gone", () -> !texts(screen).contains(QUESTION));
        assertEquals(null, feedRecord(2, "token-carla"));
    }

    @Test
    public void writingAPostWithAPhoto() throws IOException {
        FeedActivity screen = feed("bruno.lima", "bruno123");
        ActivityController<FeedNewActivity> opened = newPost(screen);
        FeedNewActivity writing = opened.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        writing.findViewById(R.id.buttonPicture).performClick();
        pickAndCropPhoto(writing);
        assertEquals(View.VISIBLE, writing.findViewById(R.id.picture).getVisibility());

        ((EditText) writing.findViewById(R.id.editText)).setText("The stage before the doors open.");
        shadowOf(writing).clickMenuItem(R.id.action_create);
        // The post is polled as feed 3 with the author's token. Its picture field holds the
        // address of the uploaded file, which ends in .jpg.
        waitFor("the post kept", () -> feedRecord(3, "token-bruno") != null);
        JsonObject kept = feedRecord(3, "token-bruno");
        assertEquals("The stage before the doors open.", kept.get("text").getAsString());
        assertTrue(kept.get("picture").getAsString(), kept.get("picture").getAsString().endsWith(".jpg"));

        // A dialog is still on screen after sending; confirming it lets the screen finish, and
        // only then is the controller taken down.
        confirm();
        waitFor("the screen closed", writing::isFinishing);
        opened.pause().stop().destroy();
    }

    @Test
    public void writingAPostWithAVideo() throws IOException {
        FeedActivity screen = feed("bruno.lima", "bruno123");
        ActivityController<FeedNewActivity> opened = newPost(screen);
        FeedNewActivity writing = opened.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        // The video is picked from the gallery.
        writing.findViewById(R.id.buttonVideo).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper lets the gallery request start. A small file in the cache
        // directory is then returned as the picked clip through receiveResult, and the video
        // preview becomes visible.
        ShadowLooper.idleMainLooper();
        File clip = new File(writing.getCacheDir(), "VID_0001.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        ShadowActivity.IntentForResult chooser = shadowOf(writing).getNextStartedActivityForResult();
        shadowOf(writing).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertEquals(View.VISIBLE, writing.findViewById(R.id.video).getVisibility());

        ((EditText) writing.findViewById(R.id.editText)).setText("The keynote's first minute.");
        shadowOf(writing).clickMenuItem(R.id.action_create);
        waitFor("the post kept", () -> feedRecord(3, "token-bruno") != null);
        JsonObject kept = feedRecord(3, "token-bruno");
        // The API keeps the clip and a thumbnail PNG. The thumbnail is fetched over HTTP with
        // OkHttp and must decode as a bitmap.
        assertTrue(kept.get("video").getAsString(), kept.get("video").getAsString().endsWith("/movie.mp4"));
        String thumbnail = kept.get("picture").getAsString();
        assertTrue(thumbnail, thumbnail.endsWith("/thumbnail.png"));
        try (Response served = new OkHttpClient().newCall(new Request.Builder().url(thumbnail).build()).execute()) {
            assertNotNull(BitmapFactory.decodeStream(served.body().byteStream()));
        }
        confirm();
        opened.pause().stop().destroy();
    }

    @Test
    public void sharingAPostWithAPicture() throws IOException {
        // Given: Ana's post with a picture that the server keeps.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64×48 PNG is uploaded as base64. It is URL-encoded because it travels in the query
        // string, and the URL that comes back becomes the picture of a new post by the staff user.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String picture = api("action=file.create&name=stage.png&tokenID=token-ana&file="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8"))
                .getAsJsonArray("data").get(0).getAsJsonObject().get("url").getAsString();
        api("action=feed.create&eventID=1&tokenID=token-ana&text=The%20stage%20is%20ready.&picture=" + URLEncoder.encode(picture, "UTF-8"));
        openEvent(signedIn("bruno.lima", "bruno123"), 1);
        FeedActivity screen = launch(FeedActivity.class, null);
        waitFor("the post", () -> texts(screen).contains("The stage is ready."));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // The share tap prepares the picture before starting the chooser, so the chooser is
        // polled. The one-element array lets the lambda keep the intent it found.
        tap(post(screen, "The stage is ready.").share);
        Intent[] chooser = new Intent[1];
        waitFor("the chooser", () -> (chooser[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("The stage is ready.", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture, as the media store keeps it.
        assertTrue(image.toString(), image.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        // A width of 64 shows that the shared picture is the uploaded one.
        assertEquals(64, BitmapFactory.decodeStream(screen.getContentResolver().openInputStream(image)).getWidth());
        // The post created above is feed 3; sharing it must raise its share count to 1 in the API.
        waitFor("the share counted", () -> feedRecord(3, "token-bruno").get("shares").getAsInt() == 1);
    }

    /** The user opens event 1's networking and waits for its people. */
    private static NetworkingActivity networking(String user, String password) {
        openEvent(signedIn(user, password), 1);
        NetworkingActivity screen = launch(NetworkingActivity.class, null);
        // The person whose name the wait looks for is listed only once the event's people have
        // loaded.
        waitFor("the people", () -> texts(screen).contains("Carla Nunes"));
        return screen;
    }

    @Test
    public void networkingListsAndSearchesThePeopleOfTheEvent() {
        NetworkingActivity screen = networking("bruno.lima", "bruno123");
        assertTrue(texts(screen).containsAll(Arrays.asList("Ana Souza", "Bruno Lima", "Designer at Ventura Labs")));
        // One of the data file's users is absent from the event's people.
        assertFalse(texts(screen).contains("Diego Alves"));

        // The search action runs through the toolbar's menu, and setQuery with true submits the
        // query. The wait ends when only names containing the text remain.
        screen.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        MaterialSearchView search = screen.findViewById(R.id.search_view);
        search.setQuery("carl", true);
        waitFor("the people found", () -> texts(screen).contains("Carla Nunes") && !texts(screen).contains("Ana Souza"));
    }

    /** The page of this person, as the user reaches it from the event's people. */
    private static PersonActivity personPage(Activity from, int personID) {
        // The intent carries only the personID extra and uses the calling screen as its context.
        return launch(PersonActivity.class, new Intent(from, PersonActivity.class).putExtra("personID", personID));
    }

    @Test
    public void aPersonsPageAndMakingThemAFavourite() {
        NetworkingActivity screen = networking("bruno.lima", "bruno123");
        PersonActivity carla = personPage(screen, 3);
        waitFor("the person's page", () -> texts(carla).contains("Carla Nunes"));
        assertTrue(texts(carla).containsAll(Arrays.asList("Designer at Ventura Labs", "Porto Alegre", "carla.nunes@ventura.example")));

        // The favourite button switches at once to the active one. The API then records the
        // favourite for the viewer only: it is set for the user and absent for another token.
        carla.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(View.VISIBLE, carla.findViewById(R.id.buttonFavoriteActive).getVisibility());
        waitFor("the favourite kept", () -> person(3, "token-bruno").has("favorite"));
        assertEquals("1", person(3, "token-bruno").get("favorite").getAsString());
        assertFalse(person(3, "token-ana").has("favorite"));

        // A new networking screen loads the favourites into their own page. textsOfPage reads only
        // that page, so names on the list of all people don't count.
        NetworkingActivity again = launch(NetworkingActivity.class, null);
        waitFor("the favourites", () -> textsOfPage(again, NetworkingFavoriteFragment.class).contains("Carla Nunes"));
        assertFalse(textsOfPage(again, NetworkingFavoriteFragment.class).contains("Ana Souza"));
    }

    /** The visible texts of one page (chats, people, favourites) of the networking screen. */
    private static List<String> textsOfPage(NetworkingActivity screen, Class<? extends Fragment> page) {
        List<String> texts = new ArrayList<>();
        // Requires the screen's current fragment to be the NetworkingFragment; every child
        // fragment of the requested class adds its view's texts.
        for (Fragment fragment : ((NetworkingFragment) screen.currentFragment).getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) collect(fragment.getView(), texts);
        }
        return texts;
    }

    /** The person as the owner of the token sees them at event 1. */
    private static JsonObject person(int personID, String token) {
        // Takes the first element of data. The favorite field appears only when the token's owner
        // has marked this person.
        return api("action=event.person.get&eventID=1&personID=" + personID + "&tokenID=" + token)
                .getAsJsonArray("data").get(0).getAsJsonObject();
    }
}
