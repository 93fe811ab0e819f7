/*
 * Renders a schedule of meeting slots and lectures as coloured rows with begin and end times.
 * Items come from the inherited dataList. Meeting items are coloured by the guest's status and,
 * when guest and host differ, also by whether the slot may still be subscribed. Every other item
 * is shown as a Lecture in the not-vacant colours. Times are stored in seconds and formatted as
 * HH:mm through UTCDate.format.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.UTCDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MeetingAdapter extends MeetingBaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * guest is the person whose meeting status is read; comparing the guest and host IDs picks
     * which set of states applies.
     */
    private Person guest;
    private Person host;

    public MeetingAdapter(Activity activity, Person guest, Person host) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.guest = guest;
        this.host = host;
    }

    /**
     * Wraps Resources.getColor(int), which is deprecated on newer API levels, so the warning is
     * suppressed in one place.
     */
    @SuppressWarnings("deprecation")
    private int getColor(int colorResource) {
        return activity.getResources().getColor(colorResource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row inflates the layout and caches its views in a ViewHolder stored on the view's
        // tag; a recycled row reuses them, so every branch below must set the title, description
        // and colours again.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.adapter_meeting, null);
            viewHolder = new ViewHolder();

            viewHolder.layoutContent = convertView.findViewById(R.id.layoutContent);
            viewHolder.layoutMeeting = convertView.findViewById(R.id.layoutMeeting);
            viewHolder.dateBegin = (TextView) convertView.findViewById(R.id.dateBegin);
            viewHolder.dateEnd = (TextView) convertView.findViewById(R.id.dateEnd);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.description = (TextView) convertView.findViewById(R.id.description);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SortableModel sortableModel = this.dataList.get(position);

        if (sortableModel instanceof Meeting) {

            Meeting meeting = (Meeting) sortableModel;

            Calendar timeBegin = Calendar.getInstance();
            // Multiplying by 1000L makes the product a long before it becomes milliseconds; for
            // example, 3600 seconds becomes 3,600,000 ms.
            timeBegin.setTimeInMillis(meeting.getDateBegin() * 1000L);

            Calendar timeEnd = Calendar.getInstance();
            timeEnd.setTimeInMillis(meeting.getDateEnd() * 1000L);

            SimpleDateFormat simpleDateFormat = UTCDate.format("HH:mm");

            viewHolder.dateBegin.setText(simpleDateFormat.format(timeBegin.getTime()));
            viewHolder.dateEnd.setText(simpleDateFormat.format(timeEnd.getTime()));

            // Status 1 is shown as confirmed, 0 as pending and any other value as vacant, except
            // in the occupied case below.
            int status = meeting.getStatus(guest);

            // When guest and host are the same person there is no occupied state: anything not
            // confirmed or pending is shown as vacant.
            if (guest.getPersonID() == host.getPersonID()) {
                if (status == 1) {
                    viewHolder.title.setText(R.string.text_meeting_confirmed);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundConfirmed));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextConfirmed));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextConfirmed));
                } else if (status == 0) {
                    viewHolder.title.setText(R.string.text_meeting_pending);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundWaiting));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextWaiting));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextWaiting));
                } else {
                    viewHolder.title.setText(R.string.text_meeting_vacant);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundVacant));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextVacant));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextVacant));
                }
            } else {
                if (status == 1) {
                    viewHolder.title.setText(R.string.text_meeting_confirmed);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundConfirmed));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextConfirmed));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextConfirmed));
                } else if (status == 0) {
                    viewHolder.title.setText(R.string.text_meeting_pending);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundWaiting));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextWaiting));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextWaiting));
                } else if (!meeting.isMaySubscribe()) {
                    viewHolder.title.setText(R.string.text_meeting_occupied);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundNotVacant));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextNotVacant));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextNotVacant));
                } else {
                    viewHolder.title.setText(R.string.text_meeting_vacant);
                    viewHolder.description.setText(meeting.getSpot());

                    viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundVacant));
                    viewHolder.title.setTextColor(getColor(R.color.meetingTextVacant));
                    viewHolder.description.setTextColor(getColor(R.color.meetingTextVacant));
                }
            }
        } else {

            // Any item that is not a Meeting must be a Lecture, or the cast throws
            // ClassCastException.
            Lecture lecture = (Lecture) sortableModel;
            viewHolder.title.setText(lecture.getName());

            Calendar timeBegin = Calendar.getInstance();
            // Lecture dates are numeric strings of seconds; for example, "7200" gives 7,200,000
            // ms. Long.parseLong throws NumberFormatException on anything that is not a number.
            timeBegin.setTimeInMillis(Long.parseLong(lecture.getDateBegin()) * 1000L);

            Calendar timeEnd = Calendar.getInstance();
            timeEnd.setTimeInMillis(Long.parseLong(lecture.getDateEnd()) * 1000L);

            SimpleDateFormat simpleDateFormat = UTCDate.format("HH:mm");

            viewHolder.dateBegin.setText(simpleDateFormat.format(timeBegin.getTime()));
            viewHolder.dateEnd.setText(simpleDateFormat.format(timeEnd.getTime()));

            // Lectures show their name as the title and a fixed schedule text as the description,
            // in the same colours as an occupied meeting slot.
            viewHolder.description.setText(R.string.text_meeting_schedule);

            viewHolder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundNotVacant));
            viewHolder.title.setTextColor(getColor(R.color.meetingTextNotVacant));
            viewHolder.description.setTextColor(getColor(R.color.meetingTextNotVacant));
        }

        return convertView;
    }

    public class ViewHolder {
        public View layoutContent;
        public View layoutMeeting;
        public TextView dateBegin;
        public TextView dateEnd;
        public TextView title;
        public TextView description;
    }
}
