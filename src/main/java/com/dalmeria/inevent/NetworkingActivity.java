/*
 * Hosts a NetworkingFragment inside a toolbar screen. onCreate reads the current event and
 * authenticated user from GlobalContents and logs a "screen/networking" tracking entry when a user
 * is signed in. It adds the fragment only on first creation. onDestroy calls the tracker's
 * dispatch, and permission results are forwarded to the manager that getPermissionManager returns.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.ActionPermission;

import java.util.Date;

import mbanje.kurt.fabbutton.FabButton;

/**
 * An Activity class that handles the networking content definitions and its management and it's a wrapper to a NetworkingFragment
 *
 * @see NetworkingFragment
 **/
public class NetworkingActivity extends ToolbarActivity implements ActionPermission {
	public static final String PREFS_NAME = "com.dalmeria.inevent";
	protected static final String TAG = "NetworkingActivity";
	public Fragment currentFragment = null;
	public Person currentPerson;
	public GlobalContents globalContents;
	public FabButton fabWheel;
	public Event currentEvent;
	public Tracking tracking;
	/**
	 * Created once per activity, so onRequestPermissionsResult and getPermissionManager work with
	 * the same instance.
	 */
	private final PermissionsManager permissionsManager = new PermissionsManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracking = Tracking.getInstance(this);

		setContentView(R.layout.activity_with_fragment_and_tabs);

		globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();
		currentPerson = globalContents.getAuthenticatedUser();

		fab = (FloatingActionButton) findViewById(R.id.fab);
		fabWheel = (FabButton) findViewById(R.id.fab2);
		// The second button, fab2, starts hidden.
		fabWheel.setVisibility(View.GONE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The entry needs the person's ID, so it is skipped when no user is signed in;
		// currentEvent must be non-null at this point.
		if (currentPerson != null) {
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/networking", currentPerson.getPersonID(), new Date().getTime()));
		}

		// On recreation the fragment manager restores the fragment it already holds, and adding
		// another would stack a duplicate, so currentFragment stays null in that case.
		if (savedInstanceState == null) {
			currentFragment = new NetworkingFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dispatch runs once the screen is destroyed, after the track call made in onCreate.
		tracking.dispatch();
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
		int id = item.getItemId();
		if (id == android.R.id.home) {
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
