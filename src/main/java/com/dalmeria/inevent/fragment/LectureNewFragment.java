/*
 * Form screen for creating a lecture in the current event, open only to admin users. It inflates
 * the edit layout, keeps begin and end times in two Calendars set through a date dialog followed
 * by a time dialog, and on the save item asks the server to create a lecture with just its name.
 * When that succeeds, the returned lecture goes to EditLecture, which reads this fragment's
 * package-private fields and calendars to fill in and send the rest. For non-admin users the
 * activity is finished before any view is built.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.LectureNewActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class LectureNewFragment extends Fragment {

    private View rootView = null;
    /**
     * Set in onCreateView; the dialogs, SaveLecture and EditLecture all read it, so they rely on
     * onCreateView having run first.
     */
    LectureNewActivity mainActivity = null;
    /**
     * The inflater and container are kept so the focus listeners can inflate dialog layouts later.
     */
    private LayoutInflater inflater = null;
    private ViewGroup container = null;
    private AlertDialog dialog = null;
    /**
     * Current event from GlobalContents; its ID goes with the create request.
     */
    private Event event = null;

    /**
     * Package-private so EditLecture can read the typed values.
     */
    EditText lectureName;
    EditText lectureDescription;
    private EditText lectureDateBegin;
    private EditText lectureDateEnd;
    /**
     * Chosen begin and end instants; EditLecture sends them as epoch seconds.
     */
    Calendar dateBegin;
    Calendar dateEnd;
    EditText lecturePlace;

    /**
     * Shared by both date fields; the time handlers replace its calendar.
     */
    private final DateFormat formater = DateFormat.getDateTimeInstance();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is a LectureNewActivity.
        mainActivity = (LectureNewActivity) getActivity();
        this.inflater = inflater;
        this.container = container;
        event = GlobalContents.getGlobalContents(mainActivity).getCurrentEvent();

        // Returning null after finish means no form is ever built for non-admin users.
        if (!GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().isAdmin()) {
            mainActivity.finish();
            return null;
        }
        return elaborateView();
    }

    private View elaborateView(){
        // setDates must run after the five fields are bound, because it writes to and listens on
        // the two date fields.
        rootView = inflater.inflate(R.layout.fragment_lecture_edit, container, false);

        mainActivity.getSupportActionBar().setTitle(R.string.NewLecture);

        lectureName           = (EditText)rootView.findViewById(R.id.editTextName);
        lectureDescription    = (EditText)rootView.findViewById(R.id.editTextDescription);
        lectureDateBegin      = (EditText)rootView.findViewById(R.id.editTextDateBegin);
        lectureDateEnd        = (EditText)rootView.findViewById(R.id.editTextDateEnd);
        lecturePlace          = (EditText)rootView.findViewById(R.id.editTextPlace);

        setDates();

        return rootView;
    }

    /**
     * Both calendars start at the current moment in the default time zone, and both fields show
     * that moment until a dialog changes it.
     */
    private void setDates() {
        dateBegin = new GregorianCalendar();
        dateEnd = new GregorianCalendar();
        dateBegin.setTimeZone(TimeZone.getDefault());
        dateEnd.setTimeZone(TimeZone.getDefault());

        lectureDateBegin.setText(formater.format(dateBegin.getTime()));
        lectureDateEnd.setText(formater.format(dateEnd.getTime()));

        lectureDateBegin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private DatePicker datePicker;
            private TimePicker timePicker;
            // Guards against re-entry: the clearFocus call below can fire this listener again, and
            // the lock makes that nested call do nothing.
            private boolean lock = false;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hasFocus is not read, so whichever focus change arrives outside the lock opens
                // the dialog.
                if (!lock){
                    lock = true;
                    // Clearing focus right away lets a later tap raise a new focus change and open
                    // the dialog again.
                    lectureDateBegin.clearFocus();
                    lock = false;

                    View view = inflater.inflate(R.layout.dialog_date, container, false);
                    datePicker = (DatePicker) view.findViewById(R.id.date);
                    // The picker opens on the stored date; MONTH is zero-based in both Calendar
                    // and DatePicker, so it passes through unchanged.
                    datePicker.updateDate(dateBegin.get(Calendar.YEAR), dateBegin.get(Calendar.MONTH), dateBegin.get(Calendar.DAY_OF_MONTH));
                    if(!GlobalContents.oldAsFuckingShit()){
                        // Event bounds are held as epoch-second strings; multiplying by 1000 gives
                        // the millis the picker takes, e.g. "90" becomes 90000. The bounds are
                        // only applied when oldAsFuckingShit() returns false.
                        datePicker.setMinDate(Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000);
                        datePicker.setMaxDate(Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000);
                    }
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.pickADate)
                            .setView(view)
                            .setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only the date parts change here; hour and minute keep their
                                    // old values, so cancelling the time dialog leaves the new
                                    // date with the old time.
                                    dateBegin.set(Calendar.YEAR, datePicker.getYear());
                                    dateBegin.set(Calendar.MONTH, datePicker.getMonth());
                                    dateBegin.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                    // The text updates as soon as the date is confirmed, before
                                    // any time is picked.
                                    lectureDateBegin.setText(formater.format(dateBegin.getTime()));

                                    // The time dialog opens only from the date dialog's positive
                                    // button, so a time can't be picked without first confirming a
                                    // date.
                                    View view = inflater.inflate(R.layout.dialog_time, container, false);
                                    timePicker = (TimePicker) view.findViewById(R.id.time);

                                    // HOUR_OF_DAY gives 0 to 23, the range setCurrentHour takes.
                                    timePicker.setCurrentHour(dateBegin.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(dateBegin.get(Calendar.MINUTE));

                                    new AlertDialog.Builder(mainActivity)
                                            .setTitle(R.string.pickATime)
                                            .setView(view)
                                            .setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                    timePicker.clearFocus();

                                                    // Seconds and millis are left as they were when the
                                                    // calendar was created, so the epoch seconds sent
                                                    // later keep that part.
                                                    dateBegin.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                                    dateBegin.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                                    // The shared formatter now uses a copy of dateBegin's
                                                    // calendar for both fields until the end-date handler
                                                    // replaces it.
                                                    formater.setCalendar((Calendar) dateBegin.clone());
                                                    lectureDateBegin.setText(formater.format(dateBegin.getTime()));
                                                }
                                            })
                                            .setNegativeButton(R.string.buttonCancel, null)
                                            .create()
                                            .show();
                                }
                            })
                            .setNegativeButton(R.string.buttonCancel, null)
                            .create()
                            .show();
                }
            }
        });

        // Same flow as the begin listener, applied to dateEnd and lectureDateEnd, with the same
        // event bounds on the picker; nothing here compares the end with the begin.
        lectureDateEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private DatePicker datePicker;
            private TimePicker timePicker;
            private boolean lock = false;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!lock){
                    lock = true;
                    lectureDateEnd.clearFocus();
                    lock = false;

                    View view = inflater.inflate(R.layout.dialog_date, container, false);
                    datePicker = (DatePicker) view.findViewById(R.id.date);
                    datePicker.updateDate(dateEnd.get(Calendar.YEAR), dateEnd.get(Calendar.MONTH), dateEnd.get(Calendar.DAY_OF_MONTH));
                    if(!GlobalContents.oldAsFuckingShit()){
                        datePicker.setMinDate(Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000);
                        datePicker.setMaxDate(Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000);
                    }
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.pickADate)
                            .setView(view)
                            .setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // As with the begin date, only year, month and day change
                                    // until the time dialog is confirmed.
                                    dateEnd.set(Calendar.YEAR, datePicker.getYear());
                                    dateEnd.set(Calendar.MONTH, datePicker.getMonth());
                                    dateEnd.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                    lectureDateEnd.setText(formater.format(dateEnd.getTime()));

                                    View view = inflater.inflate(R.layout.dialog_time, container, false);
                                    timePicker = (TimePicker) view.findViewById(R.id.time);

                                    timePicker.setCurrentHour(dateEnd.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(dateEnd.get(Calendar.MINUTE));

                                    new AlertDialog.Builder(mainActivity)
                                            .setTitle(R.string.pickATime)
                                            .setView(view)
                                            .setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                    timePicker.clearFocus();

                                                    dateEnd.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                                    dateEnd.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                                    // The formatter switches to a copy of dateEnd's
                                                    // calendar, so later formatting of either field goes
                                                    // through it.
                                                    formater.setCalendar((Calendar) dateEnd.clone());
                                                    lectureDateEnd.setText(formater.format(dateEnd.getTime()));
                                                }
                                            })
                                            .setNegativeButton(R.string.buttonCancel, null)
                                            .create()
                                            .show();
                                }
                            })
                            .setNegativeButton(R.string.buttonCancel, null)
                            .create()
                            .show();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clearing first leaves only the add_lecture items, whatever the activity added before.
        menu.clear();
        inflater.inflate(R.menu.add_lecture, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.action_save){
            // The keyboard is hidden before the activity closes below.
            GlobalContents.dismissKeyboard(mainActivity);

            // Local delegate: its constructor starts the create request with only the event ID and
            // the lecture name, and requestResults handles the answer.
            class SaveLecture extends Delegate {

                public SaveLecture() {
                    super();
                    // The API is given this delegate, so the answer comes back to requestResults.
                    DefAPI api = new DefAPI(this);
                    Lecture.create(GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(), String.valueOf(event.getEventID()), lectureName.getText().toString(), api);
                }

                @Override
                public Context getContext() {
                    return mainActivity;
                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String name) {
                    if (hasInternet) {
                        switch (response.code()) {
                            case 200:
                                try {
                                    JSONArray jsonArray = result.getJSONArray("data");
                                    // The first item of the response's data array is taken as the
                                    // new lecture; a missing or empty array ends in the
                                    // JSONException branch.
                                    Lecture lecture = new Lecture(jsonArray.getJSONObject(0));

                                    // Fill the created lecture with the form values and send them
                                    new EditLecture(LectureNewFragment.this, lecture);
                                    // Shown as soon as EditLecture's constructor returns, whatever
                                    // the edit responses later report.
                                    ToastHelper.make(R.string.toastLectureSynchronizedSuccessfully, mainActivity);
                                } catch (JSONException e) {
                                    ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                                    e.printStackTrace();
                                }
                                break;
                            // IF IS UNAUTHORIZED
                            case 401:
                                ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                                // The event goes out through the default EventBus for whichever
                                // subscriber handles the unauthorized case.
                                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                break;
                            // If any other response code
                            default:
                                ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                                break;
                        }
                    }else{
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                    }
                }

                @Override
                public void bitmapDelegate(Bitmap bm, int position, int id) {

                }
            }

            // The request is only started here. The activity gets FOR_REFRESH_OK and finishes
            // without waiting, so the toasts later use a finished activity as context.
            new SaveLecture();
            mainActivity.setResult(Constants.FOR_REFRESH_OK);
            mainActivity.finish();
        }
        // Every item, save included, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }


}
