/*
 * Builds a quiz for the current lecture from question text plus a list of answer options and saves
 * it in two stages. CreateQuiz checks the input and sends the quiz; on a 200 reply it reads the
 * created quiz and sends one AddAnswer request per option. Each answer reply increments a counter
 * shared in the enclosing CreateQuiz, and when the counter reaches the option count the progress
 * dialog closes and the activity finishes with FOR_REFRESH_OK. The lecture ID is kept in saved
 * state so that, after recreation, the lecture is reloaded through ORMLite and made the current
 * lecture again.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.QuizAddActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.OptionAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class QuizAddFragment extends Fragment {
	private QuizAddActivity mainActivity = null;
	private Lecture lecture = null;
	private GlobalContents globalContents;
	private View rootView = null;
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	private OptionAdapter optionAdapter;
	private ListView optionListView;
	private List<String> optionList;
	private EditText editQuizText;
	
	private DatabaseHelper dh = null;
	private Dao<Lecture, Integer> lectureDao = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast assumes the host is a QuizAddActivity; it is taken before the view is built
		// because onCreateView uses it.
		this.mainActivity = (QuizAddActivity) getActivity();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Requires lecture to be set; the saved ID lets onCreateView reload the same lecture after
		// recreation.
		outState.putInt("lectureID", lecture.getActivityID());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		
		// Restored state takes priority over the current lecture held in GlobalContents; a
		// database error closes the activity.
		if(savedInstanceState != null){
			int lectureID = savedInstanceState.getInt("lectureID");
			dh = ContentHelper.getDbHelper(mainActivity);
			try {
				lectureDao = dh.getLectureDao();
				// queryForId gives null when no row matches, which the null check below turns into
				// a toast and a finish.
				lecture = lectureDao.queryForId(lectureID);
				globalContents.setCurrentLecture(lecture);
			} catch (SQLException e) {
				e.printStackTrace();
				mainActivity.finish();
			}
		}else{
			lecture = globalContents.getCurrentLecture();
		}
		
		if(lecture == null){
			ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
			mainActivity.finish();
			// Returning null leaves the fragment without a view while the activity closes.
			return null;
		}else{
			// Kept so elaborateView can inflate the layout with the same inflater and parent.
			this.inflater = inflater;
			this.container = container;
		}
		
		mainActivity.getSupportActionBar().setTitle(R.string.AddQuiz);
		
		return elaborateView();
	}
	
	private View elaborateView(){
		rootView = inflater.inflate(R.layout.fragment_quiz_add, container, false);
		optionList = new ArrayList<String>();
		
		Button newAnswerBtn = (Button) rootView.findViewById(R.id.buttonAddAnswer);
		newAnswerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newOption();
			}
		});
		
		editQuizText = (EditText) rootView.findViewById(R.id.editQuestion);
		
		optionListView = (ListView) rootView.findViewById(R.id.listView);
		optionAdapter = new OptionAdapter(mainActivity);
		optionListView.setAdapter(optionAdapter);
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home and cancel both close without saving; save starts CreateQuiz, whose constructor
		// does all the work.
		switch(item.getItemId()){
		
		case android.R.id.home:
			mainActivity.finish();
		break;
			case R.id.action_cancel:
				mainActivity.finish();
				
			break;
			case R.id.action_save:
				new CreateQuiz();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The entered text is appended to the adapter as typed when OK is pressed; cancel adds
	 * nothing.
	 */
	private void newOption(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(R.string.dialog_new_answer);
		LayoutInflater inflater = mainActivity.getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_option, null);
		
		final EditText option = (EditText) view.findViewById(R.id.editOption);

		builder.setView(view);
		
		builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				optionAdapter.addItem(option.getText().toString());
			}
		});
		
		builder.setNegativeButton(R.string.buttonCancel, null);
		
		builder.show();
	}
	
	class CreateQuiz extends Delegate{
		
		/**
		 * Created only when the quiz request is sent; every outcome of that request, and the last
		 * answer reply, dismisses it.
		 */
		private ProgressDialog dialog;
		/**
		 * Counts answer replies for this quiz; it is compared with the option count to know when
		 * all have returned.
		 */
		private int answersAdded = 0;

		public CreateQuiz(){
			// Nothing is sent unless there is at least one option and the question is longer than
			// 3 characters; "Why" fails and "Why?" passes.
			if(optionAdapter.getCount() == 0){
				ToastHelper.make(R.string.toastAtLeastOneAnswer, mainActivity);
			}
			else if(editQuizText.getText().toString().length() <= 3){
				editQuizText.setError(getString(R.string.errTextTooShort));
			}
			else{
				dialog = new ProgressDialog(mainActivity);
				dialog.setMessage(getString(R.string.progress_please_wait));
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				
				Quiz.create(globalContents.getAuthenticatedUser().getTokenID(), 
				String.valueOf(lecture.getActivityID()),
				editQuizText.getText().toString(), new DefAPI(this));

			}
		}
	
		@Override
		public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String msg) {
			if(hasInternet){
				int responseCode = response.code();
				// 200 continues with the answers, 401 also posts an UnauthorizedEvent, and any
				// other status shows a network error.
				switch(responseCode){
				case 200:
					try {
						JSONArray data = result.getJSONArray("data");
						// The created quiz is read from the first element of the reply's data
						// array.
						Quiz quiz = new Quiz(data.getJSONObject(0));
						
						// One request is started per option, in list order, without waiting for
						// earlier replies.
						for(int i = 0; i < optionAdapter.getCount(); i++){
							new AddAnswer(quiz, optionAdapter.getItemList().get(i));
						}
						
					} catch (JSONException e) {
						// If the reply cannot be parsed, no answers are sent and the dialog is
						// closed.
						e.printStackTrace();
						dialog.dismiss();
						ToastHelper.make(R.string.toastNetworkError, mainActivity);
					}
				break;
				case 401:
					dialog.dismiss();
					ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
					EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
				break;
				
				default:
					dialog.dismiss();
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
				}
			}else{
				dialog.dismiss();
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
			}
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
		
		/**
		 * Sends one answer for the given quiz from its constructor; its replies drive the shared
		 * counter.
		 */
		class AddAnswer extends Delegate{
			public AddAnswer(Quiz q, String answer){

				q.addAnswer(globalContents.getAuthenticatedUser().getTokenID(), answer, new DefAPI(this));
			}

			@Override
			public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String msg) {
				// Every reply counts, whatever its status. With 3 options, the activity finishes
				// with FOR_REFRESH_OK after the third reply arrives.
				answersAdded++;
				if(answersAdded == optionAdapter.getCount()){
					dialog.dismiss();
					mainActivity.setResult(Constants.FOR_REFRESH_OK);
					mainActivity.finish();
				}
			}

			@Override
			public Context getContext() {
				return QuizAddFragment.this.mainActivity;
			}

			@Override
			public void bitmapDelegate(Bitmap bm, int position, int id) {
				
			}

			@Override
			public DefAPI getAPI() {
				return null;
			}
			
		}
	}
}
