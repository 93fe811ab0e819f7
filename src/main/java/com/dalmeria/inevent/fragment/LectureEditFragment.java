package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Edit screen for the current lecture, shown only to admins. Begin and end are kept as UTC
 * calendars built from epoch-second strings. On save it sends only the changed fields to the
 * server, then swaps itself for a LectureFragment.
 */
public class LectureEditFragment extends Fragment {

    private View rootView = null;
    private LectureActivity mainActivity = null;
    private GlobalContents globalContents;
    private Lecture lecture = null;
    private EditText lectureName;
    private EditText lectureDescription;
    private EditText lectureDateBegin;
    private EditText lectureDateEnd;
    private EditText lecturePlace;
    private Calendar dateBegin;
    private Calendar dateEnd;
    private LayoutInflater inflater = null;
    private ViewGroup container = null;
    /**
     * One formatter is shared by both date fields. It uses the default locale's date-time style,
     * and setDates switches it to UTC so the text matches the UTC calendar fields.
     */
    private final DateFormat formatter = DateFormat.getDateTimeInstance();

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        /* Setup Fragment before loading. */
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the save and cancel actions do not
        // appear.
        setHasOptionsMenu(true);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater          The LayoutInflater object that can be used to inflate
     *                          any views in the fragment
     * @param container         If non-null, this is the parent view that the fragment's
     *                          UI should be attached to.  The fragment should not add the view itself,
     *                          but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceSate If non-null, this fragment is being re-constructed
     *                          from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceSate) {

        /* Retrieve the main activity of the app. */
        mainActivity = (LectureActivity) getActivity();

        /* Obtain the application context. */
        globalContents = GlobalContents.getGlobalContents(mainActivity);

        /* Obtain the currently selected lecture. */
        lecture = globalContents.getCurrentLecture();

        /* Keep the inflater and container objects for later use. */
        this.inflater = inflater;
        // These are kept because elaborateView and the picker dialogs inflate layouts with them
        // after onCreateView has returned.
        this.container = container;

        /* Set the title at the tool bar. */
        mainActivity.getSupportActionBar().setTitle(R.string.Lecture);

        /*
         * As only administrators can edit items, check if the current user is
         * an administrator. In case they are not, finish the activity.
         * */
        if (!globalContents.getAuthenticatedUser().isAdmin()) {
            // A non-admin gets no view: the activity is finished and null is returned before
            // anything is inflated.
            mainActivity.finish();
            return null;
        }

        /* Elaborate the fragment's view. */
        return elaborateView();
    }

    /**
     * Method for elaborating the user interface view for further displaying.
     *
     * @return The elaborated user interface view.
     */
    private View elaborateView() {

        /* Inflate the layout for this fragment. */
        rootView = inflater.inflate(R.layout.fragment_lecture_edit, container, false);

        /* Obtain all editable texts from UI. */
        this.lectureName = (EditText) rootView.findViewById(R.id.editTextName);
        this.lectureDescription = (EditText) rootView.findViewById(R.id.editTextDescription);
        this.lectureDateBegin = (EditText) rootView.findViewById(R.id.editTextDateBegin);
        this.lectureDateEnd = (EditText) rootView.findViewById(R.id.editTextDateEnd);
        this.lecturePlace = (EditText) rootView.findViewById(R.id.editTextPlace);

        /*
         * Set the values for the editable texts from the ones collected from
         * database.
         * */
        lectureName.setText(lecture.getName());
        lectureDescription.setText(lecture.getDescription());

        // Must run after the date EditTexts are looked up, since it writes into them and attaches
        // their listeners.
        setDates();
        lecturePlace.setText(lecture.getLocation());

        return rootView;
    }

    /**
     * Loads both dates from the lecture and makes each date field open a date picker followed by a
     * time picker instead of the keyboard.
     */
    private void setDates() {
        /* Retrieve date begin from the database. */
        dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        dateEnd = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Lecture dates are stored as epoch seconds, so they are scaled to milliseconds, e.g.
        // "1500000000" becomes 1500000000000. The millisecond part is therefore always zero, which
        // lets the save step compare by dividing back by 1000.
        dateBegin.setTime(new Timestamp(Long.parseLong(lecture.getDateBegin()) * 1000));
        dateEnd.setTime(new Timestamp(Long.parseLong(lecture.getDateEnd()) * 1000));

        /* Change the formatter by new timezone. */
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        /* Load the date from database into the EditTexts. */
        lectureDateBegin.setText(formatter.format(dateBegin.getTime()));
        lectureDateEnd.setText(formatter.format(dateEnd.getTime()));

        /*
         * Set listeners for the date elements. Whenever they get focused,
         * open a date picker followed by a time picker.
         * */
        lectureDateBegin.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Each listener has its own lock. It guards the clearFocus call below, which fires
            // this same listener again.
            private boolean lock = false;
            private DatePicker datePicker;
            private TimePicker timePicker;

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {

                // hasFocus is not checked. Any focus change not caused by our own clearFocus opens
                // the picker.
                if (!lock) {
                    lock = true;

                    // Focus is dropped right away so the field never keeps focus or raises the
                    // keyboard. The nested callback this triggers sees the lock set and does
                    // nothing.
                    lectureDateBegin.clearFocus();

                    lock = false;

                    /* Add a an alert dialog for picking a date. */
                    View dialog = inflater.inflate(R.layout.dialog_date, container, false);
                    datePicker = (DatePicker) dialog.findViewById(R.id.date);
                    // DatePicker and Calendar.MONTH are both zero-based, so the month passes
                    // through unchanged.
                    datePicker.updateDate(dateBegin.get(Calendar.YEAR),
                            dateBegin.get(Calendar.MONTH),
                            dateBegin.get(Calendar.DAY_OF_MONTH));

                    if (!GlobalContents.oldAsFuckingShit()) {
                        // The selectable range is limited to the current event's begin and end,
                        // converted from seconds to milliseconds like the lecture dates.
                        datePicker.setMinDate(Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000);
                        datePicker.setMaxDate(Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000);
                    }

                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.pickADate)
                            .setView(dialog)
                            .setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Only year, month and day change here. Hour, minute and
                                    // second stay from the previous value until the time dialog
                                    // sets them.
                                    dateBegin.set(Calendar.YEAR, datePicker.getYear());
                                    dateBegin.set(Calendar.MONTH, datePicker.getMonth());
                                    dateBegin.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                    // The text is updated before the time dialog opens. Cancelling
                                    // the time dialog still keeps the new date.
                                    lectureDateBegin.setText(formatter.format(dateBegin.getTime()));

                                    /* Add a an alert dialog for picking a time. */
                                    View dialog = inflater.inflate(R.layout.dialog_time, container, false);
                                    timePicker = (TimePicker) dialog.findViewById(R.id.time);
                                    // HOUR_OF_DAY is 0 to 23, the range setCurrentHour expects.
                                    timePicker.setCurrentHour(dateBegin.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(dateBegin.get(Calendar.MINUTE));

                                    new AlertDialog.Builder(mainActivity)
                                            .setTitle(R.string.pickATime)
                                            .setView(dialog)
                                            .setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                    // Clearing focus commits any value typed into the
                                                    // picker's text fields before they are read.
                                                    timePicker.clearFocus();

                                                    dateBegin.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                                    dateBegin.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                                                    formatter.setCalendar((Calendar) dateBegin.clone());
                                                    lectureDateBegin.setText(formatter.format(dateBegin.getTime()));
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

        // Same flow as the begin field, applied to dateEnd.
        lectureDateEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            private boolean lock = false;
            private DatePicker datePicker;
            private TimePicker timePicker;

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {

                if (!lock) {
                    lock = true;

                    lectureDateEnd.clearFocus();

                    lock = false;

                    /* Add a an alert dialog for picking a date. */
                    View dialog = inflater.inflate(R.layout.dialog_date, container, false);
                    datePicker = (DatePicker) dialog.findViewById(R.id.date);
                    datePicker.updateDate(dateEnd.get(Calendar.YEAR),
                            dateEnd.get(Calendar.MONTH),
                            dateEnd.get(Calendar.DAY_OF_MONTH));

                    if (!GlobalContents.oldAsFuckingShit()) {
                        datePicker.setMinDate(Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000);
                        datePicker.setMaxDate(Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000);
                    }

                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.pickADate)
                            .setView(dialog)
                            .setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    dateEnd.set(Calendar.YEAR, datePicker.getYear());
                                    dateEnd.set(Calendar.MONTH, datePicker.getMonth());
                                    dateEnd.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                    lectureDateEnd.setText(formatter.format(dateEnd.getTime()));

                                    /* Add a an alert dialog for picking a time. */
                                    View dialog = inflater.inflate(R.layout.dialog_time, container, false);
                                    timePicker = (TimePicker) dialog.findViewById(R.id.time);
                                    timePicker.setCurrentHour(dateEnd.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(dateEnd.get(Calendar.MINUTE));

                                    new AlertDialog.Builder(mainActivity)
                                            .setTitle(R.string.pickATime)
                                            .setView(dialog)
                                            .setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                    timePicker.clearFocus();

                                                    dateEnd.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                                    dateEnd.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                                                    formatter.setCalendar((Calendar) dateEnd.clone());
                                                    lectureDateEnd.setText(formatter.format(dateEnd.getTime()));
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

    /**
     * Method for creating the options menu for this specific fragment view.
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater The options menu inflater.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        /* Clean the current menu. */
        menu.clear();

        /* Then, prepare it to add the new one. */
        inflater.inflate(R.menu.edit_lecture, menu);
        // menu.clear above removes items already added by the activity, so only this fragment's
        // edit menu shows.
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Method for handling the selection of the menu items.
     *
     * @param item The menu item that was selected.
     * @return The result of the superclass handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        /* Collect the itemId selected by the user. */
        final int id = item.getItemId();

        /* Act according the itemId collected.*/
        switch (id) {
            // The last case has no break because nothing follows it. Every path ends at the
            // superclass call below.
            case R.id.action_save:

                /* Hide the current keyboard visually. */
                GlobalContents.dismissKeyboard(mainActivity);

                // All the work runs in the constructor. The instance then serves as the Delegate
                // that receives the server's results for each edited field.
                class SaveLecture extends Delegate {

                    /**
                     * counter counts results received. alreadyShown is set once the wrong-date
                     * toast has been shown, so a later final result shows no snackbar.
                     */
                    private int counter = 0;
                    private boolean alreadyShown = false;
                    private List<String> fieldList;

                    public SaveLecture() {

                        /* Collect the lecture being edited. */
                        final Lecture lecture = LectureEditFragment.this.lecture;

                        // The changed-field list must be built before the lecture's values are
                        // overwritten below. Otherwise every comparison would see equal values.
                        fieldList = new ArrayList<>();

                        /* Collect field that were changed. */
                        if (!lecture.getName().equals(lectureName.getText().toString())) {
                            fieldList.add("name");
                        }

                        if (!lecture.getDescription().equals(lectureDescription.getText().toString())) {
                            fieldList.add("description");
                        }

                        // The picked time in milliseconds is truncated to whole seconds. An
                        // untouched date compares equal, e.g. 1500000000000 / 1000 = 1500000000.
                        if (Long.parseLong(lecture.getDateBegin()) != dateBegin.getTimeInMillis() / 1000) {
                            fieldList.add("dateBegin");
                        }

                        if (Long.parseLong(lecture.getDateEnd()) != dateEnd.getTimeInMillis() / 1000) {
                            fieldList.add("dateEnd");
                        }

                        if (!lecture.getLocation().equals(lecturePlace.getText().toString())) {
                            fieldList.add("location");
                        }

                        /* Save the edited values into the current lecture object. */
                        lecture.setName(lectureName.getText().toString());
                        lecture.setDescription(lectureDescription.getText().toString());
                        // Stored back in the same epoch-seconds string form that setDates reads.
                        lecture.setDateBegin(String.valueOf(dateBegin.getTimeInMillis()/1000));
                        lecture.setDateEnd(String.valueOf(dateEnd.getTimeInMillis()/1000));
                        lecture.setLocation(lecturePlace.getText().toString());

                        /* Create a new API object. */
                        final DefAPI api = new DefAPI(this);

                        /* Save to database. */
                        lecture.saveToBD(mainActivity);

                        /* Update the value a the current lecture for the app. */
                        globalContents.setCurrentLecture(lecture);

                        /* Try sending the edited lecture to the server. */
                        try {
                            // Only the names of the changed fields are passed, so the server
                            // receives only those.
                            lecture.edit(globalContents.getAuthenticatedUser().getTokenID(), fieldList.toArray(new String[fieldList.size()]), api);
                        } catch (final NoSuchFieldException e) {
                            // These exceptions are only printed. The screen still switches back to
                            // the lecture view below.
                            e.printStackTrace();
                        } catch (final IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (final IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        mainActivity.currentLecture = lecture;

                        // The edit fragment is removed and a fresh LectureFragment is added in two
                        // separate transactions.
                        mainActivity.getSupportFragmentManager().beginTransaction()
                                .remove(mainActivity.currentFragment).commit();

                        mainActivity.currentFragment = new LectureFragment();
                        ((LectureFragment) mainActivity.currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
                            @Override
                            public void loaded(ScrollView scrollView) {
                                mainActivity.mPullToRefreshLayout.setScrollView(scrollView);
                            }
                        });

                        // Unlike the cancel path, this commit does not fail if the activity's
                        // state has already been saved.
                        mainActivity.getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, mainActivity.currentFragment).commitAllowingStateLoss();
                    }

                    @Override
                    public void requestResults(final boolean hasInternet, final Response<String> response, final JSONObject json, final String value) {

                        /*
                         * Show a Snackbar with message saying content was
                         * updated. This is called by a requestResult so we can
                         * know when every of the method calls has finished. We
                         * only displays the snackbar when all requests finished.
                         * */

                        counter++;

                        /* If we have reached all calls and the snackbar hasn't been shown.*/
                        if (counter == fieldList.size() && !alreadyShown) {

                            /* If has internet, and we didn't had a http request failure. */
                            if (hasInternet) {

                                /* If we received an failed status code from server. */
                                if (response.code() != 200) {
                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

                                /* The lecture was updated perfectly. */
                                } else {

                                    /* Show the message saying the lecture was updated. */
                                    SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
                                }

                            /* We had a failure on the HTTP request. */
                            } else {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }

                        }

                        /* The lecture has been updated but we have wrong dates. */
                        if (hasInternet && response.code() == 406) {
                            alreadyShown = true;
                            ToastHelper.make(R.string.toastCreatedButDateWrong, mainActivity);
                        }
                    }

                    @Override
                    public DefAPI getAPI() {
                        return null;
                    }

                    @Override
                    public Context getContext() {
                        return mainActivity;
                    }
                }
                new SaveLecture();
                break;
            // Cancel drops all edits: the lecture object was never changed, and the view is
            // rebuilt from it.
            case R.id.action_cancel:
                /* Hide the current keyboard visually. */
                GlobalContents.dismissKeyboard(mainActivity);

                mainActivity.getSupportFragmentManager().beginTransaction()
                        .remove(mainActivity.currentFragment).commit();

                mainActivity.currentFragment = new LectureFragment();
                ((LectureFragment) mainActivity.currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
                    @Override
                    public void loaded(ScrollView scrollView) {
                        mainActivity.mPullToRefreshLayout.setScrollView(scrollView);
                    }
                });
                mainActivity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, mainActivity.currentFragment).commit();
        }

        return super.onOptionsItemSelected(item);
    }
}
