/*
 * Hands the recovery token from the launching intent to a RecoveryPasswordFormFragment as its
 * argument, and adds the fragment under its TAG. The up item calls onBackPressed without the
 * slide-out transition used by the other screens.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dalmeria.inevent.fragment.RecoveryPasswordFormFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts RecoveryPasswordFormFragment with the recovery token its starter put in TOKEN_ID_EXTRA.
 */
public class RecoveryPasswordFormActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // Arguments survive recreation along with the fragment, so they are built only on a fresh
        // start.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // Copies the extra under the same key. If the intent lacks it, the fragment receives
            // null for TOKEN_ID_EXTRA.
            bundle.putString(RecoveryPasswordFormFragment.TOKEN_ID_EXTRA,
                    getIntent().getStringExtra(RecoveryPasswordFormFragment.TOKEN_ID_EXTRA));
            Fragment fragment = new RecoveryPasswordFormFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, RecoveryPasswordFormFragment.TAG).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
