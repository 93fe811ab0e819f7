/*
 * Hosts a PresenceFragment and passes it the PresenceFor mode taken from the intent as a fragment
 * argument. The toolbar title comes from the intent or from saved state. If no title is available
 * it falls back to a string resource.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.PresenceFragment;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class PresenceActivity extends ToolbarActivity {

    /**
     * Defaults used when the intent carries no "presenceFor" or "presenceTitle" extra.
     */
    PresenceFor presenceFor = PresenceFor.UNDEFINED;
    String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentFragment = new PresenceFragment();
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("presenceFor")) {
                // A null serializable is replaced with UNDEFINED, so the fragment argument always
                // holds a value whenever the extra key exists.
                presenceFor = (PresenceFor) intent.getSerializableExtra("presenceFor");
                if (presenceFor == null)
                    presenceFor = PresenceFor.UNDEFINED;
                Bundle arg = new Bundle();
                arg.putSerializable("presenceFor", presenceFor);
                currentFragment.setArguments(arg);
            }
            if (intent.hasExtra("presenceTitle"))
                title = intent.getStringExtra("presenceTitle");

        }
        // A fresh start adds the new fragment. On recreation the restored fragment is kept, and
        // the saved title overrides the one read from the intent.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        else
            title = savedInstanceState.getString("presenceTitle", "");
        // A null or empty title, for example an intent without "presenceTitle", falls back to
        // R.string.Presence.
        if (title != null && !title.isEmpty())
            getSupportActionBar().setTitle(title);
        else
            getSupportActionBar().setTitle(R.string.Presence);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title String goes under the same key that onCreate reads back with getString.
        outState.putSerializable("presenceTitle", title);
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
        // Up behaves like back; every other item returns false without reaching the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
