package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.fragment.PeopleSingleFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Lets the user pick one person of the current event; PeopleSingleFragment returns the chosen
 * person's ID as the result code.
 */
public class PeopleSelectorActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            currentFragment = new PeopleSingleFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes with the same transition the selector was opened and picked with.
        overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
