/*
 * Shows a list of notifications in a RecyclerView and turns each row's button or row click into
 * the matching screen, dialog or network call. onBindViewHolder reads the row's categoryType
 * ("news", "meeting", "activity", "ad", "question", "feedback", "quiz", "qrCode") to fill the
 * row's views and pick the button label, and it also writes a relative age such as "3 hours".
 * ViewHolder.onClick branches on the same categoryType, so a new category needs a case in both
 * places. The adapter, its holders and AskQuestion share the host activity, the signed-in user
 * from GlobalContents and the ORMLite DAOs. Deleting a news row touches the server, the in-memory
 * list and the local notification table.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.QuizResultActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Response;

public class NotificationAdapter extends BaseRecyclerAdapter<Notification, NotificationAdapter.ViewHolder> {

    /**
     * Host screen. It is used to start activities, inflate dialogs, read resources and show
     * toasts.
     */
    private Activity activity;
    private GlobalContents globalContents;
    /**
     * Signed-in user, read once in the constructor. Admin rights decide whether rows offer
     * deletion.
     */
    private Person user;

    private DatabaseHelper dh = null;
    /**
     * Local lecture and notification tables. They stay null if opening them fails in the
     * constructor.
     */
    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Notification, Integer> notificationDao = null;

    /**
     * Row holder for one notification. It keeps the bound Notification so clicks act on whatever
     * row it currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public NewTextView flowTitle;
        public NewTextView flowTime;
        public ImageView imageForAd;
        public NewTextView flowType;
        public NewTextView flowMessage;
        public NewTextView flowLectureTime;

        public ProgressBar progressAction;
        public View layoutActions;
        public TextView buttonAction;

        public Notification data;
        /**
         * For news rows this holds the sender's ID, which a row click parses as the chat partner.
         */
        public String extra; // support variable for some data
        /**
         * Lecture looked up during bind for "activity" and "question" rows. An "activity" button
         * click reads its ID.
         */
        public Lecture lecture;

        /**
         * Stored from the adapter's listener. onClick below does not call it.
         */
        private OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View view, OnClickListener<ViewHolder> onClickListener) {
            super(view);
            view.setOnClickListener(this);
            this.onClickListener = onClickListener;
            flowTitle = (NewTextView) view.findViewById(R.id.flowTitle);
            flowMessage = (NewTextView) view.findViewById(R.id.flowMessage);
            flowTime = (NewTextView) view.findViewById(R.id.flowTime);
            flowLectureTime = (NewTextView) view.findViewById(R.id.flowLectureTime);
            imageForAd = (ImageView) view.findViewById(R.id.imageForAd);
            flowType = (NewTextView) view.findViewById(R.id.flowType);
            layoutActions = view.findViewById(R.id.layoutActions);
            buttonAction = (TextView) view.findViewById(R.id.buttonAction);
            progressAction = (ProgressBar) view.findViewById(R.id.progressAction);

            // The tag tells onClick that the button was pressed. Any other click reaches the
            // holder without this tag and takes the news-row branch.
            buttonAction.setTag("action");
            buttonAction.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A button press is dispatched on categoryType. A press elsewhere on the row acts only
            // for news.
            if (v.getTag() != null && v.getTag().equals("action")) {
                // Only admins see a Delete button, and only for notifications linked to a news
                // item (newsID other than -1), as set in onBindViewHolder.
                if (data.categoryType.equals("news") && user.isAdmin() && data.newsID!=-1) {
                    progressAction.setVisibility(View.VISIBLE);
                    buttonAction.setVisibility(View.GONE);
                    // The notification is captured now because the holder may be rebound to
                    // another row before the server answers.
                    final Notification removed = data;
                    News.remove(user.getTokenID(), data.newsID, activity, new News.OnRemoveListener() {
                        @Override
                        public void onRemove(boolean success) {
                            if (success) {
                                // On success the row is dropped from the adapter list and the
                                // local table, and the whole list is redrawn. On failure the
                                // spinner is swapped back for the button.
                                dataList.remove(removed);
                                try {
                                    notificationDao.delete(removed);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            } else {
                                ToastHelper.make(R.string.toastSomethingWentWrong, activity);
                                progressAction.setVisibility(View.GONE);
                                buttonAction.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else if (data.categoryType.equals("activity")) {
                    // The button is visible only when bind found or built a lecture, so lecture is
                    // set here.
                    Intent intent = new Intent(activity, LectureActivity.class);
                    intent.putExtra("lectureID", lecture.getActivityID());
                    activity.startActivity(intent);
                    globalContents.slideTransitionBegin(activity);
                } else if (data.categoryType.equals("qrCode")) {
                    Intent intent = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    // The QR image comes from the user, and the extras tell the photo screen to
                    // show it as a QR code.
                    intent.putExtra("photoUrl", user.getQRCode(activity));
                    intent.putExtra("forQrCode", true);
                    intent.putExtra("display", true);
                    activity.startActivity(intent);
                } else if (data.categoryType.equals("question")) {
                    final String activityID = data.activityID;
                    // With no activity ID the press does nothing. Otherwise the typed text is sent
                    // as a new question for that activity when OK is pressed.
                    if (activityID != null && !activityID.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.askQuestion);
                        View view = activity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);
                        final EditText toAsk = (EditText) view.findViewById(R.id.editQuestion);
                        builder.setView(view);
                        builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                new AskQuestion(activityID, toAsk.getText().toString());
                            }
                        });
                        builder.setNegativeButton(R.string.buttonCancel, null);
                        builder.show();
                    }
                } else if (data.categoryType.equals("feedback")) {
                    // The row is marked answered and the label greyed before the form opens, so a
                    // second press does nothing. The first non-empty ID among activity, event and
                    // feedback is passed. If all are empty, the intent carries no ID.
                    if (!data.answered) {
                        data.answered = true;
                        buttonAction.setText(R.string.buttonFeedbackSent);
                        buttonAction.setTextColor(activity.getResources().getColor(R.color.textDisabled));
                        Intent intent = new Intent(activity, FeedbackActivity.class);
                        if (!data.activityID.equals("")) {
                            intent.putExtra("activityID", Integer.parseInt(data.activityID));
                        } else if (!data.eventID.equals("")) {
                            intent.putExtra("eventID", Integer.parseInt(data.eventID));
                        } else if (!data.feedbackID.equals("")) {
                            intent.putExtra("feedbackID", Integer.parseInt(data.feedbackID));
                        }
                        activity.startActivity(intent);
                    }
                } else if (data.categoryType.equals("quiz")) {
                    // The first press opens the quiz and marks it answered. Later presses open the
                    // results screen instead.
                    if (!data.answered) {
                        data.answered = true;
                        this.buttonAction.setText(R.string.buttonQuizSent);
                        this.buttonAction.setTextColor(activity.getResources().getColor(R.color.textDisabled));
                        Intent intent = new Intent(activity, DialogQuizActivity.class);
                        intent.putExtra("quizID", Integer.parseInt(data.quizID));
                        activity.startActivity(intent);
                    } else {
                        this.buttonAction.setText(R.string.buttonSeeAnswers);
                        // The results screen gets no extras. A Quiz holding only this ID is set as
                        // the current quiz in GlobalContents before that screen starts.
                        Quiz quiz = new Quiz();
                        quiz.setQuizID(Integer.valueOf(data.quizID));
                        GlobalContents.getGlobalContents(activity).setCurrentQuiz(quiz);
                        Intent intent = new Intent(activity, QuizResultActivity.class);
                        activity.startActivity(intent);
                        globalContents.slideTransitionBegin(activity);
                    }
                } else if (data.categoryType.equals("meeting")) {
                    int meetingID = data.meetingID;
                    Intent intent = new Intent(activity, MeetingSingleActivity.class);
                    intent.putExtra("meetingID", meetingID);
                    activity.startActivity(intent);
                    globalContents.slideTransitionBegin(activity);
                }
            } else if (data.categoryType.equals("news")) {
                // Sender role "0" opens a chat with the sender, whose ID was saved in extra during
                // bind. Any other role only resets the title to the announcement label.
                if (data.senderRole.equals("0")) {
                    Intent intent = new Intent(activity, ChatActivity.class);
                    intent.putExtra("personID", Integer.parseInt(extra));
                    activity.startActivity(intent);
                    globalContents.slideTransitionBegin(activity);
                } else {
                    flowTitle.setText(activity.getString(R.string.announcement));
                }
            }
        }
    }

    /**
     * Reads the shared GlobalContents and the signed-in user, then opens the two DAOs. An SQL
     * error is only logged, which leaves the DAOs null.
     */
    public NotificationAdapter(Activity activity) {
        this.activity = activity;
        // getGlobalContents is called through the field before the field is assigned. This works
        // only because it is a static method, so the field's value is not read.
        globalContents = globalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();

        this.dh = ContentHelper.getDbHelper(this.activity);
        try {
            this.lectureDao = dh.getLectureDao();
            this.notificationDao = dh.getNotificationDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_flow, parent, false);
        // onClickListener is the listener held by BaseRecyclerAdapter.
        ViewHolder holder = new ViewHolder(view, onClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notification notification = dataList.get(position);
        ViewHolder customHolder = holder;

        customHolder.data = notification;
        customHolder.flowMessage.setVisibility(View.GONE);
        customHolder.flowType.setText(R.string.md_message);
        customHolder.layoutActions.setVisibility(View.GONE);

        customHolder.progressAction.setVisibility(View.GONE);
        customHolder.buttonAction.setVisibility(View.VISIBLE);
        customHolder.imageForAd.setVisibility(View.GONE);

        // For admins the Delete action is set up before the switch. Cases that set their own
        // button text replace the label. News rows keep it.
        if (user.isAdmin() && notification.newsID != -1) {
            customHolder.layoutActions.setVisibility(View.VISIBLE);
            customHolder.buttonAction.setText(R.string.buttonDelete);
            customHolder.buttonAction.setTextColor(activity.getResources().getColor(R.color.infoBoxRed));
        }

        switch(notification.categoryType) {

            case "news":
                customHolder.flowMessage.setVisibility(View.VISIBLE);
                customHolder.flowTitle.setText(notification.senderName);
                if (user != null) {
                    customHolder.flowMessage.setText(user.tokenizeMessage(notification.message));
                } else {
                    customHolder.flowMessage.setText(notification.message);
                }
                if (customHolder.flowType != null) {
                    // The icon set here is replaced two lines down, so news rows end with the
                    // message icon.
                    customHolder.flowType.setText(R.string.md_info_outline);
                }
                customHolder.flowLectureTime.setVisibility(View.GONE);
                customHolder.flowType.setText(R.string.md_message);
                customHolder.extra = notification.senderID;

                // Only role "0" shows the sender's name. Other roles show the announcement label,
                // the same text a row click sets.
                if (!notification.senderRole.equals("0")) {
                    customHolder.flowTitle.setText(activity.getString(R.string.announcement));
                }
                break;

            case "meeting":
                customHolder.flowTitle.setText(activity.getString(R.string.text_meeting_with) + " " + notification.personName);
                // The message is the meeting spot, then a newline and the check-in label with
                // present over total. For example, present 2 and absent 1 give "2/3".
                String message = notification.spot + "\n" + activity.getString(R.string.text_check_in) + ": " + notification.present + "/" + (notification.present + notification.absent);
                if (customHolder.flowType != null) {
                    customHolder.flowType.setText(R.string.md_people);
                }
                customHolder.flowMessage.setText(message);
                customHolder.flowMessage.setVisibility(View.VISIBLE);

                customHolder.flowLectureTime.setVisibility(View.GONE);
                customHolder.layoutActions.setVisibility(View.VISIBLE);
                customHolder.buttonAction.setText(R.string.buttonSeeMore);
                customHolder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));
                customHolder.imageForAd.setVisibility(View.GONE);
                break;

            case "activity":
                try {
                    // A lecture missing from the local table is built from the notification's JSON
                    // and saved, so later binds find it in the table. On a parse or SQL error there
                    // is no lecture, so the row shows no title and no button.
                    customHolder.lecture = lectureDao.queryForId(Integer.parseInt(notification.activityID));
                    if (customHolder.lecture == null) {
                        customHolder.lecture = new Lecture(customHolder.data.getJsonObject());
                        customHolder.lecture.saveToBD(activity);
                    }
                } catch (NumberFormatException | SQLException e) {
                    e.printStackTrace();
                    customHolder.lecture = null;
                }
                customHolder.flowTitle.setText(customHolder.lecture != null ? customHolder.lecture.getName() : "");
                customHolder.flowType.setText(R.string.md_event_note);
                customHolder.layoutActions.setVisibility(customHolder.lecture != null ? View.VISIBLE : View.GONE);
                customHolder.buttonAction.setText(R.string.buttonSeeMore);
                customHolder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));
                customHolder.imageForAd.setVisibility(View.GONE);
                break;

            case "ad":
                // The advertisement object is built here only to carry the ad ID and image into
                // the image loader. Its seen flag is set on this local object alone.
                Event.Advertisement advertisement = new Event.Advertisement();
                advertisement.setAdID(Integer.parseInt(notification.adID));
                advertisement.setImage(notification.image);

                if (!advertisement.alreadySeen) {
                    advertisement.alreadySeen = true;
                }
                customHolder.imageForAd.setVisibility(View.VISIBLE);
                customHolder.flowLectureTime.setVisibility(View.GONE);
                customHolder.flowTime.setText("");
                customHolder.flowTitle.setText(activity.getString(R.string.loadingAd));
                customHolder.flowType.setText(R.string.md_turned_in);
                // The image loads into imageForAd while the title shows the loading text. flowTime
                // is cleared here, but the age block after the switch writes it again.
                globalContents.getImageLoader(advertisement.getImage(), customHolder.imageForAd);
                break;

            case "question":
                customHolder.flowTitle.setText(notification.text);
                customHolder.flowLectureTime.setVisibility(View.GONE);
                if (customHolder.flowType != null) {
                    customHolder.flowType.setText(R.string.md_help);
                }
                try {
                    // The lecture is only looked up, never built. A failed lookup leaves the
                    // holder's earlier value, yet the Ask button is shown anyway, since a click
                    // uses the notification's activity ID.
                    customHolder.lecture = lectureDao.queryForId(Integer.parseInt(notification.activityID));
                } catch (NumberFormatException | SQLException e) {
                    e.printStackTrace();
                }
                customHolder.layoutActions.setVisibility(View.VISIBLE);
                customHolder.buttonAction.setText(R.string.buttonAsk);
                customHolder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));
                break;

            case "feedback":
                customHolder.flowTitle.setText(notification.text);
                customHolder.layoutActions.setVisibility(View.VISIBLE);

                customHolder.flowLectureTime.setVisibility(View.GONE);
                // The label follows the answered flag, which the button click also sets.
                if (notification.answered) {
                    customHolder.buttonAction.setText(R.string.buttonFeedbackSent);
                } else {
                    customHolder.buttonAction.setText(R.string.buttonFeedbackSend);
                }
                customHolder.flowType.setText(R.string.md_announcement);
                break;

            case "quiz":
                customHolder.flowTitle.setText(notification.text);
                customHolder.layoutActions.setVisibility(View.VISIBLE);
                customHolder.flowLectureTime.setVisibility(View.GONE);
                if (notification.answered) {
                    customHolder.buttonAction.setText(R.string.buttonSeeAnswers);
                } else {
                    customHolder.buttonAction.setText(R.string.buttonQuizSend);
                }
                customHolder.flowType.setText(R.string.md_check_box);
                break;

            case "qrCode":
                customHolder.flowTitle.setText(notification.text);
                customHolder.flowLectureTime.setVisibility(View.GONE);
                customHolder.layoutActions.setVisibility(View.VISIBLE);
                customHolder.flowType.setText(R.string.md_assignment_turned_in);
                customHolder.buttonAction.setText(R.string.buttonSeeQRCode);
                customHolder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));
                break;

            default:
                break;
        }

        // Computes the row's age from its timestamp (in seconds) and the current clock. Any
        // exception clears the age text.
        try {
            long secondsSinceEpoch, minutes, hours, days;

            Calendar c = new GregorianCalendar();
            // The 1000L makes the product a long before it becomes milliseconds.
            long milliseconds = notification.timestamp*1000L;
            Timestamp timestamp = new Timestamp(milliseconds);

            c.setTime(timestamp);
            // Both sides are read as epoch milliseconds, which do not depend on the time zone, so
            // the difference is the real elapsed time.
            c.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar now = new GregorianCalendar();
            now.setTimeZone(TimeZone.getTimeZone("UTC"));
            long millis1 = now.getTimeInMillis();
            long millis2 = c.getTimeInMillis();
            long diffMilis = millis1 - millis2;
            // The value is the elapsed seconds. Integer division drops partial units, so an age
            // under a minute, past or slightly future, gives 0 minutes.
            secondsSinceEpoch = diffMilis / 1000;

            minutes = (secondsSinceEpoch / 60);
            hours = (secondsSinceEpoch / 3600);
            days = (secondsSinceEpoch / 86400);
            // The leftover minutes and hours are what remain after the larger units are removed.
            // For example, 5400 s gives 90 minutes, 1 hour and 0 days, which leaves 30 minutes and
            // 1 hour.
            Long remMinutes = minutes - (hours * 60);

            Long remHours = hours - (days * 24);
            // A 59th minute is rounded up to the next hour. For example, 3540 s gives 59 minutes,
            // which becomes 1 hour and 0 minutes.
            if (remMinutes + 1 == 60) {
                remHours += 1;
                remMinutes = 0L;
            }

            // A 23rd hour is rounded up to a whole day. For example, 82800 s gives 23 hours, which
            // becomes 1 day.
            if (remHours + 1 >= 24) {
                days += 1;
                remHours = 0L;
            }

            // A count of exactly 1 uses the singular resource. A future timestamp gives negative
            // counts, and the text is cleared.
            if (days > 0) {
                customHolder.flowTime.setText(String.format(days == 1 ? activity.getString(R.string.formatted_day) : activity.getString(R.string.formatted_days), days));
            } else {
                if (remHours > 0) {
                    customHolder.flowTime.setText(String.format(remHours == 1 ? activity.getString(R.string.formatted_hour) : activity.getString(R.string.formatted_hours), remHours));
                } else {
                    if (remMinutes >= 0) {
                        customHolder.flowTime.setText(String.format(remMinutes == 1 ? activity.getString(R.string.formatted_minute) : activity.getString(R.string.formatted_minutes), remMinutes));
                    } else {
                        customHolder.flowTime.setText("");
                    }
                }
            }
        } catch (Exception e) {
            customHolder.flowTime.setText("");
        }
    }

    /**
     * Sends a new question for an activity as soon as it is constructed. DefAPI routes the
     * server's answer back to requestResults.
     */
    class AskQuestion extends Delegate {
        public AskQuestion(String activityID, String question) {
            Question.create(globalContents.getAuthenticatedUser().getTokenID(), activityID, question, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonObject, String responseString) {
            if (hasInternet) {
                if (response.code() != 200) {
                    ToastHelper.make(R.string.toastNetworkError, activity);
                } else {
                    ToastHelper.make(R.string.toastYourQuestionWasSent, activity);
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, activity);
            }
        }

        @Override
        public Context getContext() {
            return activity;
        }
    }
}
