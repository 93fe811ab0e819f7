package com.dalmeria.inevent.dialog;

import android.content.Context;

import com.dalmeria.inevent.content.Lecture;

/**
 * StepDialog of the quick actions. Its first step picks a lecture, which the later steps read back.
 */
public class QuickActionsStepDialog extends StepDialog {

	private Lecture lecture;

	public QuickActionsStepDialog(Context context) {
		super(context);
	}

	public Lecture getLecture() {
		return lecture;
	}

	public void setLecture(Lecture lecture) {
		this.lecture = lecture;
	}
}
