/*
 * Lets the user pick one lecture of the current event from the local database and returns its
 * activity ID to the caller as the result code. Without an "excludeIds" list it offers lectures
 * whose approved column is not "1"; with the list it offers every lecture of the event except
 * those IDs. Rows are sorted by dateBegin and shown through a ScheduleAdapter in a RecyclerView.
 * An empty match ends the screen with result 0, and back or Up ends it with -1, both without a
 * pick.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.view.DividerItemDecoration;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LectureSelectorActivity
extends ToolbarActivity {

	private GlobalContents globalContents;
	/**
	 * Holds this activity so the right-button callback can test whether it implements
	 * ScheduleFragment.OnScheduleItemSelected.
	 */
	private ToolbarActivity mainActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lecture_selector);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.ActivitySelector);
		
		mainActivity = this;
		
		// Stays null when there are no extras or no excludeIds list, which selects the approval
		// filter below.
		ArrayList<Integer> excludedLectureIds = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getIntegerArrayList("excludeIds") != null) {
				excludedLectureIds = extras.getIntegerArrayList("excludeIds");
			}
		}
		
		toSendMessage = true;

		globalContents = GlobalContents.getGlobalContents(this);
		RecyclerView rvEvent = (RecyclerView) findViewById(R.id.recyclerView);

		List<SortableModel> list = new ArrayList<>();

		try {
			QueryBuilder<Lecture, Integer> queryBuilder =
				ContentHelper.getDbHelper(this).getLectureDao().queryBuilder();

			Where<Lecture, Integer> queryWhere = queryBuilder.where();
			
			// Both branches restrict to the current event, compared as the string form of its ID;
			// and() joins that test to the next one, so the rule reads eventID = id AND the second
			// condition.
			if (excludedLectureIds == null) {
				queryWhere.eq("eventID",
					String.valueOf(globalContents.getCurrentEvent().getEventID())).and();
					
				queryWhere.ne("approved", "1");
			}
			else {
				queryWhere.eq("eventID",
					String.valueOf(globalContents.getCurrentEvent().getEventID())).and();
					
				// The excluded IDs take the place of the approval test, so approved lectures can
				// be offered here; for excludeIds [3, 7], lectures 3 and 7 are left out.
				queryWhere.notIn("activityID", excludedLectureIds);
			}
				
			queryBuilder.setWhere(queryWhere);

			// true sorts ascending, so the earliest lecture is listed first.
			queryBuilder.orderBy("dateBegin", true);

			list.addAll(queryBuilder.query());

		} catch (SQLException e) {
			e.printStackTrace();
			// A failed query reports -1, as back does, so it is not read as an empty list.
			setResult(-1);
			finish();
			return;
		}

		// With no match the screen closes with result 0 before any list is built.
		if (list.size() == 0) {
			setResult(0);
			finish();
			return;
		}
		
		ScheduleAdapter adapter = new ScheduleAdapter(this, false);

		adapter.setDataList(list);

		LinearLayoutManager linearLayoutManager =
			new LinearLayoutManager(rvEvent.getContext());

		rvEvent.addItemDecoration
			(new DividerItemDecoration(this, 1, R.drawable.divider));

		rvEvent.setItemAnimator(new DefaultItemAnimator());

		rvEvent.setLayoutManager(linearLayoutManager);

		rvEvent.setAdapter(adapter);

		adapter.setOnClickListener(new ScheduleAdapter.OnClickListener() {

			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
				
				// Items come from the Lecture query above, so the held object can be cast to
				// Lecture.
				Lecture lecture = (Lecture) ((ScheduleAdapter.ViewHolder) viewHolder).object;
				
				// The picked lecture's activity ID is itself the result code, with no result
				// Intent; the animation pair is applied after finish.
				setResult(lecture.getActivityID());
				finish();
				
				overridePendingTransition (
					R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
			}

			@Override
			public void onLeftButtonClick(View view, RecyclerView.ViewHolder viewHolder, int position) {

			}

			@Override
			public void onRightButtonClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
				
				SortableModel sortableModel = ((ScheduleAdapter.ViewHolder) viewHolder).object;
				
				// The selected model is passed on only when this activity implements
				// ScheduleFragment.OnScheduleItemSelected; otherwise the click does nothing.
				if (mainActivity instanceof ScheduleFragment.OnScheduleItemSelected) {
					((ScheduleFragment.OnScheduleItemSelected) mainActivity).onItemSelected(sortableModel);
				}
			}

		});
		
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
			onBackPressed();
			return true;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// super is not called: back always reports -1 and leaves with the same animations as a
		// pick.
		setResult(-1);
		finish();
		
		overridePendingTransition (R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
	}

}
