/*
 * Lists the quizzes of one lecture and walks the user through the unanswered ones as a chain of
 * dialogs. onResume subscribes to the event bus and schedules onRefresh, which posts a request to
 * the quiz service; the matching @Subscribe handlers fill the adapter and the quizFlow queue. When
 * the fragment is opened for a single target quiz and no lecture is known, that quiz is fetched
 * first to find its lecture, and only then is the lecture's list requested. After that,
 * runQuizFlow and onActivityResult take turns, and each dialog result launches the next unanswered
 * quiz.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuizAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.QuizService;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuizFragment
	extends Fragment
	implements SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Marks the absence of a target quiz; it is also the default when reading the "quizID"
	 * argument and the dialog's result extra.
	 */
	public static final int NO_TARGET = -1;

	public GlobalContents globalContents;

	private Lecture lecture = null;
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	private DatabaseHelper dh = null;
	
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private	QuizAdapter quizAdapter = null;
	/**
	 * Quiz to put first in both the list and the dialog chain, read from the "quizID" argument in
	 * onCreateView.
	 */
	private int targetQuizID = NO_TARGET;
    private View layoutNoQuizzes;

    /**
     * Lets the dialog chain start on its own only once, after the first list response that leaves
     * quizFlow non-empty; later refreshes only update the list.
     */
    private boolean firstTime = true;

	/**
	 * Request code for dialogs launched by runQuizFlow; INTENT_FOR_FLOW_OK is the result code that
	 * moves the chain on.
	 */
	public static final int INTENT_FOR_FLOW = 100;
	public static final int INTENT_FOR_FLOW_OK = 101;
	/**
	 * Unanswered quizzes waiting to be shown in dialogs, with the targeted quiz first. onRefresh
	 * replaces the list only while it is empty, so each later list response appends only quizzes
	 * not already here.
	 */
	private List<Quiz> quizFlow = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called, which adds the refresh item.
		this.setHasOptionsMenu(true);
		this.dh = ContentHelper.getDbHelper(this.getActivity());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// the lecture is still unknown while the target quiz is being fetched
		if (this.lecture != null)
		{
			outState.putInt("lectureID",
							this.lecture.getActivityID());
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.globalContents = GlobalContents.getGlobalContents(getActivity());
		
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			// A missing argument leaves NO_TARGET.
			this.targetQuizID = bundle.getInt("quizID", NO_TARGET);
		}

		if (savedInstanceState != null)
		{
			// On recreation the lecture is reloaded from the local database by the ID saved in
			// onSaveInstanceState and written back to GlobalContents; if no ID was saved, getInt
			// yields 0. A database error closes the activity.
			int eventID = savedInstanceState.getInt("lectureID");
			this.dh = ContentHelper.getDbHelper(this.getActivity());
			try {
				this.lecture = this.dh.getLectureDao().queryForId(eventID);
				this.globalContents.setCurrentLecture(this.lecture);
			} catch (SQLException e) {
				e.printStackTrace();
				getActivity().finish();
			}
		} else {
			this.lecture = this.globalContents.getCurrentLecture();
		}
		
		// With neither a lecture nor a target quiz there is nothing to request, so the activity is
		// closed and a bare View is returned instead of the layout.
		if (this.lecture == null && this.targetQuizID == NO_TARGET)
		{
			ToastHelper.make(R.string.toastActivityInexistent, this.getActivity());
			getActivity().finish();
			return new View(getActivity());
		} else {
			this.inflater = inflater;
			this.container = container;
			
			if (getActivity() instanceof ToolbarActivity)
			{
				ToolbarActivity a = (ToolbarActivity)this.getActivity();
				
				if (a.getSupportActionBar() != null)
				{
					a.getSupportActionBar().setTitle(R.string.Quizzes);
				}				
			}
		}
		
		return this.elaborateView();
	}
	
	private View elaborateView()
	{		
		View rootView = this.inflater.inflate(R.layout.fragment_quiz,
											  this.container,
											  false);

		this.layoutNoQuizzes = rootView.findViewById(R.id.layoutNoQuiz);
		this.mPullToRefreshLayout =
				(com.dalmeria.inevent.helper.SwipeRefreshLayout)rootView.findViewById(R.id.pullToRefreshLayout);
		this.mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(this.mPullToRefreshLayout);

		ListView lv = (ListView)rootView.findViewById(R.id.listView);
		
		// The host activity must be a QuizActivity or this cast throws; the adapter starts with no
		// data and is filled in onGotQuizzesEvent.
		this.quizAdapter = new QuizAdapter((QuizActivity)this.getActivity(),
										   null,
										   this);
		lv.setAdapter(this.quizAdapter);

		this.mPullToRefreshLayout.setScrollView(lv);

		return rootView;
	}
	
	@Override
	public void onRefresh()
	{
		int lectureID = 0;
		
		// The queue is recreated only when it is empty, so quizzes still waiting in it survive a
		// refresh.
		if (this.quizFlow == null || this.quizFlow.isEmpty())
		{
			this.quizFlow = new ArrayList<Quiz>();
		}
		
		this.mPullToRefreshLayout.setRefreshing(true);
		
		// With a target and an empty queue, only the single quiz is fetched, and onGotQuizEvent
		// resolves its lecture; otherwise the whole lecture list is requested, which requires
		// lecture to be set.
		if (this.targetQuizID != NO_TARGET && this.quizFlow.isEmpty())
		{
			EventBus.getDefault().post(new QuizService.GetQuizEvent(this.globalContents.getAuthenticatedUser(),
					this.targetQuizID));
		} else
		{
			lectureID = this.lecture.getActivityID();
			EventBus.getDefault().post(new QuizService.GetQuizzesEvent(this.globalContents.getAuthenticatedUser(),
					lectureID));
		}
	}

    /**
     * Rebuilds the list from a lecture-quiz response and queues unanswered quizzes for the dialog
     * chain. The spinner is stopped on every path, including an OK response with no body.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotQuizzesEvent(QuizService.GotQuizzesEvent gce) {
		if (gce.response.code() == HttpURLConnection.HTTP_OK) {
			if (gce.response.body() != null) {
				List<Quiz> quizList = gce.response.body();

				if (quizList.size() == 0) {
					this.layoutNoQuizzes.setVisibility(View.VISIBLE);
				} else {
					this.layoutNoQuizzes.setVisibility(View.GONE);
				}

				// reset the adapter
				this.quizAdapter.data = new ArrayList<Quiz>();

				for (int i = 0; i < quizList.size(); i++) {
					Quiz quiz = quizList.get(i);

					// Each unanswered quiz is queued once by ID, and the target goes to the front.
					// For a response [A, T, B] with target T and none answered, quizFlow and the
					// adapter both end up as [T, A, B].
					if (!quiz.hasAnswered() && !isInFlow(quiz.getQuizID())) {
						if (this.targetQuizID != NO_TARGET &&
								quiz.getQuizID() == this.targetQuizID) {
							this.quizFlow.add(0,
									quiz);
						} else {
							this.quizFlow.add(quiz);
						}
					}

					// Answered quizzes still appear in the list; only the queue filters them out.
					if (this.targetQuizID != NO_TARGET &&
							quiz.getQuizID() == this.targetQuizID) {
						this.quizAdapter.data.add(0,
								quiz);
					} else {
						this.quizAdapter.data.add(quiz);
					}
				}

				this.quizAdapter.notifyDataSetChanged();

				if (this.quizFlow.size() > 0 && this.firstTime) {
					this.firstTime = false;
					// Posting to the main looper holds the first dialog back until this event
					// handler has returned.
					Handler handler = new Handler(this.getActivity().getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							runQuizFlow();
						}
					});


				}
			}
		} else if (gce.response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			ToastHelper.make(R.string.toastPleaseSignInAgain, this.getActivity());
			// A 401 is broadcast as UnauthorizedEvent so that other subscribers can handle signing
			// in again.
			EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
		} else
		{
			ToastHelper.make(R.string.toastCantSynchronize, this.getActivity());
		}
		mPullToRefreshLayout.setRefreshing(false);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetQuizzesErrorEvent(QuizService.GetQuizzesErrorEvent gcee) {
		ToastHelper.make(R.string.toastCantSynchronize, getActivity());
		mPullToRefreshLayout.setRefreshing(false);
    }

	/**
	 * Linear search of quizFlow by quiz ID; it keeps the queue free of duplicates across
	 * refreshes.
	 */
	private boolean isInFlow(int quizID)
	{
		for (Quiz q : this.quizFlow)
		{
			if (q.getQuizID() == quizID)
			{
				return true;
			}
		}
		return false;
	}

    /**
     * Handles the single-quiz response from the target path of onRefresh. The quiz's activity ID
     * locates its lecture in the local database, and the lecture's full list is then requested so
     * the target can be placed first. The spinner is not stopped here; it stays on until that list
     * arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotQuizEvent(QuizService.GotQuizEvent gqe)
	{
		if (gqe.response.code() == HttpURLConnection.HTTP_OK)
		{
			JsonResponse j = gqe.response.body();
			if (j!=null && j.self != null)
			{
				int lectureID = (new Quiz(j.self)).getActivityID();
				this.dh = ContentHelper.getDbHelper(this.getActivity());
				try
				{
					// The lecture is only looked up when none is known; a lecture that is already
					// set is kept.
					if (this.lecture == null)
					{
						this.lecture = this.dh.getLectureDao().queryForId(lectureID);
					}
					
					if (this.lecture == null)
					{
						ToastHelper.make(R.string.toastActivityInexistent, this.getActivity());
						getActivity().finish();
					} else
					{
						EventBus.getDefault().post(new QuizService.GetQuizzesEvent(this.globalContents.getAuthenticatedUser(),
								this.lecture.getActivityID()));
					}
					
				} catch (SQLException e)
				{
					// A database error is only logged, and no list request follows.
					e.printStackTrace();
				}								
			} else
			{
				ToastHelper.make(R.string.toastSomethingWentWrong, this.getActivity());
				getActivity().finish();
			}						
		} else if (gqe.response.code() == HttpURLConnection.HTTP_NOT_FOUND)
		{
			ToastHelper.make(R.string.toastQuizNotFound, this.getActivity());
			getActivity().finish();
		} else
		{
			// Any other status is posted again as GetQuizErrorEvent, which onQuizErrorEvent below
			// receives, so it ends like a network failure: a toast, then the activity closes.
			EventBus.getDefault().post(new QuizService.GetQuizErrorEvent(new Exception()));
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onQuizErrorEvent(QuizService.GetQuizErrorEvent gqee)
	{
		ToastHelper.make(R.string.toastNetworkError, this.getActivity());
		getActivity().finish();
	}

	/**
	 * Opens the first queued quiz not yet marked answered in DialogQuizActivity. The quiz is
	 * marked before launch, so the next call moves past it even if the dialog result never marks
	 * it; the flag therefore also means "already shown". If nothing is left or no activity is
	 * attached, the chain ends.
	 */
	private void runQuizFlow()
	{
		if (this.quizFlow == null)
		{
			return;
		}
		
		Quiz nextQuiz = null;
		for (int i=0; i<this.quizFlow.size(); i++)
		{
			if (!this.quizFlow.get(i).hasAnswered())
			{
				nextQuiz = this.quizFlow.get(i);
				nextQuiz.setAnswered(true);
				break;
			}
		}
		
		if (this.getActivity() != null && nextQuiz != null)
		{
			Intent intent = new Intent(this.getActivity(), DialogQuizActivity.class);
			intent.putExtra("quizID", nextQuiz.getQuizID());
			this.startActivityForResult(intent,
										INTENT_FOR_FLOW);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
        // Subscribing here pairs with the unregister in onPause, so the @Subscribe handlers run
        // only while the fragment is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Every resume, including the return from a quiz dialog, triggers a refresh after a 250 ms
        // delay on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                QuizFragment.this.onRefresh();
            }
        },
        250);
	}
	
	@Override
	public void onPause()
	{
        EventBusHelper.unregister(EventBus.getDefault(), this);
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A successful refresh request reloads the list and returns without calling super.
		if (requestCode == Constants.FOR_REFRESH)
		{
			if (resultCode == Constants.FOR_REFRESH_OK)
			{
				this.onRefresh();
				return;
			}
		} else if (requestCode == INTENT_FOR_FLOW)
		{
			// A dialog that ends with INTENT_FOR_FLOW_OK marks the quiz it reports and launches
			// the next one. Any other result code stops the chain, and it will not start again on
			// its own because firstTime is already false.
			if (resultCode == INTENT_FOR_FLOW_OK)
			{
				if (data != null)
				{
					int quizID = data.getIntExtra("quizID",
												   QuizFragment.NO_TARGET);
					for (int i=0; i<this.quizFlow.size(); i++)
					{
						if (this.quizFlow.get(i).getQuizID() == quizID)
						{
							this.quizFlow.get(i).setAnswered(true);
							break;
						}
					}
				}
				if (this.quizFlow != null && this.quizFlow.size() > 0)
				{
					this.runQuizFlow();
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater)
	{
		// Clearing first replaces any items the host activity added with this screen's quiz menu.
		menu.clear();
		inflater.inflate(R.menu.attendee_quiz, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Home closes the activity; both handled cases still fall through to super.
		case android.R.id.home:
			getActivity().finish();
			break;
		case R.id.action_refresh:
			onRefresh();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
