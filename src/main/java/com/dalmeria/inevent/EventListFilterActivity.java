/*
 * Lets the user choose an event-list filter, one of five date ranges from a radio group plus an
 * optional single day, and hands it back to the calling screen as an activity result. onCreate
 * restores the previous choice from the "type" and "date" extras and wires the switch, the
 * date-picker dialog and the buttons. Apply, reset and the toolbar home item all go through
 * onBackPressed, which packs the result. The listeners share three fields: calendar holds the day
 * being edited, date is non-null only while a day is selected, and type stays null until reset
 * sets it or onBackPressed reads it from the radio group.
 */
package com.dalmeria.inevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EventListFilterActivity extends ToolbarActivity {

    /**
     * The chosen single day, or null when no day filter applies; it is returned as epoch
     * milliseconds, or -1 when null.
     */
    private Date date = null;
    /**
     * Null until reset forces ALL_EVENTS or onBackPressed derives it from the checked radio
     * button; once non-null it takes precedence over the radio group.
     */
    private Type type = null;
    /**
     * The day shown and edited in the picker; it starts at the current time, or at the incoming
     * "date" extra, and its getTime() feeds both date and the label.
     */
    private Calendar calendar;

    // WIDGETS
    private RadioGroup radioDates;
    private SwitchCompat switchSelectDate;
    private TextView queryDate;
    private Button buttonChangeDate, buttonReset, buttonApply;

    // SDF
    private SimpleDateFormat formatter;

    @Override
    public void onBackPressed() {

        // The radio group is read only when reset has not already set a type; if no button is
        // checked, no case matches and a null type is put into the result.
        if (type == null) {
            switch (radioDates.getCheckedRadioButtonId()) {
                case R.id.radioAllEvents:
                    type = Type.ALL_EVENTS;
                    break;
                case R.id.radioNextEvents:
                    type = Type.NEXT_EVENTS;
                    break;
                case R.id.radioPastEvents:
                    type = Type.PAST_EVENTS;
                    break;
                case R.id.radioToday:
                    type = Type.TODAY;
                    break;
                case R.id.radioTomorrow:
                    type = Type.TOMORROW;
                    break;
            }
        }

        Intent data = new Intent();
        // -1 stands for "no specific day" and matches the check in onCreate when this result is
        // passed back in later.
        data.putExtra("date", date != null ? date.getTime() : -1L);
        data.putExtra("type", type);
        setResult(111, data);
        GlobalContents.slideTransitionFinish(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list_filter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.Filter);

        radioDates = (RadioGroup) findViewById(R.id.radioDates);
        switchSelectDate = (SwitchCompat) findViewById(R.id.switchSelectDate);
        queryDate = (TextView) findViewById(R.id.queryDate);
        buttonChangeDate = (Button) findViewById(R.id.buttonChangeDate);
        buttonReset = (Button) findViewById(R.id.buttonReset);
        buttonApply = (Button) findViewById(R.id.buttonApply);
        calendar = new GregorianCalendar();

        if (getIntent() != null && getIntent().getExtras() != null) {
            Type type = (Type) getIntent().getExtras().get("type");
            Long date = getIntent().getExtras().getLong("date");

            // Bundle.getLong returns 0 for an absent key, so only an explicit -1 means no date.
            // The switch listener is attached further down, so this setChecked does not recolor
            // any button.
            if (date != -1) {
                calendar.setTimeInMillis(date);
                this.date = calendar.getTime();
                switchSelectDate.setChecked(true);
            }

            ((AppCompatRadioButton) findViewById(R.id.radioAllEvents)).setChecked(false);
            // A missing type falls back to ALL_EVENTS, so exactly one of the five buttons is
            // checked after a restore.
            switch (type != null ? type : Type.ALL_EVENTS) {
                case ALL_EVENTS:
                    ((AppCompatRadioButton) findViewById(R.id.radioAllEvents)).setChecked(true);
                    break;
                case NEXT_EVENTS:
                    ((AppCompatRadioButton) findViewById(R.id.radioNextEvents)).setChecked(true);
                    break;
                case PAST_EVENTS:
                    ((AppCompatRadioButton) findViewById(R.id.radioPastEvents)).setChecked(true);
                    break;
                case TODAY:
                    ((AppCompatRadioButton) findViewById(R.id.radioToday)).setChecked(true);
                    break;
                case TOMORROW:
                    ((AppCompatRadioButton) findViewById(R.id.radioTomorrow)).setChecked(true);
                    break;
                default:
                    ((AppCompatRadioButton) findViewById(R.id.radioAllEvents)).setChecked(true);
                    break;
            }
        }

        // Any radio selection turns Apply green; setApplyButtonDisabled relies on this to keep it
        // green.
        radioDates.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setApplyButtonEnabled();
            }
        });

        // A Portuguese default locale gets a day-first pattern with "de"; every other locale gets
        // a month-first pattern. Both use the full month name.
        if (Locale.getDefault().getLanguage().equals("pt")) {
            formatter = new SimpleDateFormat("dd 'de' MMMM - yyyy");
        } else {
            formatter = new SimpleDateFormat("MMMM dd - yyyy");
        }
        // The label shows the calendar's day even while the switch is off.
        queryDate.setText(formatter.format(calendar.getTime()));

        switchSelectDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on takes calendar's current day as the filter. Turning it off
                // clears the day, greys the change-date button and greys Apply only when no radio
                // button is checked.
                if(isChecked) {
                    date = calendar.getTime();
                    setApplyButtonEnabled();
                    setButtonChangeDateColorEnabled();
                } else {
                    date = null;
                    setApplyButtonDisabled();
                    setButtonChangeDateColorDisabled();
                }
            }
        });

        buttonChangeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only while the switch is on, because date is null otherwise.
                if(date == null) {
                    return;
                }

                View layout = getLayoutInflater().inflate(R.layout.dialog_select_date, null, false);
                final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.date);

                // DatePicker months are zero-based, like Calendar.MONTH, so the values pass
                // through unchanged.
                datePicker.updateDate(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );

                new AlertDialog.Builder(EventListFilterActivity.this)
                        .setTitle(R.string.dialog_select_a_date)
                        .setView(layout)
                        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the year, month and day are replaced; the calendar keeps
                                // its time of day. Cancel leaves calendar, date and label
                                // unchanged.
                                calendar.set(Calendar.YEAR, datePicker.getYear());
                                calendar.set(Calendar.MONTH, datePicker.getMonth());
                                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                date = calendar.getTime();

                                queryDate.setText(formatter.format(calendar.getTime()));
                            }
                        }).setNegativeButton(R.string.buttonCancel, null)
                        .create().show();
            }
        });

        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the day and forcing ALL_EVENTS makes onBackPressed skip the radio
                // group, so the result is "all events, no day" whatever is checked.
                date = null;
                type = Type.ALL_EVENTS;
                onBackPressed();
            }
        });

        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Only the text color changes; the button stays clickable in every state.
     */
    public void setApplyButtonEnabled() {
        if (buttonApply != null) {
            buttonApply.setTextColor(ContextCompat.getColor(this, R.color.infoBoxGreen));
        }
    }

    public void setApplyButtonDisabled() {

        // Apply stays green while any radio button is checked (any id other than -1).
        if (radioDates.getCheckedRadioButtonId() != -1) {
            return;
        }

        if (buttonApply != null) {
            buttonApply.setTextColor(ContextCompat.getColor(this, R.color.textHeader));
        }
    }

    /**
     * The enabled color is textHeader and the disabled color is textDisabled; the button's click
     * handler checks date itself.
     */
    public void setButtonChangeDateColorEnabled() {
        if (buttonChangeDate != null) {
            buttonChangeDate.setTextColor(ContextCompat.getColor(this, R.color.textHeader));
        }
    }

    public void setButtonChangeDateColorDisabled() {
        if (buttonChangeDate != null) {
            buttonChangeDate.setTextColor(ContextCompat.getColor(this, R.color.textDisabled));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Switching company clears the task and opens the company selector, so this screen
            // finishes without packing a filter result.
            case R.id.item_switch_company:
                Intent intent = new Intent(this, CompanySelectorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The enum is passed through intent extras as a Serializable and cast back in onCreate.
     */
    public enum Type {
        ALL_EVENTS,
        NEXT_EVENTS,
        PAST_EVENTS,
        TODAY,
        TOMORROW
    }
}
