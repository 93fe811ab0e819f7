/*
 * Hosts the gaming tasks fragment in a plain container under a toolbar, maps the home button to
 * back with a slide transition, and offers static helpers that fill in and style tag views.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.GamingTasksFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.view.NewTextView;

public class GamingActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment_container);

        // On recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids a duplicate stacked in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new GamingTasksFragment(), GamingTasksFragment.TAG).commit();
        }
    }

    /**
     * The view group must contain a tagValue TextView, and a tagIcon NewTextView unless iconTextId
     * is -1. Passing -1 leaves the icon untouched.
     */
    public static void createTag(ViewGroup vg, int iconTextId, String tagText){

        if(iconTextId != -1){
            NewTextView tagIcon = (NewTextView) vg.findViewById(R.id.tagIcon);
            tagIcon.setText(iconTextId);
        }

        TextView tagValue = (TextView) vg.findViewById(R.id.tagValue);
        tagValue.setText(tagText);

        Context context = vg.getContext();
        // Background and padding need a context. Padding is 5dp horizontally and 3dp vertically.
        if(context != null){
            vg.setBackground(ContextCompat.getDrawable(context, R.drawable.tag_text));
            int padding_2 = dipToPixels(context, 5.0f);
            int padding_vertical = dipToPixels(context, 3.0f);
            vg.setPadding(padding_2, padding_vertical, padding_2, padding_vertical);
        }
    }

    /**
     * Scales by the display density and truncates toward zero, e.g. 3dp at density 1.5 gives 4.5,
     * returned as 4 px.
     */
    public static int dipToPixels( Context context , float dipValue)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like back. Other items return false so default
        // handling continues.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass finishes the activity, to apply the slide exit animation.
        GlobalContents.slideTransitionFinish(this);
    }
}
