/*
 * Shows the current lecture's questions in a pull-to-refresh list that loads them in pages, and
 * lets the user vote on questions and ask new ones. onViewCreated wires the list, adapter and
 * refresh layout, then triggers the first refresh 250 ms later. onRefresh resets paging through
 * flush and posts a GetQuestions request from load. Replies arrive as event-bus events handled on
 * the main thread, which append pages, advance the offset and update vote counts in place.
 * Registration through EventBusHelper happens in onResume and is undone in onPause, and a new
 * question goes through a Delegate request that refreshes the list on success.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuestionerAdapter;
import com.dalmeria.inevent.adapter.QuestionerBaseAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.QuestionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

public class QuestionerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	private View rootView = null;

	private QuestionerActivity mainActivity = null;
	private Lecture lecture = null;
	private Person user;
	private GlobalContents globalContents;
	private QuestionerBaseAdapter adapter;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private AlertDialog dialog = null;
	private EditText toAsk;
	private List<Question> questions = null;
	private ArrayList<HashMap<String, String>> questionsArray;
	private View noQuestions;
	private ListView questionList;
	/**
	 * Page size for each request; flush resets it to 20 and nothing else changes it.
	 */
	private int limit = 20;
	/**
	 * Start index of the next page; 0 means the next reply replaces the list instead of extending
	 * it.
	 */
	private int offset = 0;
	/**
	 * Number of non-empty pages received since the last flush, used to compute offset.
	 */
	private int counter = 0;
	/**
	 * Set when a page comes back empty, which stops the scroll listener from requesting more.
	 */
	private boolean reachedEnd = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_questionarie, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		
		this.rootView = view;
		this.globalContents = GlobalContents.getGlobalContents(getActivity());
		this.lecture = globalContents.getCurrentLecture();
		
		// Without a current lecture there is nothing to show, so the host activity is closed and
		// setup stops before any view or field is used.
		if(lecture == null){
			if(getActivity() != null)
				getActivity().finish();
			return; 
		}
		
		// The cast assumes the host is a QuestionerActivity; its action bar and coordinatorLayout
		// are used later.
		mainActivity = (QuestionerActivity) getActivity();
		user = globalContents.getAuthenticatedUser();
		
		mainActivity.getSupportActionBar().setTitle(R.string.Questions);
		
		noQuestions = rootView.findViewById(R.id.noQuestions);
		
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		
		questionList = (ListView) rootView.findViewById(R.id.listView);
		mPullToRefreshLayout.setScrollView(questionList);

		questionsArray = new ArrayList<HashMap<String, String>>();
		this.questions = lecture.getQuestions();

		adapter = new QuestionerAdapter(mainActivity, mPullToRefreshLayout, getUpDownVoteClick());
		questionList.setAdapter((QuestionerAdapter) adapter);
		
		// Questions already held by the lecture are shown at once, before the network reply
		// replaces them.
		if(questions != null)
			adapter.setDataSet(questions);

		// The first network load is posted through a Handler on the current thread's looper and
		// runs 250 ms after the view is set up.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				onRefresh();
			}
		}, 250);
		
	}
	
	private QuestionerAdapter.UpDownVoteClick getUpDownVoteClick(){
		return new QuestionerAdapter.UpDownVoteClick() {
			
			@Override
			public void onClick(Question question) {

				mPullToRefreshLayout.setRefreshing(true);
				// An upvoted value of "0" means the user has not voted, so the click upvotes; any
				// other value sends a downvote. The spinner stays on until a vote result or error
				// event turns it off.
				if(question.getUpvoted().equals("0")){
					EventBus.getDefault().post(new QuestionService.UpvoteEvent(globalContents.getAuthenticatedUser(), question));
				}
				else{
					EventBus.getDefault().post(new QuestionService.DownvoteEvent(globalContents.getAuthenticatedUser(), question));
				}
				
			}
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();

		EventBusHelper.register(EventBus.getDefault(), this);
	}

	@Override
	public void onPause() {
		super.onPause();

		EventBusHelper.unregister(EventBus.getDefault(), this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Items already in the menu are removed so only this fragment's menu is shown.
		menu.clear();
		inflater.inflate(R.menu.questionarie_old, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId())
		{
			case android.R.id.home:
				mainActivity.finish();
			break;
			case R.id.action_add:
				askQuestion();
			break;
			case R.id.action_refresh:
				onRefresh();
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		mPullToRefreshLayout.setRefreshing(true);
		flush();
		load();
	}

	/**
	 * More pages are requested only when at least limit items are listed and the end has not been
	 * reached; with 12 items after the first page, scrolling loads nothing more.
	 */
	public void configureScrollListener(){
		questionList.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				if(totalItemsCount >= limit && !reachedEnd){
					mPullToRefreshLayout.setRefreshing(true);
					load();
				}
			}
		});
	}
	
	/**
	 * Resets paging to the first page and empties the adapter before load runs, then installs a
	 * fresh scroll listener.
	 */
	private void flush(){
		limit = 20;
		offset = 0;
		reachedEnd = false;
		counter = 0;
		adapter.setDataSet(new ArrayList<Question>());
		configureScrollListener();
	}
	
	/**
	 * Admins request the "all" filter and everyone else "approved+me"; the request carries the
	 * current limit and offset, and the reply comes back as GotQuestions or GetQuestionsError.
	 */
	private void load(){
		String filter = "all";
		if(!user.isAdmin())
			filter = "approved+me";
		EventBus.getDefault().post(new QuestionService.GetQuestions(user, lecture, filter, limit, offset));
	}
	
	/**
	 * The text field is kept in toAsk so the OK handler can read it; creating AskQuestion sends
	 * the request immediately.
	 */
	private void askQuestion(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(R.string.askQuestion);
		
		LayoutInflater inflater = mainActivity.getLayoutInflater();
		
		View viewai = inflater.inflate(R.layout.dialog_ask_new, null);
		toAsk = (EditText) viewai.findViewById(R.id.editQuestion);
		SoftKeyboardHelper.showKeyboardEditText(toAsk, getActivity());
		builder.setView(viewai);
		
		builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				new AskQuestion(toAsk.getText().toString());
			}
		});
		
		builder.setNegativeButton(R.string.buttonCancel, null);
		
		builder.show();
		
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotQuestions(QuestionService.GotQuestions event){
		// A missing response, a status other than 200 or an empty body all count as a network
		// error.
		if(event.response != null
				&& event.response.code() == 200
				&& event.response.body() != null) {

			List<Question> questions = event.response.body();

			if (!questions.isEmpty()) {
				// Offset 0 means this is the first page after a flush, so any earlier rows are
				// cleared before adding.
				if(offset == 0)
					adapter.setDataSet(new ArrayList<Question>());

				adapter.addToDataSet(questions);
				noQuestions.setVisibility(View.GONE);
				// With limit 20, the first non-empty page makes counter 1 and offset 20, and the
				// next makes offset 40.
				offset = limit * (++counter);
			}
			else{
				// An empty page ends paging; the list keeps what it already shows.
				reachedEnd = true;
			}

		} else {
			SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
			noQuestions.setVisibility(View.VISIBLE);
		}

		mPullToRefreshLayout.setRefreshing(false);

		// The placeholder is finally set from the adapter's row count, overriding the choices made
		// above.
		if(adapter != null && adapter.getCount() <= 0){
			noQuestions.setVisibility(View.VISIBLE);
		}else{
			noQuestions.setVisibility(View.GONE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetQuestionsError(QuestionService.GetQuestionsError event){
		mPullToRefreshLayout.setRefreshing(false);
		SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
		noQuestions.setVisibility(View.VISIBLE);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDownvotedEvent(QuestionService.DownvotedEvent event){
		mPullToRefreshLayout.setRefreshing(false);

		// Only a 200 reply changes local state; the vote count string is parsed, lowered by one
		// ("5" becomes "4") and written back, and the adapter redraws.
		if(event.response.code() == 200){
			event.question.setUpvoted("0");
			int votes = Integer.parseInt(event.question.getVotes());
			--votes;
			event.question.setVotes(String.valueOf(votes));

			adapter.notifyDataSetChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDownvoteEventError(QuestionService.DownvoteEventError event){
		mPullToRefreshLayout.setRefreshing(false);
		ToastHelper.make(R.string.toastCantSynchronize, getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpvotedEvent(QuestionService.UpvotedEvent event){
		mPullToRefreshLayout.setRefreshing(false);

		// Mirrors the downvote case: the question is marked upvoted and its count rises by one, so
		// "4" becomes "5".
		if(event.response.code() == 200){
			event.question.setUpvoted("1");
			int votes = Integer.parseInt(event.question.getVotes());
			++votes;
			event.question.setVotes(String.valueOf(votes));

			adapter.notifyDataSetChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpvoteEventError(QuestionService.UpvoteEventError event){
		mPullToRefreshLayout.setRefreshing(false);
		ToastHelper.make(R.string.toastCantSynchronize, getActivity());
	}

	/**
	 * Sends the new question from its constructor with the user's token, the lecture's activity ID
	 * as a string and the text; the reply arrives in requestResults.
	 */
	class AskQuestion extends Delegate {

		public AskQuestion(String question){

			Question.create(
					GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
					String.valueOf(lecture.getActivityID()),
					question,
					new DefAPI(this));
		}
		
		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
			
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String msg) {
			// Having no internet and receiving a non-200 status both show the same network-error
			// toast.
			if(hasInternet){
				if(response.code() != 200){
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
				}else{
					// On success this refreshes the list from the first page.
					QuestionerFragment.this.onRefresh();
					ToastHelper.make(R.string.toastYourQuestionWasSent, mainActivity);
				}
			}else{
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
			}
		}
		
	}
}
