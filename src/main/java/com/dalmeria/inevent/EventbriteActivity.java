package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.fragment.EventbriteFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.sql.SQLException;

/**
 * Hosts EventbriteFragment for the stored event of the "eventID" extra. The "type" extra is
 * "auth" for the authorization page or "buy" for the ticket page.
 */
public class EventbriteActivity extends ToolbarActivity {

    public String type;
    public Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventbrite);

        type = getIntent().getStringExtra("type");
        try {
            event = ContentHelper.getDbHelper(this).getEventDao().queryForId(getIntent().getIntExtra("eventID", 0));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new EventbriteFragment()).commit();
        }
    }
}
