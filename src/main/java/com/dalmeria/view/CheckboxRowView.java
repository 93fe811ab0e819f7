/*
 * Shows a list of Option objects as checkboxes in a RowLayout and keeps each Option's checked flag
 * equal to its box. setOptionList creates the boxes, and each box's change handler updates the
 * matching Option and hands the listener every option that is now checked.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import ventbundle.ventbundle.R;

public class CheckboxRowView extends RowLayout {

    public static class Option {

        public Option(String value, String text)
        {
            this.value = value;
            this.text = text;
            this.checked = false;
        }

        public Option(String value, String text, boolean checked)
        {
            this.value = value;
            this.text = text;
            this.checked = checked;
        }

        public String value;
        public String text;
        public boolean checked;
    }

    /**
     * Holds the caller's list itself, so its Option objects get their checked flags changed in
     * place.
     */
    private List<Option> optionList;
    private OnCheckedChangeListener onCheckedChangeListener;

    public CheckboxRowView(Context context, AttributeSet attribute) {
        super(context, attribute);
        init();
    }

    private void init() {
        optionList = new ArrayList<>();
        onCheckedChangeListener = null;
    }

    public void setOptionList(List<Option> optionList) {
        this.optionList = optionList;

        // Clearing first lets a second call replace the boxes instead of adding to them.
        this.removeAllViews();

        for(Option option : this.optionList) {

            CheckBox checkbox = new CheckBox(getContext());
            checkbox.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            checkbox.setGravity(Gravity.CENTER_VERTICAL);
            checkbox.setBackgroundResource(R.drawable.radio_list_view_button);
            checkbox.setPadding(12,0,0,0);

            checkbox.setText(option.text);
            // The tag links the box back to its Option for the change handler.
            checkbox.setTag(option);
            // Set before the listener is attached, so the starting state does not trigger a
            // callback.
            checkbox.setChecked(option.checked);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    Option compoundButtonOption = (Option) compoundButton.getTag();

                    for (Option option : optionList) {
                        // Options are matched by value, not by object; if two share a value,
                        // toggling the second updates only the first, since the loop stops at the
                        // first match.
                        if (compoundButtonOption.value.equals(option.value)) {
                            option.checked = checked;

                            if (onCheckedChangeListener != null) {
                                // The listener gets a new list of all checked options in list
                                // order, empty when none are checked.
                                onCheckedChangeListener.onCheckedChange(getCheckedOptions());
                            }

                            break;
                        }
                    }

                }

            });

            this.addView(checkbox);

        }

    }

    private List<Option> getCheckedOptions() {
        List<Option> checkedOptions = new ArrayList<>();

        for (Option option : optionList) {
            if (option.checked) {
                checkedOptions.add(option);
            }
        }

        return checkedOptions;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }


    public interface OnCheckedChangeListener {
        void onCheckedChange(List<Option> checkedOptions);
    }

}
