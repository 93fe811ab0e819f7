/*
 * Shows the gaming podium in a bare fragment container. On first creation it adds
 * GamingPodiumFragment under its TAG, so the fragment can be found again by that tag.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.fragment.GamingPodiumFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts GamingPodiumFragment, which brings its own toolbar.
 */
public class GamingPodiumActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple_fragment_container);

    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.container, new GamingPodiumFragment(), GamingPodiumFragment.TAG).commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    // Items other than up are reported as unhandled, without consulting the superclass.
    return false;
  }
}
