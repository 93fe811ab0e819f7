/*
 * Hosts a FeedFragment in the activity_feed layout, which also holds the floating button kept in
 * the inherited fab field. The activity implements ActionPermission so the fragment can reach its
 * PermissionsManager, and it forwards every permission result to that same manager. Back and up
 * close with the slide-out transition, and destruction calls dispatch on the inherited tracking
 * object.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;

/**
 * Hosts a FeedFragment outside the event screen. The fragment sets the title and drives the
 * floating button that opens a new post; shares of a picture ask for permissions through this
 * activity's PermissionsManager.
 */
public class FeedActivity extends ToolbarActivity implements ActionPermission {

    public Fragment currentFragment = null;

    /**
     * One manager per activity instance. Requests made through getPermissionManager are answered
     * in onRequestPermissionsResult on this same object.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        // Set before the fragment transaction, which commits asynchronously, so fab already holds
        // the button when the fragment starts.
        fab = (FloatingActionButton) findViewById(R.id.fab);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            currentFragment = new FeedFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracking.dispatch();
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
        // Forwards the arrays unfiltered, so a result for any request code reaches the manager.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }
}
