package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.SignInFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts the sign-in forms. SignInFragment comes first, with the "eventID" its starter passed; the
 * other forms are pushed over it in the same container.
 */
public class SignInActivity extends ToolbarActivity {

    public boolean facebookLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("eventID", getIntent().getIntExtra("eventID", 0));
            Fragment fragment = new SignInFragment();
            fragment.setArguments(bundle);
            // The tag names the back stack entry when a form is pushed over this fragment.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, SignInFragment.TAG).commit();
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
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
