/*
 * Lists message notifications as rows showing the sender name, the message and a relative age in
 * minutes, hours or days. getView fills recycled rows through a ViewHolder tag. A row opens the
 * chat screen for its sender when the entry's receiverID is anything but "0". Entries are replaced
 * with setDataSet or appended with addToDataSet.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NewsAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater layoutInflater;
	private DatabaseHelper dh = null;
	private Dao<Lecture, Integer> lectureDao = null;
	
	/**
	 * timestamp is in seconds, since getView multiplies it by 1000. getView calls equals on
	 * receiverID and getItemId calls hashCode on categoryType, so neither may be null.
	 */
	public static class Data {
		public String senderName, message, text, senderID, categoryType, image, receiverID, adID, activityID, questionID, sn;
		public long timestamp;
	}
	
	protected List<Data> dataSet = new ArrayList<Data>();
	
	public static class ViewHolder {
		public NewTextView flowTitle, flowMessage, flowTime, flowLectureTime, flowType;
		public ImageView imageForAd;
		public Lecture lecture;
		/**
		 * extra holds the row's senderID, which the click listener reads back from the view's tag.
		 */
		public String extra;
	}
	
	public NewsAdapter(Activity activity) {
		this.activity = activity;
		
		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutInflater = li;
		
		// If getting the DAO throws, the error is printed and lectureDao stays null.
		this.dh = ContentHelper.getDbHelper(activity);
		try {
			this.lectureDao = this.dh.getLectureDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View getView(int position, View currentView, ViewGroup parent) {
		ViewHolder holder;
		
		if(currentView == null) {
			currentView = this.layoutInflater.inflate(R.layout.adapter_flow, null);
			
			holder = new ViewHolder();
			holder.flowTitle = (NewTextView) currentView.findViewById(R.id.flowTitle);
			holder.flowMessage = (NewTextView) currentView.findViewById(R.id.flowMessage);
			holder.flowTime = (NewTextView) currentView.findViewById(R.id.flowTime);
			holder.flowLectureTime = (NewTextView) currentView.findViewById(R.id.flowLectureTime);
			holder.imageForAd = (ImageView) currentView.findViewById(R.id.imageForAd);
			holder.flowType = (NewTextView) currentView.findViewById(R.id.flowType);
			
			currentView.setTag(holder);
		} else {
			holder = (ViewHolder) currentView.getTag();
		}
		
		final Data data = this.dataSet.get(position);
		
		// A recycled row may still carry a listener from an earlier entry, so it is cleared before
		// deciding whether this entry gets one.
		currentView.setOnClickListener(null);
		
		holder.flowMessage.setVisibility(View.VISIBLE);
		holder.flowTitle.setText(data.senderName);
		holder.flowMessage.setText(data.message);
		holder.flowLectureTime.setVisibility(View.GONE);
		holder.flowType.setText(R.string.md_message);
		holder.extra = data.senderID;
		
		if(!data.receiverID.equals("0")) {
			// The listener reads the sender from the view's tag rather than capturing data, so it
			// sees whatever entry the view currently shows.
			currentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder tag = (ViewHolder) view.getTag();
					
					Intent myIntent = new Intent(activity, ChatActivity.class);
                    myIntent.putExtra("personID", tag.extra);
					activity.startActivity(myIntent);
	                GlobalContents.slideTransitionBegin(activity);
				}
			});
		}
		
		try {
			Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			Calendar notificationDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			notificationDate.setTime(new Timestamp(data.timestamp * 1000));
			
			// Whole units come from truncating division, then each is reduced to its remainder.
			// For example, 2 h 59 min 40 s gives 179 min, 2 h and 0 d, then 59 min, which the next
			// step rounds to 3 h 0 min. A future timestamp gives negative counts, which leave the
			// text empty.
			long elapsed = now.getTimeInMillis() - notificationDate.getTimeInMillis();
			long timeMinutes = ((elapsed / 1000) / 60);
			long timeHours = ((elapsed / 1000) / 60 / 60);
			long timeDays = ((elapsed / 1000) / 60 / 60 / 24);
			
			timeMinutes -= timeHours * 60;
			timeHours -= timeDays * 24;
			
			if(timeMinutes + 1 == 60) {
				timeHours++;
				timeMinutes = 0;
			}
			// Hours round up too, so 22 h 50 min becomes 1 day. The minute rule can carry into
			// this one: 23 h 59 min becomes 24 h and then 1 day.
			if(timeHours + 1 >= 24) {
				timeDays++;
				timeHours = 0;
			}
			
			if(timeDays > 0) {
				String format = timeDays == 1 ? this.activity.getString(R.string.formatted_day) : this.activity.getString(R.string.formatted_days);
				holder.flowTime.setText(String.format(format, timeDays));
			}
			else if(timeHours > 0) {
				String format = timeHours == 1 ? this.activity.getString(R.string.formatted_hour) : this.activity.getString(R.string.formatted_hours);
				holder.flowTime.setText(String.format(format, timeHours));
			} else if(timeMinutes >= 0) {
				String format = timeMinutes == 1 ? this.activity.getString(R.string.formatted_minute) : this.activity.getString(R.string.formatted_minutes);
				holder.flowTime.setText(String.format(format, timeMinutes));
			} else {
				holder.flowTime.setText("");
			}
		} catch (Exception e) {
			holder.flowTime.setText("");
		}
		
		return currentView;
	}
	
	public void setDataSet(List<Data> dataSet) {
		// The given list is kept, not copied, and notifyDataSetInvalidated makes the view rebuild
		// from it.
		this.dataSet = dataSet;
		notifyDataSetInvalidated();
	}
	
	public void addToDataSet(Data d) {
		// Appends without notifying, so the caller must call notifyDataSetChanged before the new
		// row shows.
		this.dataSet.add(d);
	}
	
	@Override
	public int getCount() {
		return this.dataSet.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.dataSet.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids come from the hash of categoryType, so entries of the same type share an id.
		return this.dataSet.get(position).categoryType.hashCode();
	}
	
}
