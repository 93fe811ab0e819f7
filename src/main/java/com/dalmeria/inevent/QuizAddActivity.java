/*
 * Hosts a QuizAddFragment in the generic container with an up arrow. Back closes with the
 * slide-out transition, while setting the result code is left to the fragment.
 */
package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuizAddFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Creates a quiz for the current lecture; QuizAddFragment sets FOR_REFRESH_OK once it is saved.
 */
public class QuizAddActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_fragment);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (savedInstanceState == null) {
      currentFragment = new QuizAddFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Applied after super.onBackPressed, so the exit uses the slide-out animation in place of the
    // default.
    GlobalContents.slideTransitionFinish(this);
  }
}
