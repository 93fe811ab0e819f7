/*
 * Hosts a LodgingIntroductionFragment in the generic container, titled from the current tool's tab
 * text for "lodging". Back and up close with the slide-out transition; currentFragment here is the
 * field inherited from ToolbarActivity.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LodgingIntroductionFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts LodgingIntroductionFragment, the entry to the lodging flow from the menu.
 */
public class LodgingIntroductionActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // The title is set outside the savedInstanceState check, so it is applied again on a
        // restore where no new fragment is created.
        getSupportActionBar().setTitle(GlobalContents.getTool(this).getTabText("lodging", getString(R.string.lodgingTitle)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Adding only on a fresh start prevents a duplicate fragment after recreation.
        if (savedInstanceState == null) {
            currentFragment = new LodgingIntroductionFragment();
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
}
