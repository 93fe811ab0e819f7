/*
 * Hosts a QuizResultFragment in the generic container with an up arrow, and closes with the
 * slide-out transition on back.
 */
package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuizResultFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Answers of the current quiz in global state.
 */
public class QuizResultActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_fragment);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Only a fresh start adds the fragment; on a restore the fragment manager brings it back.
    if (savedInstanceState == null) {
      currentFragment = new QuizResultFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    GlobalContents.slideTransitionFinish(this);
  }
}
