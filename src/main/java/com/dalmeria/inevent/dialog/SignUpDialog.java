/*
 * An alert dialog that holds a sign-up form with name, username and password inputs and exposes
 * those inputs and its positive and negative buttons to callers. Setting a view, directly or
 * through inflate, looks up the three inputs, so their getters return null until a view is set.
 * The button references are captured inside a wrapping show listener, so they stay null until
 * setOnShowListener has been called and the dialog has actually been shown.
 */
package com.dalmeria.inevent.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmeria.inevent.R;

public class SignUpDialog extends android.support.v7.app.AlertDialog {

	private int layoutId;
	private EditText editName, editUsername, editPassword;
	private android.widget.Button buttonPositive, buttonNegative;

	public SignUpDialog(Context context) {
		super(context);
	}

	public SignUpDialog(Context context, int themeResId, int layoutId) {
		super(context, themeResId);

		this.layoutId = layoutId;
	}

	public SignUpDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener, int layoutId) {
		super(context, cancelable, cancelListener);

		this.layoutId = layoutId;
	}

	public SignUpDialog setLayout(int id) {
		this.layoutId = id;
		return this;
	}

	/**
	 * Inflates the sign-up layout without attaching it to the container and routes it through
	 * setView, so the input lookup happens in one place.
	 */
	public SignUpDialog inflate(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.dialog_signup, container, false);
		setView(view);
		return this;
	}

	@Override
	public void setView(View view) {
		super.setView(view);

		// The lookups repeat on every setView call, so the fields follow the most recently set
		// view; a view lacking one of these ids leaves that field null.
		editName = (EditText) view.findViewById(R.id.editName);
		editUsername = (EditText) view.findViewById(R.id.editUsername);
		editPassword = (EditText) view.findViewById(R.id.editPassword);
	}

	@Override
	public void setOnShowListener(final android.content.DialogInterface.OnShowListener listener) {
		// The caller's listener is wrapped so the buttons are captured first, because getButton
		// only yields them once the dialog is showing; a null listener still gets the capture.
		super.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(android.content.DialogInterface dialog) {
				buttonPositive = getButton(BUTTON_POSITIVE);
				buttonNegative = getButton(BUTTON_NEGATIVE);
				if (listener != null) {
					listener.onShow(dialog);
				}
			}
		});
	}

	public EditText getEditName() {
		return editName;
	}

	public EditText getEditUsername() {
		return editUsername;
	}

	public EditText getEditPassword() {
		return editPassword;
	}

	public android.widget.Button getButtonPositive() {
		return buttonPositive;
	}

	public android.widget.Button getButtonNegative() {
		return buttonNegative;
	}


}
