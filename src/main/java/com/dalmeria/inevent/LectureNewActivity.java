/*
 * Hosts the form for a new lecture: a LectureNewFragment added to R.id.container on first
 * creation, with the FragmentManager restoring it after recreation. Without an authenticated user
 * it opens SignInActivity and finishes instead. The Up button is shown only when
 * GlobalContents.oldAsShit() returns true, yet android.R.id.home is still routed to onBackPressed.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LectureNewFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class LectureNewActivity
extends ToolbarActivity {

	protected static final String TAG = "LectureNew";
	public final static String PREFS_NAME = "com.dalmeria.inevent";

	public Fragment currentFragment = null;

	public Event currentEvent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		
		if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
			Intent intent = new Intent(this, SignInActivity.class);
			startActivity(intent);
			finish();
		}
		else {
			currentEvent = GlobalContents.getGlobalContents(this).getCurrentEvent();
			
			// verify the version of android to show the home button on toolbar
			if (GlobalContents.oldAsShit()) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			
			// A non-null savedInstanceState means recreation, when the fragment is already back in
			// the container; adding it again would stack a second copy.
			if (savedInstanceState == null) {
				currentFragment = new LectureNewFragment();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, currentFragment).commit();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide transition runs after the default back handling.
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
			return true;
			default:
			return false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
