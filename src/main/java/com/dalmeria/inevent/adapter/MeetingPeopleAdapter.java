/*
 * Lists the guests of one meeting with their picture, a check or cross status badge and, where
 * allowed, a check-in control. getView binds each Data row, and releasing a touch on the check-in
 * control calls checkIn. checkIn asks for confirmation, then sends the request through
 * Meeting.checkIn with a DefAPI that wraps a Delegate. The delegate updates the row's Data and the
 * meeting's guest JSON on success, shows a snackbar for every outcome and refreshes the list.
 */
package com.dalmeria.inevent.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MeetingPeopleAdapter extends BaseAdapter {
    private ToolbarActivity activity;
    private Meeting meeting;
    private List<Data> dataList;
    private GlobalContents globalContents;
    /**
     * The signed-in user, read once at construction; it decides who may check in and which request
     * is sent.
     */
    private Person user;

    public MeetingPeopleAdapter(ToolbarActivity activity, Meeting meeting) {
        this.activity = activity;
        this.meeting = meeting;
        this.dataList = new ArrayList<Data>();
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.user = this.globalContents.getAuthenticatedUser();
    }

    /**
     * Replaces the list outright and redraws; rows and check-ins are looked up by position in this
     * list.
     */
    public void setDataList(List<Data> dataList) {

        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are inflated only when no recycled view is offered; the child views are looked up
        // again on every bind, since no holder is cached.
        if (convertView == null) {
            LayoutInflater layoutInflater = this.activity.getLayoutInflater();
            convertView = layoutInflater.inflate(R.layout.adapter_meeting_people, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView iconStatus = (TextView) convertView.findViewById(R.id.iconStatus);
        final ImageView personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
        TextView personCheckIn = (TextView) convertView.findViewById(R.id.personCheckIn);

        final Data data = this.dataList.get(position);

        name.setText(data.personName);

        // The check-in control appears only for a guest who has not yet checked in, and only on
        // the user's own row or, for an admin, on any row.
        if (data.personID == this.user.getPersonID() || this.user.isAdmin()) {
            if (!data.checkIn) {
                personCheckIn.setVisibility(View.VISIBLE);
                // Fires on finger release; returning false leaves the event to the view's other
                // handlers.
                personCheckIn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            checkIn(position);
                        }
                        return false;
                    }
                });
            } else {
                personCheckIn.setVisibility(View.GONE);
            }
        } else {
            personCheckIn.setVisibility(View.GONE);
        }

        // The badge reflects data.checkIn, which a successful request sets to true before the
        // refresh.
        if (data.checkIn) {
            iconStatus.setText(R.string.md_check);
            iconStatus.setBackgroundResource(R.drawable.label_rounded_green);
        } else {
            iconStatus.setText(R.string.md_close);
            iconStatus.setBackgroundResource(R.drawable.label_rounded_red);
        }

        this.globalContents.getImageLoader(data.personImage, personPicture, data.personName);

        return convertView;
    }

    /**
     * The row is read by position when the touch happens; nothing is sent until the user taps Yes.
     */
    private void checkIn(int position) {
        final Data data = this.dataList.get(position);

        new AlertDialog.Builder(this.activity)
                .setTitle(R.string.text_check_in)
                .setMessage(String.format(this.activity.getString(R.string.text_check_in_confirm), data.personName))
                .setPositiveButton(R.string.buttonYes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Delegate delegate = new Delegate() {
                                    @Override
                                    public void requestResults(boolean reachable, Response<String> response, JSONObject responseBody, String bodyString) {
                                        if (reachable) {
                                            // Only HTTP 200 counts as success. A 403 shows a
                                            // specific refusal; any other code, or an unreachable
                                            // server, shows the network error snackbar.
                                            if (response.code() == 200) {
                                                data.checkIn = true;

                                                JSONArray meetingGuests = meeting.getGuests();

                                                // Marks the first guest entry whose personID matches
                                                // with "checkIn" set to "1". An entry that throws
                                                // JSONException has its stack trace printed and is
                                                // skipped, and the loop goes on.
                                                for (int i = 0; i < meetingGuests.length(); i++) {
                                                    try {
                                                        if (meetingGuests.getJSONObject(i).getInt("personID") == data.personID) {
                                                            meetingGuests.getJSONObject(i).put("checkIn", "1");
                                                            break;
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // Writes the updated guests back into the meeting,
                                                // then saveToBD stores the meeting through the
                                                // activity.
                                                meeting.setGuests(meetingGuests);
                                                meeting.saveToBD(activity);

                                                SnackbarHelper.success(activity.coordinatorLayout, R.string.snackbar_text_youve_just_checked_in);
                                            } else {
                                                if (response.code() == 403) {
                                                    SnackbarHelper.error(activity.coordinatorLayout, R.string.snackbar_text_you_cant_checkin_now);
                                                } else {
                                                    SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                                                }
                                            }
                                        } else {
                                            SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                                        }

                                        // Runs for every outcome, so the badge and the control
                                        // redraw from the current Data.
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public Context getContext() {
                                        return null;
                                    }
                                };
                                DefAPI callback = new DefAPI(delegate);

                                // Admins send the row's personID, so they can act on any row.
                                // Other users send only their token; they see the control only on
                                // their own row.
                                if (user.isAdmin()) {
                                    meeting.checkIn(user.getTokenID(), data.personID, callback);
                                } else {
                                    meeting.checkIn(user.getTokenID(), callback);
                                }
                            }
                        }
                )

                .setNegativeButton(R.string.buttonNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nada acontece
                            }
                        }
                )
                .create()
                .show();
    }

    @Override
    public int getCount() {
        return this.dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are person IDs.
        return this.dataList.get(position).personID;
    }

    public static class Data {
        public int personID;
        public String personName;
        public String personImage;
        public boolean checkIn;
    }
}
