/*
 * Builds a sectioned list of sponsors. mountSponsorsByCategory sorts and groups a flat sponsor
 * list into Category buckets, and each bucket becomes a section with a header and one row per
 * sponsor. The first constructor builds the buckets itself, and the second takes ready-made ones.
 * In both cases the SectionAdapter base reads the shared dataSet through numberOfSections,
 * numberOfRows, getSectionHeaderView and getRowView, and onRowItemClick opens the chosen sponsor
 * by the same section and row indexes. setDataSet swaps the buckets and refreshes the list.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SponsorActivity;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.SectionAdapter;
import com.dalmeria.view.TagView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SponsorsAdapter extends SectionAdapter {

	// =========================================================================
	// Members
	// =========================================================================

	private Activity activity;
	private LayoutInflater layoutInflater;
	public List<Category> dataSet = new ArrayList<Category>();


	private GlobalContents globalContents;


	// =========================================================================
	// Constructor
	// =========================================================================

	public SponsorsAdapter(ArrayList<Sponsor> sponsorList, Activity activity) {
		super();
		// mountSponsorsByCategory sorts the caller's list in place, and the list must be non-null
		// because Collections.sort cannot take null.
		this.dataSet = mountSponsorsByCategory(sponsorList);
		this.activity = activity;
		layoutInflater = activity.getLayoutInflater();
		// getContext returns activity, so this lookup depends on activity being assigned on the
		// line above.
		globalContents = GlobalContents.getGlobalContents(getContext());
		if (dataSet == null) {
			dataSet = new ArrayList<Category>();
		}
	}

	public SponsorsAdapter(List<Category> sponsorList, Activity activity) {
		super();
		this.dataSet = sponsorList;
		this.activity = activity;
		layoutInflater = activity.getLayoutInflater();
		globalContents = GlobalContents.getGlobalContents(getContext());
		// A null list becomes an empty one, so the section count reads 0 instead of failing.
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
		// A null or empty name, or the lowercase "others" fallback bucket, shows the headerOthers
		// string instead of a category name.
		if(name != null && !name.equals("") && !name.equals("others")) {
			sectionTitle.setText(dataSet.get(section).name);
		} else {
			sectionTitle.setText(R.string.headerOthers);
		}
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
			return dataSet.get(section).sponsorList.size();
		}
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// A recycled row keeps its ViewHolder in the view tag, so the views are looked up only
		// when the row is first inflated.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_sponsor, null);

			viewHolder = new ViewHolder();
			viewHolder.sponsorName = (TextView)convertView.findViewById(R.id.sponsorName);
			viewHolder.sponsorWebsite = (TextView)convertView.findViewById(R.id.sponsorWebsite);
			viewHolder.sponsorLogo = (ImageView)convertView.findViewById(R.id.sponsorLogo);
			viewHolder.layoutTags = (RowLayout) convertView.findViewById(R.id.layoutTags);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		viewHolder.section = section;
		viewHolder.row = row;

		viewHolder.sponsor = dataSet.get(section).sponsorList.get(row);

		// An IndexOutOfBoundsException thrown while building tags is caught and dropped, so the
		// name, website and logo below are still bound.
		try {

			List<Tag> taggs = viewHolder.sponsor.getTagList();

			if(taggs != null){

				// At most 10 tags are drawn. With 14 tags, taggsSize is 10 and the last four are
				// left out.
				int taggsSize = taggs.size() < 10 ? taggs.size() : 10;

				if (viewHolder.layoutTags != null) {
					// Clearing first removes the tag views left by the sponsor this recycled row
					// showed before; without it, tags would pile up across binds.
					viewHolder.layoutTags.removeAllViews();

						for (int k = 0; k < taggsSize; k++) {
							View taggView = TagView.createTag(this.activity, taggs.get(k));
							viewHolder.layoutTags.addView(taggView);
						}
				}
			}

		} catch (IndexOutOfBoundsException e) {

		}

		viewHolder.sponsorName.setText(viewHolder.sponsor.getCompanyName());
		viewHolder.sponsorWebsite.setText(viewHolder.sponsor.getWebsite());
		// The website must be non-null here. An empty one hides its line, and a non-empty one
		// restores visibility that a recycled row may have turned off.
		if(viewHolder.sponsor.getWebsite().equals("")){
			viewHolder.sponsorWebsite.setVisibility(View.GONE);
		}else{
			viewHolder.sponsorWebsite.setVisibility(View.VISIBLE);
		}

		globalContents.getImageLoader(viewHolder.sponsor.getLogo(),
				viewHolder.sponsorLogo, viewHolder.sponsor.getCompanyName());

		return convertView;
	}


	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
		// The row's sponsor ID is passed to SponsorActivity as the int extra "sponsorID", and
		// slideTransitionBegin runs after the activity has been started.
		int sponsorID = dataSet.get(section).sponsorList.get(row).getSponsorID();

		Intent intent = new Intent(activity, SponsorActivity.class);
		intent.putExtra("sponsorID", sponsorID);
		activity.startActivity(intent);

		GlobalContents.slideTransitionBegin(activity);

	}


	public Context getContext() {
		return this.activity;
	}


	// =========================================================================
	// Methods
	// =========================================================================

	public static List<Category> mountSponsorsByCategory(List<Sponsor> sponsorList) {

		// Sorts the caller's list in place by category id, then by company name within an id;
		// company names must be non-null. A sponsor with no category counts as id -1 and so comes
		// first. Groups are created in this order, so sections come out by ascending category id.
		Collections.sort(sponsorList, new Comparator<Sponsor>() {
			public int compare(Sponsor lhs, Sponsor rhs) {
				Integer category1 = lhs.getCategory() != null ? lhs.getCategory().getId() : -1;
				Integer category2 = rhs.getCategory() != null ? rhs.getCategory().getId() : -1;

				if(category1.equals(category2)){
					return lhs.getCompanyName().compareTo(rhs.getCompanyName());
				}else{
					return category1.compareTo(category2);
				}
			}
		});

		List<Category> categoryList = new ArrayList<Category>();

		//list for sponsors without category
		Category others = new Category();
		others.name = "others";
		others.sponsorList = new ArrayList<Sponsor>();

		for (Sponsor sponsor : sponsorList) {
			//if sponsor without category
			if(sponsor.getCategory() == null){
				others.sponsorList.add(sponsor);
			}else if(sponsor.getCategory().getName().toUpperCase().equals("OTHERS")) {
				others.sponsorList.add(sponsor);
			}else{

				// Grouping uses the trimmed, case-insensitive name rather than the id. Two
				// categories with ids 2 and 5, both named "Gold", merge into one section at the
				// place of id 2.
				int categoryIndex = hasCategory(categoryList, sponsor.getCategory().getName());
				if(categoryIndex != -1) {
					categoryList.get(categoryIndex).sponsorList.add(sponsor);
				} else {
					Category category = new Category();
					category.name = sponsor.getCategory().getName();

					if(category.sponsorList == null) {
						category.sponsorList = new ArrayList<Sponsor>();
					}
					category.sponsorList.add(sponsor);
					categoryList.add(category);
				}
			}

		}

		//only add others category with sponsor. Avoid empty sponsor list
		if(!others.sponsorList.isEmpty()){
			categoryList.add(others);
		}

		// Within each section, the final order is by ascending position. Collections.sort is
		// stable, so ties keep the company-name order from the first sort. For example, A(2),
		// B(1), C(1) ends as B, C, A.
		for(Category entry : categoryList){
			Collections.sort(entry.sponsorList, new Comparator<Sponsor>() {
				@Override
				public int compare(Sponsor s1, Sponsor s2) {
					return Integer.valueOf(s1.getPosition()).compareTo(Integer.valueOf(s2.getPosition()));
				}
			});
		}

		return categoryList;
	}

	/**
	 * Returns the index of the first category whose name equals name once both are trimmed and
	 * lowercased, or -1 if none does; both names must be non-null.
	 */
	public static int hasCategory(List<Category> categoryList, String name) {
		for (int k = 0; k < categoryList.size(); k++) {
			if(categoryList.get(k).name.trim().toLowerCase().equals( name.trim().toLowerCase() )) return k;
		}
		return -1;
	}

	private static int dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	// =========================================================================
	// Entity Classes
	// =========================================================================

	public static final class ViewHolder {
		/**
		 * Section and row indexes of the item this row shows, overwritten on every bind together
		 * with sponsor.
		 */
		public int section;
		public int row;
		public Sponsor sponsor;
		public TextView sponsorName;
		public TextView sponsorWebsite;
		public ImageView sponsorLogo;
		public RowLayout layoutTags;
	}

	public final static class Category {
		/**
		 * Category name of the first sponsor placed in the group, or "others" for the fallback
		 * bucket.
		 */
		public String name;
		public List<Sponsor> sponsorList;
	}

}
