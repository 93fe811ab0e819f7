/*
 * Hosts the lecture forum: a LectureCommentsFragment placed in R.id.container for a signed-in
 * user. Without an authenticated user it opens SignInActivity and finishes instead. The fragment
 * is added only on first creation, through the framework FragmentManager because it is an
 * android.app.Fragment; after recreation the manager restores it and currentFragment stays null.
 */
package com.dalmeria.inevent;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LectureCommentsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class LectureCommentsActivity
extends ToolbarActivity {

	protected static final String TAG = "Comments";
	public final static String PREFS_NAME = "com.dalmeria.inevent";
	
	public Fragment currentFragment = null;

	public Event currentEvent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		
		GlobalContents globalContent = GlobalContents.getGlobalContents(this);

		if (globalContent.getAuthenticatedUser() == null) {
			Intent intent = new Intent(this, SignInActivity.class);
			startActivity(intent);
			finish();
		}
		else {
			currentEvent = globalContent.getCurrentEvent();
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			if (savedInstanceState == null) {
				currentFragment = new LectureCommentsFragment();
				getFragmentManager().beginTransaction()
				.replace(R.id.container, currentFragment).commit();
			}
		}
		// Runs in both branches, so the title is set even while the screen is finishing for
		// sign-in.
		getSupportActionBar().setTitle(R.string.LectureForum);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
				// Home reuses onBackPressed so it ends with the same slide transition as back.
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
