/*
 * Lists chat messages in a ListView and draws each one either on the signed-in user's side or on
 * the other side, by comparing its sender with the user read once at construction. Older pages of
 * messages are put in front of the current ones, and notifyDataSetChanged(int) then moves the
 * scroll so the rows the user was reading stay in view. Each row shows the message, a progress bar
 * while it is still sending, and its age in the largest whole unit.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter {
    private Activity activity;
    private GlobalContents globalContents;
    private List<Chat> dataList;
    private ListView listView;
    /**
     * Authenticated user fetched once in the constructor; getView compares each sender id with
     * this person's id.
     */
    private Person me;

    public ChatAdapter(Activity activity, ListView listView){
		super();
        this.activity = activity;
        dataList = new ArrayList<>();
        this.listView = listView;
        globalContents = GlobalContents.getGlobalContents(activity);
        me = globalContents.getAuthenticatedUser();
	}

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * lastCount is the count before new rows were put in front. With 20 rows added, the list jumps
     * to position 17 (20 - 3) and keeps the first child's current pixel offset, so three new rows
     * show above the row that was on top. If nothing was added, the difference is 0 and the list
     * goes to the first row.
     */
    public void notifyDataSetChanged(int lastCount) {
        super.notifyDataSetChanged();

        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop());
        listView.setSelectionFromTop(getCount() - lastCount > 0 ? Math.max(0, getCount() - lastCount - 3) :  getCount() - lastCount, top);
    }

    public void addToDataList(Chat data) {
        dataList.add(data);
        notifyDataSetChanged();
    }

    public void addToDataList(List<Chat> data) {
        int lastCount = getCount();

        appendToDataList(data);

        notifyDataSetChanged(lastCount);
    }

    /**
     * Puts the given messages before the current ones in a newly built list, leaving both input
     * lists unchanged; it does not notify the view.
     */
    public void appendToDataList(List<Chat> data) {
        List<Chat> list = new ArrayList<>();
        list.addAll(data);
        list.addAll(dataList);

        dataList = list;
    }

    public void removeFromDataList(Chat data) {
        dataList.remove(data);
        notifyDataSetChanged();
    }

    public void setDataList(List<Chat> data) {
        this.dataList = data;
        notifyDataSetChanged();
    }

    public List<Chat> getDataList() {
        return dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int i) { return 0; }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View itemView;
        ViewHolder viewHolder;

        // Getting the holder
        if(convertView == null) {
            // A row view is inflated only when none can be reused, and its lookups are cached in a
            // ViewHolder tag so reused rows skip findViewById.
            itemView = activity.getLayoutInflater().inflate(R.layout.adapter_chat, null);

            viewHolder = new ViewHolder();
            viewHolder.friendLayout = itemView.findViewById(R.id.friendLayout);
            viewHolder.meLayout = itemView.findViewById(R.id.meLayout);
            viewHolder.friendText = (TextView) itemView.findViewById(R.id.friendText);
            viewHolder.meText = (TextView) itemView.findViewById(R.id.meText);
            viewHolder.friendDate = (TextView) itemView.findViewById(R.id.friendDate);
            viewHolder.meDate = (TextView) itemView.findViewById(R.id.meDate);
            viewHolder.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

            itemView.setTag(viewHolder);
        } else {
            itemView = convertView;
            viewHolder = (ViewHolder) itemView.getTag();
        }

        final Chat chat = dataList.get(i);

        if (chat.isSending()) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        String strDate;

        // Age of the message, shown in its largest unit
        try {
            Calendar cal1 = new GregorianCalendar();
            // getDate() is treated as seconds since the epoch and multiplied by 1000. The
            // difference is taken in epoch milliseconds, so the UTC zones set on both calendars do
            // not change it.
            cal1.setTime(new Timestamp((chat.getDate() * 1000L)));
            cal1.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar cal2 = new GregorianCalendar();
            cal2.setTimeZone(TimeZone.getTimeZone("UTC"));

            long diff = cal2.getTimeInMillis() - cal1.getTimeInMillis();

            long diffSeconds = diff / 1000;
            long diffMinutes = diff / (60 * 1000);
            long diffHours = diff / (60 * 60 * 1000);
            long diffDays = diff / (24 * 60 * 60 * 1000);

            // Minutes and hours are reduced to what is left after whole hours and days.
            // diffSeconds stays the total, but it is shown only when the whole difference is under
            // a minute.
            diffMinutes = diffMinutes - (diffHours * 60);
            diffHours = diffHours - (diffDays * 24);

            // A remainder of 59 minutes rounds up to the next hour, and a remainder of 23 hours,
            // or 24 after that rounding, rounds up to the next day. For example, 23h59m first
            // gives hours 24, then days 1, shown as "01d".
            if (diffMinutes + 1 == 60) {
                diffHours++;
                diffMinutes = 0;
            }

            if (diffHours + 1 >= 24) {
                diffDays++;
                diffHours = 0;
            }

            // Output is two digits and a unit: 90 minutes leaves hours 1 and minutes 30 and gives
            // "01h". A zero or negative difference gives an empty string.
            if (diffDays > 0) {
                strDate = String.format("%02dd", diffDays);
            } else if (diffHours > 0) {
                strDate = String.format("%02dh", diffHours);
            } else if (diffMinutes > 0) {
                strDate = String.format("%02dm", diffMinutes);
            } else if (diff > 0) {
                strDate = String.format("%02ds", diffSeconds);
            } else {
                strDate = "";
            }

        } catch (Exception e) {
            // Any failure while reading the date leaves the row without a date instead of breaking
            // the list.
            strDate = "";
        }

        // A sender id equal to the user's id puts the message on the user's side; the other side's
        // layout is hidden with GONE so it takes no space.
        if (chat.getSenderID() == me.getPersonID()) {
            viewHolder.friendLayout.setVisibility(View.GONE);
            viewHolder.meLayout.setVisibility(View.VISIBLE);

            viewHolder.meText.setText(chat.getMessage());

            if (strDate.trim().length() == 0) {
                viewHolder.meDate.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.meDate.setVisibility(View.VISIBLE);
            }
            viewHolder.meDate.setText(strDate);

            // Hide the date when there is none
            if (strDate.equals("")) {
                viewHolder.meDate.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.meDate.setVisibility(View.VISIBLE);

            }
        } else {
            viewHolder.friendLayout.setVisibility(View.VISIBLE);
            viewHolder.meLayout.setVisibility(View.GONE);

            viewHolder.friendText.setText(chat.getMessage());

            viewHolder.friendDate.setText(strDate);

            // Hide the date when there is none
            if (strDate.equals("")) {
                // On the other side an empty date is GONE, while on the user's side it is
                // INVISIBLE and keeps its space.
                viewHolder.friendDate.setVisibility(View.GONE);
            } else {
                viewHolder.friendDate.setVisibility(View.VISIBLE);
            }
        }

        return itemView;
    }

    public class ViewHolder {
        public View friendLayout;
        public View meLayout;
        public TextView friendText;
        public TextView meText;
        public TextView friendDate;
        public TextView meDate;
        public ProgressBar progressBar;
    }

	
}
