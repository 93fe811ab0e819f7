/*
 * Edits the signed-in user's profile by adding a ProfileEditFragment to the generic container on
 * first creation. It implements ActionPermission so the fragment's picture flow can request
 * permissions through this activity's PermissionsManager, and it forwards every permission result
 * to that manager. Back and up close with the slide-out transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileEditFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;

/**
 * Edits the signed-in user's profile in a ProfileEditFragment. Its picture flow asks for
 * permissions through this activity's PermissionsManager; the chosen picture and its crop reach
 * the fragment, which started them.
 */
public class ProfileEditActivity extends ToolbarActivity implements ActionPermission {

    /**
     * Final and created with the activity, so the manager handed out by getPermissionManager is
     * the one that later receives the results.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // currentFragment is inherited from ToolbarActivity. It is set only on a fresh start,
            // since a restore re-adds the fragment automatically.
            currentFragment = new ProfileEditFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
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
