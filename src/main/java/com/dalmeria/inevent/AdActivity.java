/*
 * Shows a full-screen ad whose bitmap and model are held in static GlobalContents fields, and
 * closes on the close button or after 7 seconds. The see-more button records an "action/ad/href"
 * tracking entry for the current event and opens the ad's link. Tracked data is dispatched in
 * onDestroy.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class AdActivity extends Activity {

    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no ad model there is nothing to show, so it finishes before tracking is created;
        // the null check in onDestroy covers that path.
        if(GlobalContents.adToShowModel == null){
            finish();
            return;
        }

        setContentView(R.layout.activity_ad);

        tracking = Tracking.getInstance(this);

        final Event event = GlobalContents.getGlobalContents(this).getCurrentEvent();

        ImageView iv = findViewById(R.id.iv_ad);
        TextView buttonSeeMore = findViewById(R.id.buttonSeeMore);

        String link = GlobalContents.adToShowModel.getLink();

        iv.setImageBitmap(GlobalContents.adToShow);

        if (link == null || link.equals("")) {
            buttonSeeMore.setVisibility(View.GONE);
        }

        buttonSeeMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event1) {
                // Only ACTION_UP acts, returning true to consume the touch; other actions return
                // false.
                if (event1.getAction() == MotionEvent.ACTION_UP) {
                    if(event != null) {
                        tracking.track(new Tracking.Data(event.getEventID(), "action/ad/href",
                                GlobalContents.adToShowModel.getId(), new Date().getTime()));
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalContents.adToShowModel.getLink()));
                    try {
                        // If no app can open the link, the exception is swallowed and the ad stays
                        // open.
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {}
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.buttonClose).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Drops the static bitmap reference before closing.
                    GlobalContents.adToShow = null;
                    finish();
                    return true;
                }
                return false;
            }
        });

        // Closes after 7000 ms with the same cleanup as the close button; any exception is
        // ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    GlobalContents.adToShow = null;
                    finish();
                } catch (Exception e) {}
            }
        }, 7000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(tracking != null) {
            tracking.dispatch();
        }
    }
}
