package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.SpeakerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Shows one speaker. The "speakerID" intent extra is handed on to SpeakerFragment, which sets the
 * title itself.
 */
public class SpeakerActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_fragment);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // On a restore the fragment manager re-creates the fragment with its arguments.
    if (savedInstanceState == null) {
      Bundle args = new Bundle();
      args.putInt("speakerID", getIntent().getIntExtra("speakerID", -1));
      currentFragment = new SpeakerFragment();
      currentFragment.setArguments(args);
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
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
