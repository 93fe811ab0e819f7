/*
 * Lists the current event's sponsors. onCreate titles the toolbar from the tool's tab text for
 * "sponsor", falling back to the buttonSeeSponsors string. It then records a "screen/sponsors" hit
 * and, on a fresh start, attaches a SponsorsFragment to the container. onDestroy dispatches queued
 * tracking data, and both Back and Up finish with the slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.SponsorsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class SponsorsActivity extends ToolbarActivity {

  public Fragment currentFragment = null;

  public Event currentEvent;
  public Person currentPerson;
  public Tracking tracking;
  public GlobalContents globalContents;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tracking = Tracking.getInstance(this);
    setContentView(R.layout.activity_with_fragment_and_search);
    globalContents = GlobalContents.getGlobalContents(this);
    currentEvent = globalContents.getCurrentEvent();
    // Null when nobody is signed in; the tracking call below then reports person id 0 instead.
    currentPerson = globalContents.getAuthenticatedUser();
    // The second argument is the fallback title used when the tool supplies no tab text for
    // "sponsor".
    getSupportActionBar().setTitle(GlobalContents.getTool(this).getTabText("sponsor", getString(R.string.buttonSeeSponsors)));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (currentPerson != null) {
      tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/sponsors", currentPerson.getPersonID(), new Date().getTime()));
    } else {
      tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/sponsors", 0, new Date().getTime()));
    }
    // Only on a fresh start; after recreation the fragment manager brings back the existing
    // fragment, and a second add would duplicate it.
    if (savedInstanceState == null) {
      currentFragment = new SponsorsFragment();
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
    // Applies the slide exit shared with the other screens after the normal back handling has run.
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
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
