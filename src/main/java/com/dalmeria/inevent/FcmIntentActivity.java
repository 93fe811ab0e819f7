/*
 * Screen without a layout, opened from a push notification with the extras "uri", "eventID" and
 * "value". It maps the uri to a target screen, starts that screen and finishes at once. It
 * finishes without opening anything when the extras or the uri are missing, or when the
 * notification names an event other than the current one.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;

public class FcmIntentActivity extends Activity {

    /**
     * Route keys matched against the "uri" extra. The meeting, check-in and video constants have
     * no case below, so they open MainActivity.
     */
    public static final String URI_NEWS_PERSON = "news/person.create";
    public static final String URI_NEWS_ACTIVITY = "news/activity.create";
    public static final String URI_NEWS_EVENT = "news/event.create";
    public static final String URI_FEED_LIKE = "feed/like";
    public static final String URI_FEED_COMMENT = "feed/comment";
    public static final String URI_LODGING_ADDED = "lodging.person/added";
    public static final String URI_LODGING_INVITED = "lodging.person/invited";
    public static final String URI_LODGING_CONFIRMED = "lodging.person/confirmed";
    public static final String URI_LODGING_REJECTED = "lodging.person/rejected";
    public static final String URI_MEETING_ASK = "meeting/ask";
    public static final String URI_MEETING_CHANGE = "meeting/change";
    public static final String URI_MEETING_CONFIRM = "meeting/confirm";
    public static final String URI_MEETING_REVOKE = "meeting/revoke";
    public static final String URI_CHAT = "chat/send";
    public static final String URI_RSVP = "event.person/rsvp";
    public static final String URI_CHECK_IN = "event.person/checkIn";
    public static final String URI_QUIZ = "quiz/create";
    public static final String URI_VIDEO_SUCCESS = "feed/videoSucess";
    public static final String URI_FEEDBACK_ACTIVITY = "feedback/activity.create";
    public static final String URI_FEEDBACK_EVENT = "feedback/event.create";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalContents gc = GlobalContents.getGlobalContents(this);
        Bundle extras = getIntent().getExtras();
        Event currentEvent = gc.getCurrentEvent();

        if (extras == null) {
            finish();
            return;
        }

        String uri = extras.getString("uri");
        if (uri == null) {
            finish();
            return;
        }

        // The event check is skipped when the parse falls back to -1 or when no event is current.
        // For example, with current event 42 and eventID "7", the screen just finishes.
        int eventID = AbstractModel.parseInt(extras.getString("eventID"), -1);
        if (eventID != -1) {
            if (currentEvent != null)
                if (currentEvent.getEventID() != eventID) {
                    finish();
                    return;
                }
        }

        Intent intent;
        // A switch on a null String would throw, which is why a null uri was handled above.
        switch (uri) {
            // All three news kinds open EventActivity on its notification tab.
            case URI_NEWS_PERSON:
                intent = new Intent(getApplicationContext(), EventActivity.class);
                intent.putExtra("showPage", new Tab(Tab.Type.NOTIFICATION));
                break;
            case URI_NEWS_ACTIVITY:
                intent = new Intent(getApplicationContext(), EventActivity.class);
                intent.putExtra("showPage", new Tab(Tab.Type.NOTIFICATION));
                break;
            case URI_NEWS_EVENT:
                intent = new Intent(getApplicationContext(), EventActivity.class);
                intent.putExtra("showPage", new Tab(Tab.Type.NOTIFICATION));
                break;
            case URI_FEED_LIKE:
            // Likes and comments both open the comment screen for the feed item whose ID is in
            // "value".
            case URI_FEED_COMMENT:
                intent = new Intent(getApplicationContext(), FeedCommentActivity.class);
                intent.putExtra("feedID", AbstractModel.parseInt(extras.getString("value"), -1));
                break;
            case URI_LODGING_ADDED:
            case URI_LODGING_INVITED:
            case URI_LODGING_CONFIRMED:
            case URI_LODGING_REJECTED:
                intent = new Intent(getApplicationContext(), LodgingActivity.class);
                break;
            case URI_CHAT:
                intent = new Intent(getApplicationContext(), ChatActivity.class);
                intent.putExtra("personID", AbstractModel.parseInt(extras.getString("value"), -1));
                // CLEAR_TOP with SINGLE_TOP reuses an existing ChatActivity in the stack:
                // activities above it are removed and it receives the intent instead of being
                // recreated.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case URI_RSVP:
                intent = new Intent(getApplicationContext(), EventActivity.class);
                intent.putExtra("showPage", new Tab(Tab.Type.NOTIFICATION));
                // RSVP starts a new task with EventActivity as its only activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case URI_QUIZ:
                intent = new Intent(getApplicationContext(), QuizActivity.class);
                intent.putExtra("quizID", AbstractModel.parseInt(extras.getString("value"), -1));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case URI_FEEDBACK_ACTIVITY:
                intent = new Intent(getApplicationContext(), FeedbackActivity.class);
                intent.putExtra("activityID", AbstractModel.parseInt(extras.getString("value"), -1));
                break;
            case URI_FEEDBACK_EVENT:
                intent = new Intent(this, FeedbackActivity.class);
                // Event feedback uses the parsed eventID extra, not "value", and so passes -1 when
                // that extra is missing.
                intent.putExtra("eventID", eventID);
                break;
            default:
                // Any other uri falls back to MainActivity.
                intent = new Intent(getApplicationContext(), MainActivity.class);
                break;
        }

        startActivity(intent);
        // Finishing right after starting the target keeps this screen out of the back stack.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
