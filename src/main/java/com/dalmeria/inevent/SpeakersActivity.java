/*
 * Puts a SpeakersFragment into the container of a layout that also holds a search view. Both the
 * back key and the up button go through onBackPressed, so each exit ends with the slide
 * transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.SpeakersFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Lists the speakers of the current event. SpeakersFragment sets the title and wires the search
 * view of this layout.
 */
public class SpeakersActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_fragment_and_search);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The fragment is added only on a first start, because after a restore the fragment manager
    // already brings it back and adding it again would stack a duplicate.
    if (savedInstanceState == null) {
      currentFragment = new SpeakersFragment();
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
    switch (item.getItemId()) {
      // Up goes through onBackPressed rather than finish, so it gets the same slide transition as
      // the back key.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
