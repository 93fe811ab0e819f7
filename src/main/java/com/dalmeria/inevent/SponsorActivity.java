/*
 * Shows one sponsor's page. onCreate resolves a sponsor id, loads that sponsor from the local
 * database and titles the toolbar with its company name. It then records a "screen/sponsor"
 * tracking hit and, on a fresh start, attaches a SponsorFragment. A missing id, a failed query or
 * an unknown sponsor each end the activity before the toolbar is touched. onSaveInstanceState
 * stores the id so a recreated activity reloads the same sponsor, and onDestroy flushes queued
 * tracking data.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.fragment.SponsorFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.sql.SQLException;
import java.util.Date;

public class SponsorActivity extends ToolbarActivity {

  public Fragment currentFragment = null;

  public Event currentEvent;
  public Sponsor currentSponsor;
  public Tracking tracking;
  public GlobalContents globalContents;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tracking = Tracking.getInstance(this);
    setContentView(R.layout.activity_with_fragment);
    globalContents = GlobalContents.getGlobalContents(this);
    currentEvent = globalContents.getCurrentEvent();
    // -1 is the default meaning no id was passed. The intent id only decides the outcome when
    // there is no saved state; a restored activity takes its id from the bundle instead.
    int sponsorId = getIntent().getIntExtra("sponsorID", -1);
    Log.d("SponsorID", "'" + sponsorId + "'");
    if (sponsorId == -1 && savedInstanceState == null) {
      finish();
      return;
    } else if (savedInstanceState != null) {
      sponsorId = savedInstanceState.getInt("sponsorID", -1);
      if (sponsorId == -1) {
        finish();
        return;
      }
    }
    try {
      // queryForId yields null for an id with no row, which the check below handles; only database
      // errors reach the catch.
      currentSponsor = ContentHelper.getDbHelper(this).getSponsorDao().queryForId(sponsorId);
    } catch (SQLException e) {
      e.printStackTrace();
      finish();
      return;
    }
    if (currentSponsor == null) {
      finish();
      return;
    }
    getSupportActionBar().setTitle(currentSponsor.getCompanyName());
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    if (currentSponsor != null) {
      // The id recorded here is the sponsor's, while the sponsor list screen records the person's
      // id in the same slot.
      tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/sponsor", currentSponsor.getSponsorID(), new Date().getTime()));
    }

    // On recreation the fragment manager restores the earlier SponsorFragment, so adding another
    // here would put a second one in the container.
    if (savedInstanceState == null) {
      currentFragment = new SponsorFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // onCreate reads this key first when it receives a saved state, so the same sponsor is
    // reloaded after recreation.
    outState.putInt("sponsorID", currentSponsor.getSponsorID());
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
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up behaves exactly like Back, including the slide exit transition.
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
