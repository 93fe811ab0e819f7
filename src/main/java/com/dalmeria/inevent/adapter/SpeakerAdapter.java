/*
 * Builds a sectioned list of speakers. mountSpeakersByCategory groups a flat speaker list into
 * Category buckets, and the adapter turns each bucket into a section with a header and one row per
 * speaker. The SectionAdapter base calls numberOfSections, numberOfRows, getSectionHeaderView and
 * getRowView, which all read the shared dataSet. onRowItemClick uses the same section and row
 * indexes to open the chosen speaker. setDataSet swaps the buckets and refreshes the list, and
 * dataSet is never left null.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.view.SectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpeakerAdapter extends SectionAdapter {

	// =========================================================================
	// Members
	// =========================================================================

	private Activity activity;
	private LayoutInflater layoutInflater;
	/**
	 * One entry per section, in display order; each Category's speakerList holds that section's
	 * rows, indexed by the section and row numbers the base class passes in.
	 */
	public List<Category> dataSet = new ArrayList<Category>();

	private GlobalContents globalContents;


	// =========================================================================
	// Constructor
	// =========================================================================

	public SpeakerAdapter(List<Category> speakerList, Activity activity) {
		super();
		this.dataSet = speakerList;
		this.activity = activity;
		layoutInflater = activity.getLayoutInflater();
		// getContext returns activity, so this lookup depends on activity being assigned on the
		// line above.
		globalContents = GlobalContents.getGlobalContents(getContext());
		// A null list becomes an empty one, so numberOfSections returns 0 instead of failing.
		if (dataSet == null) {
			dataSet = new ArrayList<Category>();
		}
	}


	// =========================================================================
	// Getters & Setters
	// =========================================================================

	public void setDataSet(List<Category> sponsorList) {
		this.dataSet = sponsorList;
		if (dataSet == null) {
			dataSet = new ArrayList<Category>();
		}
		notifyDataSetChanged();
	}


	// =========================================================================
	// Implements
	// =========================================================================

	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}

	@Override
	public Object getRowItem(int section, int row) {
		return null;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		// A new header is inflated on each call; convertView is not reused.
		View sectionHeaderView = activity.getLayoutInflater().inflate(R.layout.section_networking_search, parent, false);

		TextView sectionTitle = (TextView)sectionHeaderView.findViewById(R.id.sectionTitle);

		String name = dataSet.get(section).name;
		// A null or empty name, or the exact lowercase "others" bucket built by
		// mountSpeakersByCategory, shows the headerOthers string; any other name is shown as it
		// is.
		if(name != null && !name.equals("") && !name.equals("others")) {
			sectionTitle.setText(dataSet.get(section).name);
		} else {
			sectionTitle.setText(R.string.headerOthers);
		}
		Log.e("TESTE", "return view to section");
		return sectionHeaderView;
	}

	@Override
	public int numberOfSections() {
		return dataSet.size();
	}

	@Override
	public int numberOfRows(int section) {
		// A section of -1 has no rows; any other index must be within dataSet.
		if(section == -1){
			return 0;
		}else{
			return dataSet.get(section).speakerList.size();
		}
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_speaker, null);

			viewHolder = new ViewHolder();
			viewHolder.speakerName = (TextView)convertView.findViewById(R.id.speakerName);
			viewHolder.speakerHeadline = (TextView)convertView.findViewById(R.id.speakerHeadline);
			viewHolder.speakerPicture = (ImageView)convertView.findViewById(R.id.speakerPicture);
			viewHolder.speakerTag1 = (TextView)convertView.findViewById(R.id.speakerTag1);
			viewHolder.speakerTag2 = (TextView)convertView.findViewById(R.id.speakerTag2);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		viewHolder.speaker = dataSet.get(section).speakerList.get(row);

		viewHolder.speakerName.setText(viewHolder.speaker.getName());


		viewHolder.speakerHeadline.setText(viewHolder.speaker.getHeadline());
        // The headline must be non-null here. An empty headline hides its line, and a non-empty
        // one sets it back to visible because a recycled row may have hidden it for an earlier
        // speaker.
        if(viewHolder.speaker.getHeadline().equals("")){
            viewHolder.speakerHeadline.setVisibility(View.GONE);
        }else{
            viewHolder.speakerHeadline.setVisibility(View.VISIBLE);
        }
		List<Tag> taggs = viewHolder.speaker.getTags();
		// Only the first two tags get a badge, and a badge with no tag is hidden; with three tags,
		// the third is not drawn.
		if(taggs.size() > 0) {
			viewHolder.speakerTag1.setText(taggs.get(0).getName());
			viewHolder.speakerTag1.setVisibility(View.VISIBLE);
			// mutate() gives this badge its own copy of the background, so recoloring it leaves
			// other badges that share the drawable unchanged. The tag color must be a string that
			// Color.parseColor accepts, such as "#FF8800", or the call throws.
			GradientDrawable drawable1 = (GradientDrawable)viewHolder.speakerTag1.getBackground().mutate();
			drawable1.setColor(Color.parseColor(taggs.get(0).getColor()));
			drawable1.setStroke(1, Color.parseColor(taggs.get(0).getColor()));
		} else {
			viewHolder.speakerTag1.setVisibility(View.GONE);
		}
		if(taggs.size() > 1) {
			viewHolder.speakerTag2.setText(taggs.get(1).getName());
			viewHolder.speakerTag2.setVisibility(View.VISIBLE);
			GradientDrawable drawable2 = (GradientDrawable)viewHolder.speakerTag2.getBackground().mutate();
			drawable2.setColor(Color.parseColor(taggs.get(1).getColor()));
			drawable2.setStroke(1, Color.parseColor(taggs.get(1).getColor()));
		} else {
			viewHolder.speakerTag2.setVisibility(View.GONE);
		}

		globalContents.getImageLoader(viewHolder.speaker.getImage(),
				viewHolder.speakerPicture, viewHolder.speaker.getName());

		return convertView;
	}


	public Context getContext() {
		return this.activity;
	}

	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
		// The row's speaker ID is passed to SpeakerActivity as the int extra "speakerID", and
		// slideTransitionBegin runs only after the activity has been started.
		int speakerID = dataSet.get(section).speakerList.get(row).getSpeakerID();

		Intent intent = new Intent(activity, SpeakerActivity.class);
		intent.putExtra("speakerID", speakerID);
		activity.startActivity(intent);

		GlobalContents.slideTransitionBegin(activity);
	}


	// =========================================================================
	// Methods
	// =========================================================================

	public static List<Category> mountSpeakersByCategory(List<Speaker> speakerList) {

		// A null input yields no sections. Otherwise the input list goes through
		// Speaker.sortSpeakers before grouping, and because each speaker is appended in iteration
		// order, every section keeps that list's order.
		if(speakerList == null) return new ArrayList<SpeakerAdapter.Category>();
		Speaker.sortSpeakers(speakerList);

		// Categories are added in order of first appearance, and the "others" bucket goes last.
		List<Category> categoryList = new ArrayList<SpeakerAdapter.Category>();

		// others
		Category others = new Category();
		others.name = "others";
		others.speakerList = new ArrayList<Speaker>();

		for (Speaker speaker : speakerList) {
			// A speaker whose category is null or empty goes to "others", as does one whose
			// category is "others" in any letter case.
			if(speaker.getCategory() != null && !speaker.getCategory().equals("")) {

				// if its others
				if(speaker.getCategory().toUpperCase().equals("OTHERS")) {
					others.speakerList.add(speaker);
					continue;
				}

				// Matching ignores case and surrounding spaces, so "Design" followed by " design "
				// gives one section, named by the first spelling, "Design".
				int categoryIndex = hasCategory(categoryList, speaker.getCategory());
				if(categoryIndex != -1) {
					categoryList.get(categoryIndex).speakerList.add(speaker);
				} else {
					Category category = new Category();
					category.name = speaker.getCategory();

					if(category.speakerList == null) {
						category.speakerList = new ArrayList<Speaker>();
					}
					category.speakerList.add(speaker);
					categoryList.add(category);
				}

			} else {
				others.speakerList.add(speaker);
			}
		}

		// others is added only when it has speakers, so an empty fallback section never appears.
		if(!others.speakerList.isEmpty()){
			categoryList.add(others);
		}

		return categoryList;
	}

	/**
	 * Returns the index of the first category whose name equals name once both are trimmed and
	 * lowercased, or -1 if none does. For example, "AI " matches a stored "ai".
	 */
	public static int hasCategory(List<Category> categoryList, String name) {
		for (int k = 0; k < categoryList.size(); k++) {
			if(categoryList.get(k).name.trim().toLowerCase().equals( name.trim().toLowerCase() )) return k;
		}
		return -1;
	}

	// =========================================================================
	// Entity Classes
	// =========================================================================

	public static final class ViewHolder {
		public Speaker speaker;
		public TextView speakerName;
		public TextView speakerHeadline;
		public ImageView speakerPicture;
		public TextView speakerTag1;
		public TextView speakerTag2;

	}

	public final static class Category {
		/**
		 * Raw category text of the first speaker placed in the group, or "others" for the fallback
		 * bucket.
		 */
		public String name;
		public List<Speaker> speakerList;
	}

}
