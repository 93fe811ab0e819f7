/*
 * Shows a static about screen whose version line is filled in from the build's version name. The
 * up arrow and the back key both close it through the shared slide-out transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Names the app and its version.
 */
public class AboutUsActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about_us);
    getSupportActionBar().setTitle(R.string.aboutUs);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    ((TextView) findViewById(R.id.version)).setText(getString(R.string.aboutUsVersion, BuildConfig.VERSION_NAME));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after super.onBackPressed, so the finish has already been requested when the exit
    // transition is applied.
    GlobalContents.slideTransitionFinish(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The up arrow goes through onBackPressed so it closes with the same transition as the
        // back key.
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
