/*
 * Shows each quiz option as a row with its text, its percentage of all votes and a matching
 * progress bar. setItems replaces the whole option list and refreshes the view. Rows reuse a
 * ViewHolder stored in the view's tag.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Quiz;

import java.util.ArrayList;
import java.util.List;

public class QuizResultAdapter extends BaseAdapter
{
	/**
	 * Static, so all instances share it and each constructor replaces it.
	 */
	private static LayoutInflater inflater = null;
	public List<Quiz.Option> data;
	private Activity activity;

	public QuizResultAdapter(Activity activity)
	{
		this.activity = activity;

		data = new ArrayList<>();

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount()
	{
		return data.size();
	}

	public Quiz.Option getItem(int position)
	{
		return data.get(position);
	}

	/**
	 * Keeps the given list object rather than a copy, and redraws every row against it.
	 */
	public void setItems(List<Quiz.Option> data)
	{
		this.data = data;

		notifyDataSetChanged();
	}

	public long getItemId(int position)
	{
		return position;
	}

	private int getTotalVotes()
	{
		int total = 0;

		for (Quiz.Option option : data)
			total+= option.count;

		return total;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.adapter_quiz_result, null);

			holder = new ViewHolder();

			holder.textOption = (TextView) convertView.findViewById(R.id.textOption);
			holder.barPercentage = (ProgressBar) convertView.findViewById(R.id.barPercentage);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		int percentage = 0;

		// Integer percentage of the total: counts 3 and 1 give 75% and 25%. With no votes every
		// row shows 0%, and no division happens.
		if (getTotalVotes() > 0)
			percentage = data.get(position).count * 100 / getTotalVotes();

		holder.textOption.setText(data.get(position).text + " (" + percentage + "%)");

		holder.barPercentage.setProgress(percentage);

		convertView.setTag(holder);

		return convertView;
	}

	public static class ViewHolder
	{
		public TextView textOption;
		public ProgressBar barPercentage;
	}
}
