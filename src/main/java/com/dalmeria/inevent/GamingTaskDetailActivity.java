/*
 * Opens the detail of one gamification task. The id from the launching intent becomes the
 * fragment's argument, and the fragment is added under its TAG in a bare container.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.fragment.GamingTaskDetailFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts GamingTaskDetailFragment, which brings its own toolbar. The "gamificationID" extra is
 * handed on as the fragment's argument.
 */
public class GamingTaskDetailActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple_fragment_container);

    if (savedInstanceState == null) {
      Bundle args = new Bundle();
      // A missing extra becomes -1, so the fragment receives -1 when no task id was given.
      args.putInt(GamingTaskDetailFragment.GAMIFICATION_ID, getIntent().getIntExtra("gamificationID", -1));
      GamingTaskDetailFragment fragment = new GamingTaskDetailFragment();
      fragment.setArguments(args);
      getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, GamingTaskDetailFragment.TAG).commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    // Other items are reported as unhandled and never reach super.
    return false;
  }
}
