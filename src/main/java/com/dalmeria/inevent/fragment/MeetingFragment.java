/*
 * Shows one meeting taken from the hosting MeetingSingleActivity: the person met, the start and
 * end times, the place, and the guests with their check-in state. The fields are copied from the
 * host in onCreate and drawn once when the view is created.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MeetingPeopleAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.UTCDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingFragment extends Fragment {
    private GlobalContents globalContents;
    private MeetingSingleActivity mainActivity;
    private Person user;
    private Meeting meeting;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast means this fragment only works inside MeetingSingleActivity, whose meeting must
        // already be set because draw reads it without null checks.
        mainActivity = (MeetingSingleActivity) getActivity();
        globalContents = mainActivity.globalContents;
        user = mainActivity.user;
        meeting = mainActivity.meeting;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting, container, false);
        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        draw(view);
    }

    private void draw (View view) {
        TextView meetingName = (TextView) view.findViewById(R.id.meetingName);
        TextView meetingDuration = (TextView) view.findViewById(R.id.meetingDuration);
        TextView meetingPlace = (TextView) view.findViewById(R.id.meetingPlace);
        ListView listView = (ListView) view.findViewById(R.id.listPeople);

        meetingName.setText(getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName());

        Calendar date_begin = Calendar.getInstance();
        // Meeting times are in seconds; the 1000L factor converts them to milliseconds in long
        // arithmetic, so 3,000,000 s gives 3,000,000,000 ms instead of overflowing an int.
        date_begin.setTimeInMillis(meeting.getDateBegin() * 1000L);

        Calendar date_end = Calendar.getInstance();
        date_end.setTimeInMillis(meeting.getDateEnd() * 1000L);

        // Both ends use the same HH:mm formatter and are joined with " ~ ", then the whole text is
        // underlined.
        SimpleDateFormat formatter = UTCDate.format("HH:mm");
        SpannableString spanString = new SpannableString(formatter.format(date_begin.getTime()) + " ~ " + formatter.format(date_end.getTime()));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

        meetingDuration.setText(spanString);
        meetingPlace.setText(meeting.getSpot());

        MeetingPeopleAdapter adapter = new MeetingPeopleAdapter(mainActivity, meeting);
        JSONArray attendeesArray = meeting.getGuests();
        List<MeetingPeopleAdapter.Data> attendeesData = new ArrayList<>();

        // Each guest object must carry personID, personName, personImage and checkIn; an entry
        // missing any of them is skipped, and checkIn counts as true only when it equals 1.
        for (int i = 0; i < attendeesArray.length(); ++i) {
            try {
                JSONObject obj = attendeesArray.getJSONObject(i);

                MeetingPeopleAdapter.Data item = new MeetingPeopleAdapter.Data();
                item.personID = obj.getInt("personID");
                item.personName = obj.getString("personName");
                item.personImage = obj.getString("personImage");
                item.checkIn = obj.getInt("checkIn") == 1;

                attendeesData.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter.setDataList(attendeesData);
        listView.setAdapter(adapter);
    }
}
