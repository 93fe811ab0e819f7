/*
 * Hosts a QuestionerFragment in the generic container with an up arrow and passes it no extras or
 * arguments. Back and up close with the slide-out transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuestionerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Questions to the speakers of the current lecture, which QuestionerFragment reads from
 * GlobalContents.
 */
public class QuestionerActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Guarded so that recreation after a configuration change does not add a second fragment
        // over the restored one.
        if (savedInstanceState == null) {
            currentFragment = new QuestionerFragment();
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
            // Up reuses the back path so both exits play the same transition.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
