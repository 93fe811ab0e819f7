package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.LinkedInFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Full-screen host of LinkedInFragment, which brings its own close button. The starter's extras
 * (LinkedInFragment.LinkLinkedInFlag) become the fragment's arguments.
 */
public class SignInWithLinkedInActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new LinkedInFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
