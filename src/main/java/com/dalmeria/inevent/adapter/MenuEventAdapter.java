/*
 * Fills a menu list: each Data entry becomes a row with a title, an optional subtitle, icon text
 * and an optional numeric badge, and one row at a time is drawn as selected. Callers pass the
 * entries with setDataList and move the highlight with setSelectedPosition. Both call
 * notifyDataSetChanged, after which getView rebinds each visible row from dataList. Rows are
 * inflated once and then reused, with their views cached in a ViewHolder kept as the row's tag.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.view.NewTextView;

import java.util.ArrayList;
import java.util.List;

public class MenuEventAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Index of the row drawn as selected. It starts at 0, so the first row is highlighted until
	 * setSelectedPosition is called, and a value outside 0..count-1 leaves every row
	 * unhighlighted.
	 */
	private int mCurrentSelectedPosition = 0;
	protected List<Data> dataList = new ArrayList<>();

	public MenuEventAdapter(Activity activity) {
		super();
		this.activity = activity;
	}

	public void setDataList(List<Data> dataList) {
		// The list is kept by reference, not copied, so changes the caller makes to it later are
		// read on the next redraw.
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just row positions, so an id does not stay with an entry when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A null convertView means there is no row to reuse; otherwise the holder cached in the
		// row's tag is reused and the findViewById lookups are skipped.
		if (convertView == null) {

			convertView = activity.getLayoutInflater().inflate(R.layout.adapter_menu_event, null);

			holder = new ViewHolder();

			holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
			holder.textSubTitle = (TextView) convertView.findViewById(R.id.textSubTitle);
			holder.imageIcon = (NewTextView) convertView.findViewById(R.id.imageIcon);
			holder.textBadge = (NewTextView) convertView.findViewById(R.id.textBadge);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		Data data = dataList.get(position);

		// Both branches set the background and all three colors, because a reused row may still
		// carry the other state.
		if(mCurrentSelectedPosition == position) {
			convertView.setBackgroundResource(R.drawable.button_transparent_selected);
			holder.textTitle.setTextColor(getColor(R.color.textHeader));
			holder.textSubTitle.setTextColor(getColor(R.color.textHeader));
			holder.imageIcon.setTextColor(getColor(R.color.textHeader));
		} else {
			convertView.setBackgroundResource(R.drawable.button_transparent_extra_light);
			holder.textTitle.setTextColor(getColor(R.color.textRegular));
			holder.textSubTitle.setTextColor(getColor(R.color.textRegular));
			holder.imageIcon.setTextColor(getColor(R.color.textRegular));
		}

		holder.textTitle.setText(data.title);
		// subtitle must be non-null. An empty string hides the subtitle with GONE, so it takes no
		// space.
		if(!data.subtitle.equals("")) {
			holder.textSubTitle.setText(data.subtitle);
			holder.textSubTitle.setVisibility(View.VISIBLE);
		}
		else
			holder.textSubTitle.setVisibility(View.GONE);

		holder.imageIcon.setText(data.icon);

		// A new identification object is attached on every bind, so it always carries the tag of
		// the entry the row now shows.
		holder.identification = new MenuIdentification();
		holder.identification.id = data.tag;

		// A badge of 0 hides the badge view; any other value, such as 3, is shown as the text "3".
		if(data.badge == 0)
			holder.textBadge.setVisibility(View.GONE);
		else {
			holder.textBadge.setVisibility(View.VISIBLE);
			holder.textBadge.setText(String.valueOf(data.badge));
		}

		return convertView;
	}

	public void setSelectedPosition(int pos){
		mCurrentSelectedPosition = pos;
		notifyDataSetChanged();
	}

	private int getColor(int res) {
		return activity.getResources().getColor(res);
	}

	public static class Data {

		public String title;
		public String subtitle;
		public String icon;
		public int tag;
		public int badge;

	}

	public class ViewHolder {

		public TextView textTitle;
		public TextView textSubTitle;
		public NewTextView imageIcon;
		public NewTextView textBadge;

		public MenuIdentification identification;


	}

	public static class MenuIdentification {
		public int id;
	}
}
