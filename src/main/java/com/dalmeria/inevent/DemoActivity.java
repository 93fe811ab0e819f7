package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.fragment.DemoFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Shows DemoFragment's overlay full screen; its hint sits at the "searchY" pixel offset the
 * starter passes.
 */
public class DemoActivity extends ToolbarActivity {

    public int searchY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchY = getIntent().getIntExtra("searchY", 0);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DemoFragment()).commit();
        }
    }
}
