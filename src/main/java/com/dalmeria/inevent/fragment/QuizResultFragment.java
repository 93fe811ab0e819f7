/*
 * Shows the answer options of the quiz that GlobalContents holds as current, fetched fresh from
 * the server. onCreateView checks that quiz and builds the layout, which calls onRefresh at once.
 * Each refresh creates a GetResults delegate: its constructor sends the request, and its
 * requestResults callback replaces the quiz and fills the option list and the question text. The
 * host activity is captured in onCreate as a ToolbarActivity and is used for toasts, finishing and
 * the action bar title.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuizResultAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.net.HttpURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class QuizResultFragment
	extends Fragment
	implements SwipeRefreshLayout.OnRefreshListener
{
	private ToolbarActivity mainActivity = null;
	private GlobalContents globalContents;
	
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	
	private Quiz quiz = null;
	private View rootView = null;
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	
	private QuizResultAdapter resultAdapter = null;
	private ListView resultList = null;
	private TextView textQuiz = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Captured before super.onCreate; the cast requires the host to be a ToolbarActivity, and
		// this reference serves every toast, finish and title call below.
		this.mainActivity = (ToolbarActivity)this.getActivity();

		super.onCreate(savedInstanceState);
		
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.globalContents = GlobalContents.getGlobalContents(this.mainActivity);
		this.quiz = this.globalContents.getCurrentQuiz();
		
		// Without a current quiz there is nothing to fetch, so the activity closes and no view is
		// returned.
		if (this.quiz == null)
		{
			ToastHelper.make(R.string.toastActivityInexistent, this.mainActivity);
			this.mainActivity.finish();
			return null;
		} else
		{
			this.inflater = inflater;
			this.container = container;
			
			this.mainActivity.getSupportActionBar().setTitle(getString(R.string.Answers));
		}
		
		return this.elaborateView();
	}
	
	private View elaborateView()
	{
		this.rootView = this.inflater.inflate(R.layout.fragment_quiz_result,
											  this.container,
											  false);
		
		this.mPullToRefreshLayout =
				(com.dalmeria.inevent.helper.SwipeRefreshLayout)this.rootView.findViewById(R.id.pullToRefreshLayout);
		this.mPullToRefreshLayout.setOnRefreshListener(this);
		this.mPullToRefreshLayout.setScrollView((ScrollView)(this.rootView.findViewById(R.id.scrollView)));

		this.resultList = (ListView)this.rootView.findViewById(R.id.listView);
		this.resultAdapter = new QuizResultAdapter(this.mainActivity);
		this.resultList.setAdapter(this.resultAdapter);
		
		this.textQuiz = (TextView)this.rootView.findViewById(R.id.textQuiz);
		
		// The first load starts while the view is being built, so the spinner shows from the
		// start.
		this.onRefresh();
		
		return this.rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.refresh, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			this.mainActivity.finish();
			break;
		case R.id.action_refresh:
			this.onRefresh();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRefresh()
	{
		this.mPullToRefreshLayout.setRefreshing(true);
		// The instance is not stored: its constructor sends the request, and the response arrives
		// in its requestResults.
		new GetResults();
	}
	
	/**
	 * Delegate for one results request, sent with the signed-in user's token ID and the quiz ID as
	 * a string, through a DefAPI built around this delegate.
	 */
	class GetResults
		extends Delegate
	{
		private DefAPI api = null;
		public GetResults()
		{
			this.api = new DefAPI(this);
			Quiz.get(QuizResultFragment.this.globalContents.getAuthenticatedUser().getTokenID(),
					String.valueOf(QuizResultFragment.this.quiz.getQuizID()),
					this.api);
		}

		/**
		 * With success and HTTP 200, the first element of the "data" array becomes this screen's
		 * quiz, and its options and text are shown. A missing "data" key or an empty array throws
		 * JSONException, which leads only to a toast. A 401 also broadcasts UnauthorizedEvent, and
		 * every other outcome shows a toast. The spinner is stopped in all cases.
		 */
		@Override
		public void requestResults(boolean success, Response<String> response, JSONObject json, String originalResponse)
		{
			if (success)
			{
				switch (response.code())
				{
					case HttpURLConnection.HTTP_OK :
						try
						{
							json = json.getJSONArray("data").getJSONObject(0);
							QuizResultFragment.this.quiz = new Quiz(json);
							QuizResultFragment.this.quiz.getOptionList();
							if (QuizResultFragment.this.resultAdapter != null)
							{
								QuizResultFragment.this.resultAdapter.setItems(QuizResultFragment.this.quiz.getOptionList());
							}

							if (QuizResultFragment.this.textQuiz != null)
							{
								QuizResultFragment.this.textQuiz.setText(QuizResultFragment.this.quiz.getText());
							}
						} catch (JSONException e)
						{
							ToastHelper.make(R.string.toastCantSynchronize, QuizResultFragment.this.mainActivity);
							e.printStackTrace();
						}
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED :
						ToastHelper.make(R.string.toastPleaseSignInAgain, QuizResultFragment.this.mainActivity);
						EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
						break;
					default :
						ToastHelper.make(R.string.toastCantSynchronize, QuizResultFragment.this.mainActivity);
				}
			} else
			{
				ToastHelper.make(R.string.toastCantSynchronize, QuizResultFragment.this.mainActivity);
			}
			
			QuizResultFragment.this.mPullToRefreshLayout.setRefreshing(false);
		}

		/**
		 * This screen loads no images, so the bitmap callback does nothing.
		 */
		@Override
		public void bitmapDelegate(Bitmap bp, int position, int id)
		{
			/* NO OP */
		}

		@Override
		public DefAPI getAPI()
		{
			return this.api;
		}

		/**
		 * The host activity serves as the context for the request.
		 */
		@Override
		public Context getContext()
		{
			return QuizResultFragment.this.mainActivity;
		}
	}
}
