/*
 * Shows a feedback or enrollment form for one activity, meeting, event or single feedback, and
 * sends the answers. onCreate reads the target IDs from the arguments, restores any saved question
 * list and creates a FeedbackHelper. That helper's listener drives the rest: it receives the
 * loaded list, builds the question views into layoutContent, and on submit either finishes at once
 * or posts an answer request on the default EventBus. The reply arrives through the @Subscribe
 * methods while the fragment is registered between onResume and onStop. Every outcome shows a
 * toast and finishes the host activity, and a single lazily created progress dialog covers both
 * loading and sending.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.FeedbackService;
import com.google.gson.JsonArray;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Feedback fragment
 */
public class FeedbackFragment extends InEventFragment implements BackPressedListener, InEventTab {

    private Person user;
    /**
     * The four IDs hold -1 when the argument is absent, and loadFeedback treats -1 as unset.
     */
    private int feedbackID;
    private int activityID;
    private int eventID;
    private int meetingID;
    private FeedbackHelper feedbackHelper;
    /**
     * Question list shared by the helper listener, the Done button, cancel validation and state
     * saving. It is null until it is loaded or restored.
     */
    private List<FeedbackHelper.Data> dataList;
    private ProgressDialog feedbackProgressDialog;
    private ScrollView scrollView;
    private LinearLayout layoutContent;
    /**
     * Enrollment mode changes the toolbar title, the activity result, the selection that is loaded
     * and what back does.
     */
    private boolean enrollment;

    /**
     * Fragment lifecycle
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        eventID = getArguments().getInt("eventID", -1);
        activityID = getArguments().getInt("activityID", -1);
        feedbackID = getArguments().getInt("feedbackID", -1);
        meetingID = getArguments().getInt("meetingID", -1);
        enrollment = getArguments().getBoolean("enrollment", false);
        user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
        if (savedInstanceState != null) {
            try {
                // Restores the list saved by onSaveInstanceState so onViewCreated can rebuild the
                // views without a reload. If nothing was saved, or the read throws and the
                // exception is ignored, dataList stays null and the form is loaded again.
                dataList = (List<FeedbackHelper.Data>)savedInstanceState.getSerializable("dataList");
            } catch (Exception e) {
            }
        }
        // Must run before onViewCreated, which uses feedbackHelper.
        configureFeedbackHelper();
    }

    /**
     * Creates the feedback helper with its listener, if not created yet
     */
    private void configureFeedbackHelper() {

        // The listener methods read and write this fragment's fields directly, so they always see
        // the current view references and list.
        FeedbackHelper.FeedbackListener feedbackListener = new FeedbackHelper.FeedbackListener() {

            public void feedbackLoadSuccess(List<FeedbackHelper.Data> _dataList) {
                Log.d("FEEDABCK", "feedbackLoadSuccess");
                // Keeps the loaded list for the Done button, cancel and onSaveInstanceState. The
                // progress dialog is hidden only by a later callback such as feedbackViewsSuccess.
                dataList = _dataList;
                feedbackHelper.buildFeedbackViews(_dataList,
                        R.layout.adapter_feedback, true, false, layoutContent);
            }

            public void feedbackLoadError() {
                Log.d("FEEDABCK", "feedbackLoadError");
                // A load failure and an empty form end the same way: the progress dialog is
                // hidden, a toast is shown and the activity is finished.
                setProgress(false);
                ToastHelper.make(R.string.toastNoFeedbackAvailable, getActivity());
                getActivity().finish();
            }

            public void feedbackViewsSuccess() {
                Log.d("FEEDABCK", "feedbackViewsSuccess");
                setProgress(false);
            }

            public void feedbackViewsNoFeedback() {
                Log.d("FEEDABCK", "feedbackViewsNoFeedback");
                setProgress(false);
                ToastHelper.make(R.string.toastNoFeedbackAvailable, getActivity());
                getActivity().finish();
            }

            public void onFeedbackSubmit(JsonArray jsonArray) {
                Log.d("FEEDABCK", "onFeedbackSubmit");
                // An empty answer array sends nothing and is treated as a successful submission.
                if (jsonArray.size() == 0) {
                    handleAnswerFeedbackResponse(R.string.snackbar_text_thank_you, true);
                } else {
                    setProgress(true);
                    // The answers go out as a JSON string. The reply comes back as
                    // AnsweredFeedbackEvent or AnswerFeedbackErrorEvent, which the handlers below
                    // receive while the fragment is registered.
                    EventBus.getDefault().post(new FeedbackService.AnswerFeedbackEvent(
                            eventID, user, jsonArray.toString()));
                }
            }
        };

        // This method also runs from onResume, but once the helper is set it is kept, together
        // with the listener it was created with.
        if (feedbackHelper == null) {
            feedbackHelper = new FeedbackHelper(feedbackListener);
        }

    }

    /**
     * Fragment lifecycle
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    /**
     * Fragment lifecycle
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        layoutContent = (LinearLayout)view.findViewById(R.id.layoutContent);
        Button btnDone = (Button)view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current list and views to the helper. dataList is still null here if
                // loading has not finished.
                feedbackHelper.actionSendFeedback(dataList, scrollView, layoutContent);
            }
        });
        // Enrollment takes its toolbar title from the "form" tab text, with a fallback string, and
        // sets RESULT_OK now. loadFeedback may later replace that result.
        if (enrollment) {
            ((ToolbarActivity)getActivity()).getSupportActionBar().setTitle(GlobalContents.getTool(getActivity()).getTabText("form", getString(R.string.prequalify)));
            getActivity().setResult(Activity.RESULT_OK);
        } else {
            ((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.rating));
            ((ToolbarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A restored list skips the network load. For example, after rotation the saved questions
        // are rebuilt directly, and loadFeedback, with its setResult call, is not run.
        if (dataList != null) {
            feedbackHelper.buildFeedbackViews(dataList,
                    R.layout.adapter_feedback, true, false, layoutContent);
        } else {
            loadFeedback();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The fragment is registered only from onResume to onStop, so answer replies posted while
        // it is stopped are not delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);
        configureFeedbackHelper();
    }

    @Override
    public void onStop(){
        super.onStop();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onDestroyView() {
        // The dialog is attached to the activity window, so it is dismissed before the view goes
        // away.
        if (feedbackProgressDialog != null) {
            feedbackProgressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            // An empty or null list is not saved, so a restored fragment loads the form again. A
            // list that is not Serializable makes the cast throw, and saving is silently skipped.
            if (dataList != null && dataList.size() > 0) {
                savedInstanceState.putSerializable("dataList", (Serializable)dataList);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Set progress
     * @param visible
     */
    private void setProgress(boolean visible) {
        // Created on first use. Cancelling it with back runs onBackPressed, which goes through
        // cancel().
        if (feedbackProgressDialog == null) {
            feedbackProgressDialog = new ProgressDialog(getActivity());
            feedbackProgressDialog.setMessage(getString(R.string.progress_please_wait));
            feedbackProgressDialog.setIndeterminate(true);
            feedbackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    onBackPressed();
                }
            });
        }
        if (visible) {
            feedbackProgressDialog.show();
        } else {
            feedbackProgressDialog.dismiss();
        }

    }

    /**
     * Default create request of feedback to load
     */
    public void loadFeedback() {
        setProgress(true);
        // Precedence is activity, meeting, event, then single feedback, since FeedbackActivity
        // always sets eventID. Only the first ID that is not -1 is used.
        if (activityID != -1) {
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.activity, user, activityID);
        } else if (meetingID != -1) {
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.meeting, user, meetingID);
        } else if (eventID != -1) {
            // FEEDBACK ou FICHA DE INSCRIÇÃO?
            if (enrollment) {
                feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.form, user, eventID);
                // This runs after onViewCreated has set RESULT_OK. So for an enrollment form
                // loaded by eventID (say 12, with activityID and meetingID both -1), the activity
                // result becomes RES_REGISTRATION_FEEDBACK_OK.
                getActivity().setResult(FeedbackActivity.RES_REGISTRATION_FEEDBACK_OK);
            } else {
                feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.event, user, eventID);
            }
        } else if (feedbackID != -1) {
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.single, user, feedbackID);
        } else {
            // With all four IDs at -1, nothing is loaded and the activity is finished.
            getActivity().finish();
        }
    }

    /**
     * Subscribe listeners
     * @param answeredFeedbackEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnsweredFeedbackEvent(FeedbackService.AnsweredFeedbackEvent answeredFeedbackEvent) {
        // Maps the HTTP status to a message: 200 thanks the user, 403 and 406 have their own
        // messages, and any other status gets a generic one. Every case finishes the activity.
        int responseCode = answeredFeedbackEvent.response.code();
        switch (responseCode) {
            case 200: {
                handleAnswerFeedbackResponse(R.string.snackbar_text_thank_you, true);
                break;
            }
            case 403: {
                handleAnswerFeedbackResponse(R.string.not_enrolled_to_event, false);
                break;
            }
            case 406: {
                handleAnswerFeedbackResponse(R.string.cant_change_answers, false);
                break;
            }
            default: {
                handleAnswerFeedbackResponse(R.string.toastSomethingWentWrong, false);
                break;
            }
        }
    }

    /**
     * Subscribe listeners
     * @param answerFeedbackErrorEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnswerFeedbackErrorEvent(FeedbackService.AnswerFeedbackErrorEvent answerFeedbackErrorEvent) {
        // Sending failed without a response, which is reported as a network error.
        handleAnswerFeedbackResponse(R.string.toastNetworkError, false);
    }

    /**
     * Handle answer events
     * @param message
     * @param success
     */
    public void handleAnswerFeedbackResponse(int message, boolean success) {
        // Whatever the outcome, this hides progress, shows the message and finishes the host
        // activity.
        setProgress(false);
        ToastHelper.make(message, getActivity());
        getActivity().finish();
    }

    /**
     * Cancel form
     * @return
     */
    public boolean cancel() {
        // In enrollment mode, when validateFeedback returns true for the current list, the screen
        // stays open and false is returned. Otherwise the activity finishes with the slide
        // transition and true is returned.
        if (enrollment && feedbackHelper.validateFeedback(dataList, scrollView, layoutContent)) {
            return false;
        }
        getActivity().finish();
        GlobalContents.slideTransitionFinish(getActivity());
        return true;
    }

    /**
     * on Press back Button
     * @return
     */
    @Override
    public boolean onBackPressed() {
        // The result of cancel() is passed straight back to the caller.
        return cancel();
    }

    /**
     * Listen when selected item
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like back, and the item is reported as handled.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Tab.Type getType() {
        // Identifies this screen as the form tab.
        return Tab.Type.FORM;
    }

    @Override
    public void onTabReSelect() {

    }
}
