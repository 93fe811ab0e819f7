/*
 * Shows one quiz question from the "quizID" extra, fetching it over EventBus on every resume and
 * listing its options. Tapping an option stores that option's data as the submit button's tag;
 * submit posts the answer, and the reply code picks the toast and whether answers are revealed.
 * Next returns the quiz ID to the caller with QuizFragment.INTENT_FOR_FLOW_OK. The activity
 * listens on EventBus from onResume until onStop, and one progress dialog field serves both
 * loading and submitting.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.QuizOptionsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.QuizService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogQuizActivity extends ToolbarActivity {

    private RecyclerView recyclerView;
    private Button btnSubmit;
    private Button btnNext;
    private QuizOptionsAdapter quizOptionsAdapter;
    private TextView txtQuestion;
    private TextView toolbarDescription;
    private ProgressDialog progressDialogLoading;
    private GlobalContents globalContents;

    /**
     * Option last submitted, kept so a successful reply can mark it as the user's answer.
     */
    private Quiz.Option answer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_with_images_layout);

        globalContents = GlobalContents.getGlobalContents(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnNext = (Button) findViewById(R.id.btnNext);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        toolbarDescription = (TextView) findViewById(R.id.toolbarDescription);
        txtQuestion = (TextView) findViewById(R.id.txtQuestion);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered before the quiz request is posted, so the activity receives its reply events.
        EventBusHelper.register(EventBus.getDefault(), this);

        // -1 marks a missing extra, and the activity closes without any request.
        final int quizID = getIntent().getIntExtra("quizID", -1);

        if (quizID == -1) {
            finish();
            return;
        }

        if (globalContents.getAuthenticatedUser() == null) {
            ToastHelper.make(R.string.toastPleaseSignIn, this);
            finish();
        } else {
            progressDialogLoading = new ProgressDialog(this);
            progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
            progressDialogLoading.show();

            // Runs on every resume, so returning to the screen fetches the quiz again; the dialog
            // is closed in displayQuiz or finish.
            EventBus.getDefault().post(new QuizService.GetQuizEvent(globalContents.getAuthenticatedUser(), quizID));
        }

        // Listeners are set again on each resume and capture the current quizID.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("quizID", quizID);
                setResult(QuizFragment.INTENT_FOR_FLOW_OK, intent);
                finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set only by an option tap in displayQuiz, so submitting before any
                // tap shows the snackbar.
                if (v != null && v.getTag() != null && v.getTag() instanceof QuizOptionsAdapter.Data) {
                    QuizOptionsAdapter.Data data = ((QuizOptionsAdapter.Data) v.getTag());

                    if (data.quiz != null && data.option != null) {

                        if (v.getContext() != null) {
                            // Replaces the dialog reference; onRespondedQuizEvent dismisses it.
                            progressDialogLoading = new ProgressDialog(v.getContext());
                            progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
                            progressDialogLoading.show();
                        }
                        // Recorded before posting so the reply handler can mark this option.
                        answer = data.option;
                        EventBus.getDefault().post(
                                new QuizService.RespondQuizEvent(globalContents.getAuthenticatedUser(),
                                        data.quiz,
                                        data.option.optionID));

                    } else {
                        SnackbarHelper.make(recyclerView, getString(R.string.choose_one_option));
                    }
                } else {
                    SnackbarHelper.make(recyclerView, getString(R.string.choose_one_option));
                }
            }
        });
    }

    @Override
    protected void onStop() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotQuizEvent(QuizService.GotQuizEvent event) {

        // 200 with a body shows the quiz, 404 closes with a not-found toast, and any other code is
        // reposted as GetQuizErrorEvent, which onQuizErrorEvent turns into a network toast and
        // finish.
        if (event.response.code() == 200) {

            if (event.response.body() != null && event.response.body().self != null) {
                Quiz quiz = new Quiz(event.response.body().self);
                displayQuiz(quiz);
            } else {
                ToastHelper.make(R.string.toastSomethingWentWrong, this);
                finish();
            }

        } else if (event.response.code() == 404) {
            ToastHelper.make(R.string.toastQuizNotFound, this);
            finish();
        } else {
            EventBus.getDefault().post(new QuizService.GetQuizErrorEvent(new Exception()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuizErrorEvent(QuizService.GetQuizErrorEvent event) {
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRespondedQuizEvent(QuizService.RespondedQuizEvent event) {
        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }

        // Only 200 reveals answers and swaps Submit for Next; 401, 403, 406 and other codes show a
        // toast and leave the screen open.
        switch (event.response.code()) {
            case 200:
                ToastHelper.make(R.string.toastThanksQuiz, this);
                if (quizOptionsAdapter != null) {
                    // Passes true for a fresh answer; displayQuiz passes false when restoring an
                    // earlier one.
                    quizOptionsAdapter.setAnswer(answer, true);
                    quizOptionsAdapter.setShowAnswers(true);
                    quizOptionsAdapter.notifyDataSetChanged();
                    btnSubmit.setVisibility(View.GONE);
                    btnNext.setVisibility(View.VISIBLE);
                }
                break;
            case 401:
                ToastHelper.make(R.string.toastOrganizerCannotAnswer, this);
                break;
            case 403:
                ToastHelper.make(R.string.notEnroledLecture, this);
                break;
            case 406:
                ToastHelper.make(R.string.toastAlreadyAnsweredQuiz, this);
                break;
            default:
                ToastHelper.make(R.string.toastNetworkError, this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRespondErrorEvent(QuizService.RespondQuizErrorEvent event) {
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }


    private void displayQuiz(final Quiz quiz) {
        txtQuestion.setText(quiz.getText());

        // Looked up by the quiz's activity ID; an SQL error or missing row leaves the toolbar
        // description unchanged.
        Lecture lecture = null;

        try {
            lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(quiz.getActivityID());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (lecture != null && lecture.getName() != null) {
            toolbarDescription.setText(lecture.getName());
        }

        quizOptionsAdapter = new QuizOptionsAdapter(new BaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onItemClick(View v, RecyclerView.ViewHolder h) {
                QuizOptionsAdapter.ViewHolder holder = (QuizOptionsAdapter.ViewHolder) h;
                // The last tapped option wins, since each tap overwrites the submit button's tag.
                btnSubmit.setTag(holder.data);
            }
        }, this);

        List<QuizOptionsAdapter.Data> optionsDataList = new ArrayList<>();
        Quiz.Option personAnswer = null;

        // Matches options by optionID against the person's recorded answer; if none matches,
        // personAnswer stays null and is passed to setAnswer as null.
        for (Quiz.Option option : quiz.getOptionList()) {
            optionsDataList.add(new QuizOptionsAdapter.Data(option, quiz));
            if (quiz.hasAnswered() && option.optionID == quiz.getPersonAnswer()) {
                personAnswer = option;
            }
        }

        quizOptionsAdapter.setDataList(optionsDataList);

        if (quiz.hasAnswered()) {
            quizOptionsAdapter.setShowAnswers(true);
            quizOptionsAdapter.setAnswer(personAnswer, false);
            btnSubmit.setVisibility(View.GONE);
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnSubmit.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
        }

        recyclerView.setAdapter(quizOptionsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));


        // Closes the loading dialog only after the list is in place.
        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public void finish() {
        // Every finish path, including those in the event handlers, closes an open dialog first.
        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home arrow behaves like the back button, including the slide transition.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return false;
        }
    }
}
