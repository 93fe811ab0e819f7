package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuizFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Quizzes of the current lecture. The optional "quizID" extra is handed on to QuizFragment, which
 * then finds the lecture from that quiz.
 */
public class QuizActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_fragment);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (savedInstanceState == null) {
      Bundle args = new Bundle();
      args.putInt("quizID", getIntent().getIntExtra("quizID", QuizFragment.NO_TARGET));
      currentFragment = new QuizFragment();
      currentFragment.setArguments(args);
      getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    GlobalContents.slideTransitionFinish(this);
  }
}
