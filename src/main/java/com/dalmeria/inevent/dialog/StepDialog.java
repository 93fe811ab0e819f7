/*
 * A wizard-style dialog that shows a list of steps one at a time, each with a title, a content
 * view and a flag for hiding the shared controls. Callers add steps and then call show(); the
 * positive, back and negative buttons drive next(), previous() and dismiss(). Those three methods
 * share the step index and step list, and each move ends in draw(), which swaps the step's view
 * into one container. A change listener can veto a move, a changed listener hears about completed
 * moves, a show listener hears each draw, and a dismiss listener hears each dismiss().
 */
package com.dalmeria.inevent.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

public class StepDialog {

	/**
	 * Shared by every StepDialog, so auto-assigned ids keep rising across dialogs instead of
	 * restarting at 0; explicit ids neither advance it nor are checked against it.
	 */
	private static int counter = 0;

	public interface OnStepDismissListener {
		public void onDismiss();
	}


	public interface OnStepShowListener {
		public void onShow(Step step);
	}


	private OnStepShowListener onStepShowListener = null;

	public interface OnStepChangeListener {
		/**
		 * @param step Showing step object
		 * @return boolean Whether the step is allowed to change
		 */
		public boolean onChange(Step step);
	}


	/**
	 * Consulted by both next() and previous() with the step being left, before the index moves;
	 * returning false leaves the dialog unchanged.
	 */
	private OnStepChangeListener onStepChangeListener = null;

	public interface OnStepChangedListener {
		public void onNext(Step step);
		public void onPrevious(Step step);
		public void onComplete();
	}


	private OnStepChangedListener onStepChangedListener = null;

	private OnStepDismissListener onStepDismissListener = null;


	private AlertDialog.Builder alertDialogBuilder = null;
	private AlertDialog alertDialog = null;
	private View view;

	/**
	 * Index of the step on screen; next() lets it reach stepList.size() once, which is treated as
	 * completion.
	 */
	private int step = 0;
	private boolean previousAllowed = true;
	private List<Step> stepList = new ArrayList<>();

	public class Step {
		public String title;
		public View view;
		/**
		 * When true, draw() hides the control row, so moving on from this step is left to code
		 * outside that row.
		 */
		public boolean manual;

		public int id;

		public Step(String title, View view) {
			this.title = title;
			this.view = view;
			this.manual = false;
			this.id = counter++;
		}

		public Step(String title, View view, boolean manual) {
			this.title = title;
			this.view = view;
			this.manual = manual;
			this.id = counter++;
		}

		public Step(String title, View view, boolean manual, int id) {
			this.title = title;
			this.view = view;
			this.manual = manual;
			this.id = id;
		}
	}

	/**
	 * The dialog is built here with the step layout inflated without a parent; every later lookup
	 * goes through this one view.
	 */
	public StepDialog(Context context) {
		alertDialogBuilder = new AlertDialog.Builder(context);
		view = LayoutInflater.from(context).inflate(R.layout.dialog_step, null, false);
		alertDialog = alertDialogBuilder.setView(view).create();
	}

	public StepDialog(Context context, boolean previousAllowed) {
		this(context);
		this.previousAllowed = previousAllowed;
	}


	public StepDialog addStep(String title, View view) {
		stepList.add(new Step(title, view));

		return this;
	}

	public StepDialog addStep(String title, View view, boolean manual) {
		stepList.add(new Step(title, view, manual));

		return this;
	}

	public StepDialog addStep(String title, View view, boolean manual, int id) {
		stepList.add(new Step(title, view, manual, id));

		return this;
	}

	/**
	 * The dialog already exists from the constructor, so this only returns this for chaining.
	 */
	public StepDialog create() {
		if (alertDialog != null) {
		}

		return this;
	}

	public void show() {
		// With no steps there is nothing to draw, so the dialog is not shown at all.
		if (stepList.size() == 0) {
			return;
		}

		view.findViewById(R.id.buttonBack).setOnClickListener(new OnBackButtonClickListener());

		alertDialog.show();

		view.findViewById(R.id.positive_button).setOnClickListener(new OnPositiveButtonClickListener());

		view.findViewById(R.id.negative_button).setOnClickListener(new OnNegativeButtonClickListener());

		// Let the dialog's inputs receive focus and show the soft keyboard
		Window window = alertDialog.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Step index starts at 0, so the first step is drawn and the back button is hidden. next()
		// only re-shows it when previousAllowed is true.
		step = 0;
		view.findViewById(R.id.buttonBack).setVisibility(View.GONE);
		Button button = (Button) view.findViewById(R.id.positive_button);
		// With a single step the button reads as done from the start, since one next() from index
		// 0 completes.
		button.setText(stepList.size() == 1 ? R.string.dialog_step_im_done : R.string.dialog_step_next);
		button.invalidate();
		draw(0);
	}


	public void dismiss() {
		alertDialog.dismiss();

		if (onStepDismissListener != null) {
			onStepDismissListener.onDismiss();
		}
	}

	public void next() {
		if (onStepChangeListener != null) {
			if (!onStepChangeListener.onChange(stepList.get(step))) {
				return;
			}
		}


		++step;

		if (previousAllowed) {
			view
					.findViewById(R.id.buttonBack)
					.setVisibility(View.VISIBLE);
		}


		// Example: with three steps, next() on index 2 makes step 3 equal the size, so the dialog
		// closes and onNext gets the step at index 2 before onComplete; dismiss() runs first, so
		// the dismiss listener fires before both.
		if (step == stepList.size()) {
			dismiss();

			if (onStepChangedListener != null) {
				onStepChangedListener.onNext(stepList.get(step-1));
				onStepChangedListener.onComplete();
			}

		} else {
			// Landing on the last index relabels the button so the next press completes, e.g.
			// moving to index 2 of three steps.
			if (step + 1 == stepList.size()) {
				Button button = (Button) view.findViewById(R.id.positive_button);
				button.setText(R.string.dialog_step_im_done);
				button.invalidate();
			}

			draw(step);

			if (onStepChangedListener != null) {
				// onNext receives the step just left, not the newly drawn one, which draw()
				// already passed to the show listener.
				onStepChangedListener.onNext(stepList.get(step-1));
			}
		}
	}

	public void previous() {
		if (onStepChangeListener != null) {
			if (!onStepChangeListener.onChange(stepList.get(step))) {
				return;
			}
		}


		// Decrementing to 0 hides back again; if previous() runs at index 0 the index drops to -1,
		// is reset, and nothing is redrawn, though the change listener was already consulted.
		if (--step == 0) {
			view
					.findViewById(R.id.buttonBack)
					.setVisibility(View.GONE);
		}

		if (step < 0) {
			step = 0;
			return;
		}

		// Any step before the last is not final, so the button goes back to reading next.
		Button button = (Button) view.findViewById(R.id.positive_button);
		button.setText(R.string.dialog_step_next);
		button.invalidate();

		draw(step);

		if (onStepChangedListener != null) {
			// onPrevious receives the step just left, at index step + 1.
			onStepChangedListener.onPrevious(stepList.get(step+1));
		}
	}

	/**
	 * removeAllViewsInLayout drops the old child without requesting a layout pass; the following
	 * addView requests one. Each Step view is removed before it is re-added on a later visit.
	 */
	private void draw(int step) {
		Step s = stepList.get(step);


		((ViewGroup) view.findViewById(R.id.container))
				.removeAllViewsInLayout();

		((ViewGroup) view.findViewById(R.id.container))
				.addView(s.view);

		((TextView) view.findViewById(R.id.textTitle))
				.setText(s.title);

		if (s.manual) {
			view.findViewById(R.id.layout_controls).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.layout_controls).setVisibility(View.VISIBLE);
		}


		// Fires after the view and title are in place, including the first draw from show().
		if (onStepShowListener != null) {
			onStepShowListener.onShow(s);
		}
	}

	public StepDialog setOnStepShowListener(OnStepShowListener listener) {
		this.onStepShowListener = listener;
		return this;
	}

	public StepDialog setOnStepChangeListener(OnStepChangeListener listener) {
		this.onStepChangeListener = listener;
		return this;
	}

	public StepDialog setOnStepChangedListener(OnStepChangedListener listener) {
		this.onStepChangedListener = listener;
		return this;
	}

	private class OnPositiveButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			StepDialog.this.next();
		}
	}

	private class OnNegativeButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			StepDialog.this.dismiss();
		}
	}

	private class OnBackButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			StepDialog.this.previous();
		}
	}


	public OnStepDismissListener getOnStepDismissListener() {
		return onStepDismissListener;
	}

	/**
	 * Called from dismiss(), which both the negative button and completion in next() go through.
	 */
	public StepDialog setOnStepDismissListener(OnStepDismissListener listener) {
		this.onStepDismissListener = listener;
		return this;
	}

}
