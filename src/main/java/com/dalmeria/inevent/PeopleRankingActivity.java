/*
 * Shows the people ranking in a PeopleRankingFragment, titled with the event tool's "ranking" tab
 * text. It records a screen view with Tracking on creation, using person id 0 when no user is
 * signed in, and dispatches the tracking data when destroyed. Back and the up arrow finish the
 * activity with a slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PeopleRankingFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class PeopleRankingActivity extends ToolbarActivity {

	public Tracking     tracking;
	public Event        currentEvent;
	public Person       currentPerson;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);

		setContentView(R.layout.activity_with_fragment);
		currentEvent = GlobalContents.getGlobalContents(this).getCurrentEvent();
		currentPerson = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
		// The title comes from the tool's tab text for the key "ranking", with R.string.Ranking
		// passed as the second argument.
		getSupportActionBar().setTitle(GlobalContents.getTool(this).getTabText("ranking", getString(R.string.Ranking)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if(currentPerson != null) {
			// Unlike the notifications screen, this one tracks anonymous views too; both branches
			// need a non-null currentEvent.
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/ranking", currentPerson.getPersonID(), new Date().getTime()));
		}else{

			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/ranking", 0, new Date().getTime()));

		}

		// Added only on first creation, because on recreation the fragment manager restores the
		// fragment itself.
		if (savedInstanceState == null)
		{
			currentFragment = new PeopleRankingFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, currentFragment)
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Sends out the tracking data queued during this screen's life.
		tracking.dispatch();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(PeopleRankingActivity.this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
