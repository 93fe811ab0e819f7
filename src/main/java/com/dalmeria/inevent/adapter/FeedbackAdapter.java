/*
 * Renders a list of feedback questions, one row per Data, and writes each answer back into that
 * Data's value string as the user edits. getView inflates a row once and caches its widgets in a
 * ViewHolder. On every bind it shows only the widget that matches the question type: a text field,
 * a rating bar, a yes/no radio group or a radio option list. Because rows are recycled, each bind
 * detaches the listeners left by the previous Data before setting widget state, then attaches new
 * ones that close over the current Data. Callers read the answers back through getDataList after
 * setDataList has supplied the questions.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.view.RadioListView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends BaseAdapter
{
    private Activity activity;
    /**
     * Starts empty, so getCount returns 0 until setDataList is called. getItem and getItemId index
     * straight into this list, so a position outside it throws.
     */
    private List<Data> dataList = new ArrayList<>();

    public FeedbackAdapter(Activity activity)
    {
        this.activity = activity;
    }

    private class ViewHolder
    {
        public TextView answerTitle;
        public EditText answerText;
        public RatingBar answerInteger;
        public RadioGroup answerBool;
        public RadioListView answersOptions;
        /**
         * Swapped on every bind. The single TextWatcher attached when the row is inflated forwards
         * text through whatever listener is stored here, which is how one watcher serves every
         * Data the recycled row shows.
         */
        public OnTextChangedListener onTextChangedListener;
    }

    private abstract class OnTextChangedListener {
        public abstract void onChanged(String value);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder viewHolder;

        if(convertView == null)
        {
            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied.
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_feedback, null);

            viewHolder = new ViewHolder();

            viewHolder.answerTitle = (TextView) convertView.findViewById(R.id.answerTitle);
            viewHolder.answerText = (EditText) convertView.findViewById(R.id.answerText);
            viewHolder.answerInteger = (RatingBar) convertView.findViewById(R.id.answerInteger);
            viewHolder.answerBool = (RadioGroup) convertView.findViewById(R.id.answerBool);
            viewHolder.answersOptions = (RadioListView) convertView.findViewById(R.id.answersOptions);

            // Mantém a posição do cursor ao editar o texto
            viewHolder.answerText.addTextChangedListener(new TextWatcher() {

                // Holds the text as it was just before the current edit, so afterTextChanged can
                // tell whether the text grew or shrank.
                private String previous = "";

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    previous = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    int selectionStart = viewHolder.answerText.getSelectionStart();
                    int selectionEnd = viewHolder.answerText.getSelectionEnd();

                    if (s != null && previous != null){

                        // The watcher is detached while the selection is adjusted and re-attached
                        // afterwards, so it does not run again on its own changes.
                        viewHolder.answerText.removeTextChangedListener(this);

                        // When the text grew, the cursor is kept where it is. For example, "abc"
                        // with "d" typed at the end gives length 4 and selectionStart 4, so the
                        // cursor is set to 4.
                        if(s.toString().length() > previous.length()) {

                            if (selectionStart == s.length()) { // cursor está no final da string

                                viewHolder.answerText.setSelection(s.length());

                            }
                            else if (selectionStart < s.length()) { // cursor está em qualquer posição menos final

                                viewHolder.answerText.setSelection(selectionStart);
                            }

                        } else {
                            // When the text shrank or kept its length, a range selection collapses
                            // to the end, a caret after position 0 stays put, and a caret at 0
                            // moves to the end. For example, deleting one character from "abcd"
                            // with the caret ending at 2 leaves it at 2.
                            if (selectionStart < selectionEnd) { //seleção

                                viewHolder.answerText.setSelection(s.length());

                            } else if (selectionStart == selectionEnd && selectionStart > 0) { //posicionamento de cursor apenas

                                viewHolder.answerText.setSelection(selectionStart);

                            } else if (selectionStart == selectionEnd && selectionStart == 0) { //cursor no início
                                viewHolder.answerText.setSelection(s.length());
                            }

                        }

                        viewHolder.answerText.addTextChangedListener(this);

                    }

                    // Runs on every text change, including the setText done while binding, so the
                    // current Data is updated even without user input.
                    if (viewHolder.onTextChangedListener != null && s != null) {
                        viewHolder.onTextChangedListener.onChanged(s.toString());
                    }

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

            });

            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder) convertView.getTag();

        final Data data = dataList.get(position);

        viewHolder.answerText.requestFocusFromTouch();

        viewHolder.answerTitle.setText(data.title);

        switch(data.type)
        {
            case TEXT:
                viewHolder.answerText.setVisibility(View.VISIBLE);
                viewHolder.answerInteger.setVisibility(View.GONE);
                viewHolder.answerBool.setVisibility(View.GONE);
                viewHolder.answersOptions.setVisibility(View.GONE);

                viewHolder.answerInteger.setOnRatingBarChangeListener(null);
                viewHolder.answerBool.setOnCheckedChangeListener(null);
              
                // Set before the setText below, so the watcher's call during that setText already
                // writes into this Data.
                viewHolder.onTextChangedListener = new OnTextChangedListener() {
                    @Override
                    public void onChanged(String value) {
                        data.value = value;
                    }
                };

                // A stored "0" is shown as an empty field. Since the watcher fires on that
                // setText, data.value then becomes "" rather than "0".
                if(data.value.equals("0"))
                    viewHolder.answerText.setText("");
                else
                    viewHolder.answerText.setText(data.value);

                break;

            case INTEGER:
                viewHolder.answerText.setVisibility(View.GONE);
                viewHolder.answerInteger.setVisibility(View.VISIBLE);
                viewHolder.answerBool.setVisibility(View.GONE);
                viewHolder.answersOptions.setVisibility(View.GONE);

                // The old listener still points at the previous Data. Clearing it before setRating
                // keeps this programmatic change from being written into that Data.
                viewHolder.answerInteger.setOnRatingBarChangeListener(null);
                // data.value must parse as a number here, or Float.parseFloat throws
                // NumberFormatException.
                viewHolder.answerInteger.setRating(Float.parseFloat(data.value));

                viewHolder.answerBool.setOnCheckedChangeListener(null);
                viewHolder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // The rating is truncated to a whole number before being stored, so 3.5 is
                        // saved as "3".
                        data.value = String.valueOf(((int) rating));
                    }
                });

                viewHolder.onTextChangedListener = null;

                break;

            case BOOL:
                viewHolder.answerText.setVisibility(View.GONE);
                viewHolder.answerInteger.setVisibility(View.GONE);
                viewHolder.answerBool.setVisibility(View.VISIBLE);
                viewHolder.answersOptions.setVisibility(View.GONE);

                // Cleared before check() for the same reason as the rating bar: check fires the
                // listener, which would otherwise write into the previously bound Data.
                viewHolder.answerBool.setOnCheckedChangeListener(null);
                // Only "1" selects yes; any other value, including "0" or an empty string, selects
                // no.
                if(data.value.equals("1"))
                    viewHolder.answerBool.check(R.id.radioYes);
                else
                    viewHolder.answerBool.check(R.id.radioNo);

                viewHolder.answerInteger.setOnRatingBarChangeListener(null);
                viewHolder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Stored back as "1" for yes and "0" for anything else, the same encoding
                        // read above.
                        data.value = (checkedId == R.id.radioYes) ? "1" : "0";
                    }
                });

                viewHolder.onTextChangedListener = null;

                break;

            case MULTIPLE:
                viewHolder.answerText.setVisibility(View.GONE);
                viewHolder.answerInteger.setVisibility(View.GONE);
                viewHolder.answerBool.setVisibility(View.GONE);
                viewHolder.answersOptions.setVisibility(View.VISIBLE);

                // Each Option becomes a RadioListView option whose key is the numeric option ID as
                // a string and whose label is the option text.
                List<RadioListView.Option> options = new ArrayList<>();

                for(Option currentOption : data.options)
                    options.add(new RadioListView.Option(String.valueOf(currentOption.feedbackOptionID), currentOption.feedbackOptionText));

                viewHolder.answersOptions.setOnCheckedChangeListener(new RadioListView.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(RadioListView.Option option) {
                        Log.d("AAA", option.text);
                    }
                });

                viewHolder.answersOptions.setOptionList(options);

                break;
            case SELECT:
                viewHolder.answerText.setVisibility(View.GONE);
                viewHolder.answerInteger.setVisibility(View.GONE);
                viewHolder.answerBool.setVisibility(View.GONE);
                viewHolder.answersOptions.setVisibility(View.VISIBLE);

                List<RadioListView.Option> selectOptions = new ArrayList<>();

                for(Option currentOption : data.options)
                    selectOptions.add(new RadioListView.Option(String.valueOf(currentOption.feedbackOptionID), currentOption.feedbackOptionText));

                viewHolder.answersOptions.setOnCheckedChangeListener(new RadioListView.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(RadioListView.Option option) {
                        Log.d("AAA", option.text);
                    }
                });

                viewHolder.answersOptions.setOptionList(selectOptions);

                break;
        }

        return convertView;
    }

    public enum TYPE
    {
        BOOL,
        INTEGER,
        TEXT,
        MULTIPLE,
        SELECT
    }

    /**
     * One question and its answer. value carries the answer as a string for every type: free text
     * for TEXT, a whole number for INTEGER and "1" or "0" for BOOL. feedbackID doubles as the
     * row's item ID.
     */
    public static class Data
    {
        public String title;
        public TYPE type;
        public List<Option> options;
        public String value;
        public boolean required;
        public int feedbackID;
    }

    public static class Option
    {
        public int feedbackOptionID;
        public String feedbackOptionText;

        @Override
        public String toString() {
            // Returns only the text, so the option shows its label wherever it is rendered through
            // toString.
            return feedbackOptionText;
        }
    }

    /**
     * Returns the list held by the adapter, not a copy made here. Its value fields already hold
     * whatever the listeners wrote as the user answered.
     */
    public List<Data> getDataList() {
        return dataList;
    }

    /**
     * Replaces the list reference and asks the attached view to rebind every row from it.
     */
    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return dataList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Uses the question's feedbackID as the row ID, so IDs are unique only if the caller's
        // feedbackIDs are.
        return dataList.get(position).feedbackID;
    }
}
