/*
 * Puts a VoucherFragment into the container of a plain fragment layout. The back key and the up
 * button both go through onBackPressed, so each exit ends with the slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.VoucherFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Shows the signed-in person's voucher for the current event; VoucherFragment sets the title
 * and the up button.
 */
public class VoucherActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // The fragment is added only on a first start, and unlike the other hosts no reference is
        // stored in currentFragment; after a restore the fragment manager re-creates it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new VoucherFragment()).commit();
        }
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
