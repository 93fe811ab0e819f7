/*
 * A vertical radio group built from a list of Option values, exposing the value of the checked
 * option. setOptionList turns each Option into a RadioButton that carries that Option as its tag.
 * An internal RadioGroup listener reads the tag to update the current value and passes the Option
 * to this class's own listener. setValue searches the existing buttons, so it only takes effect
 * after setOptionList has been called.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import ventbundle.ventbundle.R;

public class RadioListView extends RadioGroup {

    private List<Option> optionList;

    private String value;

    /**
     * This holds the class's own listener interface, not RadioGroup's. It is set through the
     * overload declared below.
     */
    private OnCheckedChangeListener onCheckedChangeListener;

    public RadioListView(Context context) {
		super(context);
        init();
	}
	
	public RadioListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
	}

    private void init() {
        this.optionList = new ArrayList<Option>();
        this.value = null;
        this.onCheckedChangeListener = null;

        this.setOrientation(RadioGroup.VERTICAL);

        // Because the argument is a RadioGroup.OnCheckedChangeListener, overload resolution calls
        // the base RadioGroup method, not the overload declared in this class.
        this.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tag is the Option attached in setOptionList. checkedId refers to one of
                // those buttons, or is -1 when the selection is cleared.
                if (checkedId == -1) {
                    // When the selection is cleared, the value is reset but the listener is not
                    // notified.
                    value = null;
                    return;
                }
                Option option = (Option) group.findViewById(checkedId).getTag();

                value = option.value;

                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChange(option);
                }
            }
        });
    }

    public void setOptionList(List<Option> options) {
        // Replacing the options clears the value without a callback, because the buttons are
        // removed rather than unchecked.
        this.value = null;
        this.optionList = options;
        this.removeAllViews();

        for (Option option : optionList) {
            RadioButton radioButton = new RadioButton(getContext());
            // Here LayoutParams is RadioGroup.LayoutParams. The arguments -1 and -2 are
            // MATCH_PARENT width and WRAP_CONTENT height, and the margins and padding are in
            // pixels.
            LayoutParams lparams = new LayoutParams(-1, -2);
            lparams.setMargins(0, 8, 0, 8);
            radioButton.setLayoutParams(lparams);
            radioButton.setGravity(Gravity.TOP);
            radioButton.setBackgroundResource(R.drawable.radio_list_view_button);
            radioButton.setPadding(12, 5, 0, 0);
            radioButton.setText(option.text);
            // The tag is how the check listener and setValue map a button back to its Option.
            radioButton.setTag(option);
            this.addView(radioButton);
        }
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        // Only the first button whose option value equals the argument is checked. Checking it
        // fires the group listener, which updates value and notifies the listener; if nothing
        // matches, the current selection stays as it is.
        for (int i = 0; i < getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) getChildAt(i);

            if (((Option) radioButton.getTag()).value.equals(value)) {
                radioButton.setChecked(true);
                break;
            }
        }
    }

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.onCheckedChangeListener = listener;
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChange(Option option);
	}

	public static class Option {
		public String value;
		public String text;
		public boolean checked;

		public Option(String value, String text) {
			this.value = value;
			this.text = text;
			this.checked = false;
		}

		public Option(String value, String text, boolean checked) {
			this.value = value;
			this.text = text;
			this.checked = checked;
		}
	}
}
