/*
 * Opens the user's own profile in the generic container with an up arrow, and closes with the
 * slide-out transition on back or up.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Shows the signed-in user's own profile in a ProfileFragment.
 */
public class ProfileActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // currentFragment is ToolbarActivity's, which ProfileFragment swaps after linking Facebook.
        if (savedInstanceState == null) {
            // Assigned only on a fresh start. After a restore, the fragment manager re-adds the
            // fragment and this field is not set here.
            currentFragment = new ProfileFragment();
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
            // Up delegates to onBackPressed so both exits share the transition.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
