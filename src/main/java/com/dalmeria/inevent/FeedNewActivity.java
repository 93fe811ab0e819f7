/*
 * Opens the post composer only for a signed-in user. Otherwise it starts SignInActivity and
 * finishes itself, so coming back from sign-in does not land on this screen. With a user, it adds
 * a FeedNewFragment and offers title and subtitle setters that write straight to the action bar.
 * It also provides a PermissionsManager that receives every permission result the activity gets,
 * and back and up close with the slide-out transition.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.FeedNewFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;

/**
 * Screen for writing a feed post. Without a signed-in user it opens sign-in and closes. The
 * picture and video flows of FeedNewFragment ask for permissions through this activity's
 * PermissionsManager.
 */
public class FeedNewActivity extends ToolbarActivity implements ActionPermission {

	public Fragment currentFragment = null;

	private final PermissionsManager permissionsManager = new PermissionsManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);

		if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
			startActivity(new Intent(this, SignInActivity.class));
			// Without finish, this screen would stay behind sign-in with its layout set but no
			// fragment added.
			finish();
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			if (savedInstanceState == null) {
				currentFragment = new FeedNewFragment();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, currentFragment).commit();
			}
		}
	}

	/**
	 * Writes the title straight to the support action bar in place of whatever ToolbarActivity
	 * does.
	 */
	@Override
	public void setToolbarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	@Override
	public void setToolbarSubtitle(String subtitle) {
		getSupportActionBar().setSubtitle(subtitle);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public PermissionsManager getPermissionManager() {
		return permissionsManager;
	}
}
