/*
 * Hosts an EventInformationFragment in the generic fragment container and shows an up arrow. Back
 * and up both close with the slide-out transition, and when the activity is destroyed it calls
 * dispatch on the tracking object it inherits.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Shows the current event's information when it is opened from the "more" tab.
 */
public class EventInformationActivity extends ToolbarActivity {

  /**
   * Assigned only when the fragment is first created, so after a restore it stays null while the
   * fragment manager brings the fragment back.
   */
  public Fragment currentFragment = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_fragment);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Adding only on a fresh start keeps a restored activity from stacking a second fragment over
    // the one the fragment manager restores.
    if (savedInstanceState == null) {
      currentFragment = new EventInformationFragment();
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
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
