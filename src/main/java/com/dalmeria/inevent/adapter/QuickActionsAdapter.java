/*
 * Shows a list of quick actions as rows of the adapter_more layout, where each action has a type,
 * a title and a picture. The caller supplies the entries through setDataList and reads back a
 * row's Type with getType.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

import java.util.ArrayList;
import java.util.List;

public class QuickActionsAdapter extends BaseAdapter
{
	private List<Data> dataList = new ArrayList<>();
	private Activity activity;
	private GlobalContents globalContents;

	public QuickActionsAdapter(Activity activity)
	{
		this.activity = activity;

		globalContents = GlobalContents.getGlobalContents(activity);
	}

	public void setDataList(List<Data> dataList)
	{
		this.dataList = dataList;

		// Changed rather than invalidated: an invalidated adapter is read as holding no data.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return dataList.size();
	}

	@Override
	public Data getItem(int pos)
	{
		return dataList.get(pos);
	}

	public Type getType(int pos)
	{
		return dataList.get(pos).type;
	}

	@Override
	public long getItemId(int pos)
	{
		// The position doubles as the id, so an id only stays tied to the same action while the
		// list is unchanged.
		return pos;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Reuses the recycled row when the list supplies one and inflates a new row only
		// otherwise.
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.adapter_more, null);

		TextView moreTitle = (TextView) view.findViewById(R.id.moreTitle);
		TextView morePicture = (TextView) view.findViewById(R.id.morePicture);

		Data data = dataList.get(position);

		// title and picture go to setText(int), so both must be string resource ids.
		moreTitle.setText(data.title);
		morePicture.setText(data.picture);

		return view;
	}

	public enum Type
	{
		QUESTION, COMMENT, QUIZ, FEEDBACK, MATERIAL
	}

	public static class Data
	{
		public Type type;
		public int title;
		public int picture;

		public Data(Type type, int title, int picture)
		{
			this.type = type;
			this.title = title;
			this.picture = picture;
		}
	}
}
