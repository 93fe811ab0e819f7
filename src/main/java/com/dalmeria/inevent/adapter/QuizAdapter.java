/*
 * Lists quizzes with their text. A row shows an answer button if the person has not answered, or
 * the chosen answer plus a see-answers button if they have. Row views are reused through a
 * ViewHolder kept in the view's tag. Both buttons open DialogQuizActivity for the row's quizID and
 * start it from the QuizFragment, so the fragment receives the result.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizFragment;

import java.util.List;

public class QuizAdapter extends BaseAdapter
{
	/**
	 * Static, so all instances share it and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;
	public List<Quiz> data;
	private Activity activity;
	private QuizFragment fragment;

	public QuizAdapter(QuizActivity activity, List<Quiz> data, QuizFragment fragment)
	{
		this.activity = activity;
		this.data = data;
		this.fragment = fragment;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount()
	{
		// A null list is shown as empty instead of failing.
		if (this.data == null)
			return 0;

		return this.data.size();
	}

	public View getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	private int getTotalVotes(Quiz quiz)
	{
		int total = 0;

		for (Quiz.Option option : quiz.getOptionList())
			total += option.count;

		return total;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			// A new row's holder is filled here and stored in the tag further down; recycled rows
			// take their holder from that tag.
			convertView = inflater.inflate(R.layout.adapter_quiz, null);

			holder = new ViewHolder();

			holder.quizText = (TextView) convertView.findViewById(R.id.quizText);
			holder.quizAnswer = (TextView) convertView.findViewById(R.id.quizAnswer);
			holder.buttonAnswer = (Button) convertView.findViewById(R.id.buttonAnswer);
			holder.buttonSeeAnswers = (Button) convertView.findViewById(R.id.buttonSeeAnswers);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		// Each bind sets the quiz, the visibility and the listeners again, because a recycled row
		// may still carry another quiz's state.
		holder.quiz = this.data.get(position);
		holder.quizText.setText(holder.quiz.getText());

		if (holder.quiz.hasAnswered())
		{
			for (Quiz.Option option : holder.quiz.getOptionList())
			{
				// The person's answer is an option id, so the option text is found by matching it
				// against each option's optionID.
				if (option.optionID == holder.quiz.getPersonAnswer())
				{
					holder.quizAnswer.setText(activity.getString(R.string.text_your_answer) + " " + option.text);

					break;
				}
			}

			holder.quizAnswer.setVisibility(View.VISIBLE);
			holder.buttonAnswer.setVisibility(View.GONE);
			holder.buttonSeeAnswers.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.quizAnswer.setVisibility(View.GONE);
			holder.buttonAnswer.setVisibility(View.VISIBLE);
			holder.buttonSeeAnswers.setVisibility(View.GONE);
		}

		convertView.setTag(holder);

		// holder is assigned in two branches and so is not effectively final; the anonymous
		// listeners need this final copy.
		final ViewHolder finalHolder = holder;
		holder.buttonAnswer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, DialogQuizActivity.class);

				intent.putExtra("quizID", finalHolder.quiz.getQuizID());

				// This is started from the fragment so the fragment receives the result for
				// QuizFragment.INTENT_FOR_FLOW.
				fragment.startActivityForResult(intent, QuizFragment.INTENT_FOR_FLOW);

				GlobalContents.slideTransitionBegin(activity);
			}
		});

		// Opens the same dialog as the answer button; the two differ only in which one is visible.
		holder.buttonSeeAnswers.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, DialogQuizActivity.class);

				intent.putExtra("quizID", finalHolder.quiz.getQuizID());

				fragment.startActivityForResult(intent, QuizFragment.INTENT_FOR_FLOW);

				GlobalContents.slideTransitionBegin(activity);
			}
		});

		return convertView;
	}

	public static class ViewHolder
	{
		public Quiz quiz;
		public TextView quizText;
		public TextView quizAnswer;
		public Button buttonAnswer;
		public Button buttonSeeAnswers;
	}
}
