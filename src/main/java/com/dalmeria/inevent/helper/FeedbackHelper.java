/*
 * Loads feedback questions through EventBus requests, turns the JSON reply into Data items, builds
 * one input row per item inside a ViewGroup, then checks and packs the answers for submission.
 * loadFeedback posts a request event, and the matching result event arrives on the main thread,
 * where handleFeedbackResult parses it and hands the list to the FeedbackListener. The caller then
 * passes that list to buildFeedbackViews, whose widgets write each answer straight back into the
 * shared Data.value strings. Child questions are linked to a parent through parentID and
 * parentFork, and view tags are used to show or hide them as the parent's value changes.
 * actionSendFeedback validates those same Data objects against the built views and, when no
 * required answer is empty, gives a JSON array of answers to the listener.
 */
package com.dalmeria.inevent.helper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.view.CheckboxRowView;
import com.dalmeria.view.RadioListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * Holds only the listener. The Data list belongs to the caller and is passed into each build,
 * validate and send call, so the same list objects must be used across those calls for answers to
 * carry over.
 */
public class FeedbackHelper {

	/**
	 * Receives every load outcome, build outcome and submitted answer array produced by this
	 * helper.
	 */
	private FeedbackListener feedbackListener;
	
	public FeedbackHelper(FeedbackListener listener) {
		feedbackListener = listener;
        // Registering on the default bus lets the @Subscribe methods below receive results. Every
        // registered helper receives each result event posted on that bus, whichever helper sent
        // the request.
        EventBusHelper.register(EventBus.getDefault(), this);
	}

    /**
     * Posts one request event per selection. event and form share the selection request and differ
     * only in the "event" or "registration" string. activity passes the id as an Integer, while
     * the other cases pass it as a String.
     */
    public void loadFeedback(SELECTION selection, Person person, Integer id) {
        switch (selection) {
            case event: {
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(person, String.valueOf(id), "event"));
                break;
            }
            case activity: {
                EventBus.getDefault().post(new FeedbackService.GetFeedbackEvent(person, id));
                break;
            }
            case meeting: {
                EventBus.getDefault().post(new FeedbackService.GetMeetingFeedbackEvent(person, String.valueOf(id)));
                break;
            }
            case form: {
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(person, String.valueOf(id), "registration"));
                break;
            }
            case single: {
                EventBus.getDefault().post(new FeedbackService.GetSingleFeedbackEvent(person, String.valueOf(id)));
                break;
            }
        }
    }

    /**
     * The four result handlers differ only in the event type. Each hands its Retrofit response to
     * handleFeedbackResult and runs on the main thread, as the annotation requires, so listener
     * callbacks may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackEvent(FeedbackService.GotFeedbackEvent gotFeedbackEvent) {
        handleFeedbackResult(gotFeedbackEvent.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackBySelectionEvent(FeedbackService.GotFeedbackBySelectionEvent gotFeedbackBySelectionEvent) {
        handleFeedbackResult(gotFeedbackBySelectionEvent.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMeetingFeedbackEvent(FeedbackService.GotMeetingFeedbackEvent gotMeetingFeedbackEvent) {
        handleFeedbackResult(gotMeetingFeedbackEvent.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSingleFeedbackEvent(FeedbackService.GotSingleFeedbackEvent gotSingleFeedbackEvent) {
        handleFeedbackResult(gotSingleFeedbackEvent.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFeedbackErrorEvent(FeedbackService.GetFeedbackErrorEvent getFeedbackErrorEvent) {
        // A failed request and a reply without feedback both end in feedbackLoadError, so the
        // listener cannot tell them apart.
        feedbackListener.feedbackLoadError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoFeedbackAvaible(FeedbackService.NoFeedbackAvaibleEvent noFeedbackAvaibleEvent) {
        feedbackListener.feedbackLoadError();
    }

    /**
     * Maps the server's type string to TYPE. Any other string returns null, and
     * handleFeedbackResult then drops that item from the list.
     */
    private TYPE getTypeForString(String type) {

        switch (type) {
            case "numeric": {
                return TYPE.NUMERIC;
            }
            case "bool": {
                return TYPE.BOOL;
            }
            case "integer": {
                return TYPE.INTEGER;
            }
            case "text": {
                return TYPE.TEXT;
            }
            case "multiple": {
                return TYPE.MULTIPLE;
            }
            case "select": {
                return TYPE.SELECT;
            }
            case "cpf": {
                return TYPE.CPF;
            }
            case "passport": {
                return TYPE.PASSPORT;
            }
            case "datetime": {
                return TYPE.DATETIME;
            }
        }

        return null;
    }

    /**
     * Reads the body as an object whose "data" array holds one question per element. A null body
     * gives an empty list, which is still reported through feedbackLoadSuccess and not as an
     * error. The fields read without a has() check must be present, or Gson's get returns null and
     * the getAs call throws.
     */
    private void handleFeedbackResult(Response<JsonElement> response) {
        List<Data> feedbackList = new ArrayList<>();

        if (response.body() != null) {
            JsonArray dataArray = response.body().getAsJsonObject().getAsJsonArray("data");
            for (int i = 0; i < dataArray.size(); i++) {
                JsonObject feedbackObject = dataArray.get(i).getAsJsonObject();

                Data data = new Data();

                // feedbackID is read as a string and then parsed, so "12" becomes 12. A
                // non-numeric value throws NumberFormatException.
                data.feedbackID = Integer.parseInt(feedbackObject.get("feedbackID").getAsString());
                data.title = feedbackObject.get("text").getAsString();
                data.subtitle = feedbackObject.get("subtitle").getAsString();

                // A failed translation is swallowed and leaves the untranslated title and subtitle
                // set just above. A failed cast, when translations is not an array, is caught by
                // the same block.
                try {
                    if (feedbackObject.has("translations")) {
                        JsonArray translations = (JsonArray) feedbackObject.get("translations");

                        data.title = AbstractModel.getTranslatedObject(translations, "text", data.title);
                        data.subtitle = AbstractModel.getTranslatedObject(translations, "subtitle", data.subtitle);
                    }
                } catch (Exception e) {
                }

                data.value = feedbackObject.get("value").getAsString();
                // Without a required field the item stays optional, because the boolean defaults
                // to false. Only the exact string "1" makes an item required.
                if (feedbackObject.has("required")) {
                    data.required = feedbackObject.get("required").getAsString().equals("1");
                }
                data.parentID = feedbackObject.get("parentID").getAsString();
                data.parentFork = feedbackObject.get("parentFork").getAsString();
                data.type = getTypeForString(feedbackObject.get("type").getAsString());

                // Only SELECT and MULTIPLE items get an options list. For other types options
                // stays null, and addViews reads it only in those two cases.
                if (data.type != null) {
                    if (data.type == TYPE.SELECT || data.type == TYPE.MULTIPLE) {
                        data.options = new ArrayList<>();
                        JsonArray optionsArray = feedbackObject.getAsJsonArray("options");
                        for (int ii = 0; ii < optionsArray.size(); ii++) {
                            JsonObject option = optionsArray.get(ii).getAsJsonObject();

                            Option newOption = new Option();
                            // The option's numeric ID is what answers store. Its "value" text is
                            // only the label shown to the user.
                            newOption.feedbackOptionID = option.get("feedbackOptionID").getAsInt();
                            newOption.feedbackOptionText = option.get("value").getAsString();

                            data.options.add(newOption);
                        }
                    }

                    feedbackList.add(data);
                }
            }
        }

        // The listener gets the list as parsed. Views are built only when the caller later passes
        // this list to buildFeedbackViews.
        feedbackListener.feedbackLoadSuccess(feedbackList);

    }

    /**
     * Rebuilds the box from scratch, removing the old rows first so repeated calls do not stack
     * rows. The outcome callback comes after the build and depends only on the list size.
     */
    public void buildFeedbackViews(List<Data> feedbackList, int adapterViewLayout, boolean loadOldAnswers, boolean smallAnswersMultiple, ViewGroup answersBox) {
        clearViews(answersBox);
        addViews(feedbackList, adapterViewLayout, loadOldAnswers, smallAnswersMultiple, answersBox);

        if (feedbackList == null || feedbackList.size() == 0) {
            feedbackListener.feedbackViewsNoFeedback();
        } else {
            feedbackListener.feedbackViewsSuccess();
        }
    }

    private void clearViews(ViewGroup answersBox) {
        answersBox.removeAllViews();
    }

    /**
     * Sets the first visibility of a child item's title and input. The input is re-tagged as
     * getTag() + "_" + parentID, which replaces its "_view" tag. For example, child 12 of type
     * BOOL with parent 5 gets "12_BOOL_5", the tag toggleChildViews looks up later. Top-level
     * items keep their "_view" tag and are left as laid out.
     */
    private void drawChild(List<Data> feedbackList, Data feedback, View answerTitle, View view) {
        if (feedback.parentID != null && !feedback.parentID.isEmpty()) {

            view.setTag(feedback.getTag() + "_" + feedback.parentID);

            // the last matching parent decides whether the child is shown
            boolean showChild = false;
            if (feedback.parentID != null && !feedback.parentID.isEmpty()) {
                for (Data parentFeedback : feedbackList) {
                    // parentID must parse as an integer. Example: a child with parentFork "1"
                    // whose parent 5 holds "1" is shown. If parent 5 holds "0" or null, the child
                    // is hidden, and it is also hidden when no item in the list has that ID.
                    if (parentFeedback.feedbackID == Integer.valueOf(feedback.parentID)) {
                        if (parentFeedback.value != null && parentFeedback.value.equals(feedback.parentFork)) {
                            showChild = true;
                        } else {
                            showChild = false;
                        }
                    }
                }
            }

            if (showChild) {
                enableView(answerTitle);
                enableView(view);
            } else {
                disableView(answerTitle);
                disableView(view);
            }
        }
    }

    /**
     * Hides the view and also its direct parent, so a wrapper around the field collapses as well.
     * A null view, such as the result of a failed tag lookup, is ignored.
     */
    private void disableView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);

            View parentView = (View)view.getParent();
            if (parentView != null) {
                parentView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reverses disableView by showing both the view and its direct parent. A null view is ignored.
     */
    private void enableView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);

            View parentView = (View)view.getParent();
            if (parentView != null) {
                parentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Re-evaluates each direct child of parentFeedback after its value changes. The child's title
     * is found by getTag() and its input by getTag() + "_" + parentID inside viewContainer. When
     * this runs during addViews, rows later in the ordered list are not yet in answersBox. Their
     * lookups return null and the enable/disable calls skip them, so drawChild sets their first
     * state instead.
     */
    private void toggleChildViews(List<Data> feedbackList, Data parentFeedback, View viewContainer) {

        for (Data feedback : feedbackList) {
            if (feedback.parentID == null || feedback.parentID.isEmpty()) {
                continue;
            }
            if (Integer.valueOf(feedback.parentID) == parentFeedback.feedbackID) {

                View titleToToggle = viewContainer.findViewWithTag(feedback.getTag());
                View viewToToggle = viewContainer.findViewWithTag(feedback.getTag() + "_" + feedback.parentID);

                // Example: parent value "1" with child parentFork "1" shows the child. Any other
                // value, including null before an answer, hides it.
                boolean showChild = (parentFeedback.value != null && parentFeedback.value.equals(feedback.parentFork));

                if (showChild) {
                    enableView(titleToToggle);
                    enableView(viewToToggle);
                } else {
                    disableView(titleToToggle);
                    disableView(viewToToggle);
                }
            }
        }
    }

    /**
     * Inflates one row per item, ordered so each child follows its parent, and wires the row's
     * widget to write into feedback.value. The title is tagged getTag() for validation, and the
     * active widget is tagged for child toggling. Every widget except the one for the item's type
     * is hidden.
     */
    private void addViews(List<Data> rawFeedbackList, int adapterViewLayout, boolean loadOldAnswers, boolean smallAnswersMultiple, final ViewGroup answersBox) {
        final Context context = answersBox.getContext();

        //organize by relation

        List<Data> feedbackList = new ArrayList<>();

        // Ordering pass: top-level items keep their order, and each is followed by its children.
        // Example: raw [A(1), C(3), B(2, parent 1)] becomes A, B, C. Data does not override
        // equals, so contains() compares identity and each child is added once. A child whose
        // parent is not in the list is never added.
        for (Data parentFeedback : rawFeedbackList) {
            if (parentFeedback.parentID == null || parentFeedback.parentID.isEmpty()) {
                feedbackList.add(parentFeedback);
            }

            for (Data childFeedback : rawFeedbackList) {
                if (childFeedback.parentID == null || childFeedback.parentID.isEmpty()) {
                    continue;
                }

                // A non-empty parentID must parse as an integer, or Integer.valueOf throws
                // NumberFormatException and the build stops.
                if (parentFeedback.feedbackID == Integer.valueOf(childFeedback.parentID) && !feedbackList.contains(childFeedback)) {
                    feedbackList.add(childFeedback);
                }
            }

        }

        for (int i = 0; i < feedbackList.size(); i++) {
            final Data feedback = feedbackList.get(i);

            // A new ViewHolder and row are created for each item. The holder lives on only through
            // the anonymous listeners that capture it.
            final ViewHolder holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);

            // attachToRoot is false, so answersBox supplies the layout params but the row joins
            // the box only after it is fully configured.
            View row = inflater.inflate(adapterViewLayout, answersBox, false);

        	holder.answerTitle = (TextView) row.findViewById(R.id.answerTitle);
            holder.answerSubtitle = (TextView) row.findViewById(R.id.answerSubtitle);
            holder.answerText = (MaterialEditText) row.findViewById(R.id.answerText);
            holder.answerInteger = (RatingBar) row.findViewById(R.id.answerInteger);
            holder.answerBool = (RadioGroup) row.findViewById(R.id.answerBool);
            holder.answersOptions = (RadioListView) row.findViewById(R.id.answersOptions);
            holder.answersMultiple = (CheckboxRowView) row.findViewById(R.id.answersMultiple);
            holder.answerDateTime = (MaterialEditText) row.findViewById(R.id.answerDateTime);

            holder.onTextChangedListener = null;

            // A TEXT row that is followed by another TEXT row gets this IME option value. All
            // other rows keep the layout's default.
            if (feedback.type == TYPE.TEXT) {
                if (feedbackList.size() > (i+1) && feedbackList.get(i+1).type == TYPE.TEXT) {
                    holder.answerText.setImeOptions(5);
                }
            }

        	String title = feedback.getTitle();
            String subtitle = feedback.getSubtitle().trim();

            // The " *" marker goes only on the displayed text. getTitle() and the validation
            // message use the bare title.
            if (feedback.required) {
                title += " *";
            }

            // This tag, for example "12_TEXT", is how validateFeedback and toggleChildViews find
            // this title.
            holder.answerTitle.setTag(feedback.getTag());
        	holder.answerTitle.setText(title);

            if (subtitle.isEmpty()) {
                holder.answerSubtitle.setVisibility(View.GONE);
            } else {
                holder.answerSubtitle.setVisibility(View.VISIBLE);
                holder.answerSubtitle.setText(subtitle);
            }

            // Each case shows only its own widget, tags it getTag() + "_view", and lets drawChild
            // re-tag it when the item is a child.
            switch (feedback.type) {
                case TEXT:
                case NUMERIC:
                case PASSPORT:
                case CPF: {
                    holder.answerText.setVisibility(View.VISIBLE);
                    holder.answerText.setTag(feedback.getTag() + "_view");
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.GONE);
                    holder.answersMultiple.setVisibility(View.GONE);
                    holder.answerDateTime.setVisibility(View.GONE);

                    drawChild(feedbackList, feedback, holder.answerTitle, holder.answerText);

                    holder.answerInteger.setOnRatingBarChangeListener(null);
                    holder.answerBool.setOnCheckedChangeListener(null);

                    // CPF gets the mask pattern plus numeric input, and NUMERIC gets numeric input
                    // only. TEXT and PASSPORT keep the layout's input type.
                    if (feedback.type == TYPE.CPF) {
                        Mask.mask("###.###.###-##", "", holder.answerText);
                        holder.answerText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (feedback.type == TYPE.NUMERIC) {
                        holder.answerText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }

                    // The watcher is attached before the setText calls below, so text set during
                    // the build is also written back. An old "0", or any item built with
                    // loadOldAnswers false, leaves feedback.value as "". The stored value is the
                    // field text as displayed, so for CPF validation unmasks it before counting
                    // digits.
                    holder.answerText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Re-applies the CPF pattern on each change. Other types store the
                            // text unchanged.
                            if (feedback.type == TYPE.CPF) {
                                Mask.mask("###.###.###-##", s.toString(), holder.answerText);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void afterTextChanged(Editable s) {
                            feedback.value = s.toString();
                        }

                    });

                    if (loadOldAnswers) {
                        if (feedback.value.equals("0")) {
                            holder.answerText.setText("");
                        } else {
                            holder.answerText.setText(feedback.value);
                        }
                    } else {
                        holder.answerText.setText("");
                    }

                    break;
                }

                case INTEGER: {
                    holder.answerText.setVisibility(View.GONE);
                    holder.answerInteger.setVisibility(View.VISIBLE);
                    holder.answerInteger.setTag(feedback.getTag() + "_view");
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.GONE);
                    holder.answersMultiple.setVisibility(View.GONE);
                    holder.answerDateTime.setVisibility(View.GONE);

                    drawChild(feedbackList, feedback, holder.answerTitle, holder.answerInteger);

                    // A missing or non-numeric old value leaves the rating at 0. The listener is
                    // attached after setRating, so restoring a rating does not write into value,
                    // and without loadOldAnswers value keeps what it already held.
                    float rating = 0;
                    if (loadOldAnswers) {
                        try {
                            rating = Float.parseFloat(feedback.value);
                        } catch (Exception e) {}
                    }

                    holder.answerInteger.setRating(rating);

                    holder.answerBool.setOnCheckedChangeListener(null);
                    holder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            // The float rating is truncated to an int, so 3.5 stars is stored as
                            // "3".
                            feedback.value = String.valueOf((int)rating);
                        }
                    });

                    holder.onTextChangedListener = null;

                    break;
                }

                case BOOL: {
                    holder.answerText.setVisibility(View.GONE);
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.VISIBLE);
                    holder.answerBool.setTag(feedback.getTag() + "_view");
                    holder.answersOptions.setVisibility(View.GONE);
                    holder.answersMultiple.setVisibility(View.GONE);
                    holder.answerDateTime.setVisibility(View.GONE);

                    drawChild(feedbackList, feedback, holder.answerTitle, holder.answerBool);

                    // The restore happens before the listener is attached, so check() does not
                    // write value, and the children are toggled directly. Any value other than "1"
                    // or "0" leaves both buttons clear.
                    if (loadOldAnswers) {
                        if (feedback.value.equals("1")) {
                            holder.answerBool.check(R.id.radioYes);
                            toggleChildViews(feedbackList, feedback, answersBox);
                        } else if (feedback.value.equals("0")) {
                            holder.answerBool.check(R.id.radioNo);
                            toggleChildViews(feedbackList, feedback, answersBox);
                        } else {
                            holder.answerBool.clearCheck();
                        }
                    } else {
                        holder.answerBool.clearCheck();
                    }

                    holder.answerInteger.setOnRatingBarChangeListener(null);
                    holder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Any checked id other than radioYes counts as "0". Each change
                            // re-evaluates this item's children at once.
                            feedback.value = (checkedId == R.id.radioYes) ? "1" : "0";
                            toggleChildViews(feedbackList, feedback, answersBox);
                        }
                    });

                    holder.onTextChangedListener = null;

                    break;
                }

                case MULTIPLE: {
                    holder.answerText.setVisibility(View.GONE);
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.GONE);
                    holder.answersMultiple.setVisibility(View.VISIBLE);
                    holder.answersMultiple.setTag(feedback.getTag() + "_view");
                    holder.answerDateTime.setVisibility(View.GONE);

                    // Stores the checked option IDs joined by ";". For example, options 4 and 7
                    // checked give "4;7", the format the restore below splits back.
                    holder.answersMultiple.setOnCheckedChangeListener(new CheckboxRowView.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChange(List<CheckboxRowView.Option> itemList) {
                            String values[] = new String[itemList.size()];
                            for (int i = 0; i < itemList.size(); i++) {
                                values[i] = itemList.get(i).value;
                            }

                            feedback.value = StringJoin.join(";", values);
                        }
                    });

                    List<CheckboxRowView.Option> optionList = new ArrayList<>();
                    for (Option option : feedback.options) {
                        boolean checked = false;
                        // An option starts checked when its ID appears among the ";"-separated old
                        // values. For example, "4;7" checks options 4 and 7 and leaves option 5
                        // clear.
                        if (loadOldAnswers) {
                            String answers[] = feedback.value.split(";");
                            for (String value : answers) {
                                if (value.equals(String.valueOf(option.feedbackOptionID))) {
                                    checked = true;
                                }
                            }
                        }

                        optionList.add(new CheckboxRowView.Option(String.valueOf(option.feedbackOptionID), option.feedbackOptionText, checked));
                    }

                    holder.answersMultiple.setOptionList(optionList);

                    drawChild(feedbackList, feedback, holder.answerTitle, holder.answersMultiple);

                    break;
                }

                case SELECT: {
                    holder.answerText.setVisibility(View.GONE);
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.VISIBLE);
                    holder.answersOptions.setTag(feedback.getTag() + "_view");
                    holder.answersMultiple.setVisibility(View.GONE);
                    holder.answerDateTime.setVisibility(View.GONE);

                    // Stores the chosen option's ID string as the value and re-evaluates the
                    // children. A child of a SELECT parent must therefore use an option ID as its
                    // parentFork to be shown.
                    holder.answersOptions.setOnCheckedChangeListener(new RadioListView.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChange(RadioListView.Option option) {
                            feedback.value = option.value;
                            toggleChildViews(feedbackList, feedback, answersBox);
                        }
                    });

                    List<RadioListView.Option> optionList = new ArrayList<>();
                    for (Option option : feedback.options) {
                        optionList.add(new RadioListView.Option(String.valueOf(option.feedbackOptionID), option.feedbackOptionText));
                    }

                    holder.answersOptions.setOptionList(optionList);

                    drawChild(feedbackList, feedback, holder.answerTitle, holder.answersOptions);

                    if (loadOldAnswers) {
                        for (Option option : feedback.options) {
                            // A non-empty old value must parse as an integer, or Integer.valueOf
                            // throws. The first option with that ID is selected and the children
                            // are toggled. An unmatched ID leaves nothing selected.
                            if (feedback.value != null && !feedback.value.isEmpty() && option.feedbackOptionID == Integer.valueOf(feedback.value)) {
                                holder.answersOptions.setValue(String.valueOf(option.feedbackOptionID));
                                toggleChildViews(feedbackList, feedback, answersBox);
                                break;
                            }
                        }
                    }

                    break;
                }

                case DATETIME: {
                    holder.answerText.setVisibility(View.GONE);
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.GONE);
                    holder.answersMultiple.setVisibility(View.GONE);
                    holder.answerDateTime.setVisibility(View.VISIBLE);
                    holder.answerDateTime.setTag(feedback.getTag() + "_view");

                    drawChild(feedbackList, feedback, holder.answerTitle, holder.answerDateTime);

                    // value holds Unix seconds and is multiplied by 1000 for Date, so "90" becomes
                    // 90000 ms. An empty or non-numeric value leaves cal at the current time.
                    final Calendar cal = Calendar.getInstance();
                    final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

                    try {
                        long timestamp = Long.parseLong(feedback.value) * 1000;
                        cal.setTime(new Date(timestamp));
                    } catch (Exception e) { }

                    // These starting picker fields are captured once, at build time. Reopening the
                    // pickers starts from the loaded or current time, not from the last pick,
                    // although cal itself keeps the picks.
                    final int mYear = cal.get(Calendar.YEAR);
                    final int mMonth = cal.get(Calendar.MONTH);
                    final int mDay = cal.get(Calendar.DAY_OF_MONTH);
                    final int mHour = cal.get(Calendar.HOUR_OF_DAY);
                    final int mMin = cal.get(Calendar.MINUTE);

                    holder.answerInteger.setOnRatingBarChangeListener(null);
                    holder.answerBool.setOnCheckedChangeListener(null);
                    holder.answerDateTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // The date is stored right away, before the time dialog opens,
                                    // so cancelling the time picker keeps the new date with cal's
                                    // previous hour and minute. Dividing by 1000 returns to
                                    // seconds and drops the milliseconds.
                                    cal.set(year, monthOfYear, dayOfMonth);
                                    holder.answerDateTime.setText(df.format(cal.getTime()));
                                    feedback.value = String.valueOf(cal.getTimeInMillis() / 1000);

                                    new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            // cal is shared by both dialogs, so this sets the time
                                            // on the date just picked and overwrites the value
                                            // stored a moment earlier.
                                            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            cal.set(Calendar.MINUTE, minute);
                                            holder.answerDateTime.setText(df.format(cal.getTime()));
                                            feedback.value = String.valueOf(cal.getTimeInMillis() / 1000);
                                        }
                                    }, mHour, mMin, true).show();
                                }
                            }, mYear, mMonth, mDay).show();
                        }
                    });

                    // An old "0" counts as no date and shows blank. Otherwise the parsed time, or
                    // the current time if parsing failed, is shown in short date and time style.
                    // value itself is left as it was.
                    if (loadOldAnswers) {
                        if (feedback.value.equals("0")) {
                            holder.answerDateTime.setText("");
                        } else {
                            holder.answerDateTime.setText(df.format(cal.getTime()));
                        }
                    } else {
                        holder.answerDateTime.setText("");
                    }
                }
            }

            // Added last, once its widgets are configured. From now on toggleChildViews can find
            // this row's tagged views.
            answersBox.addView(row);
        }

    }

    /**
     * Sends only when validation passes. On failure validateFeedback has already shown its
     * message, and nothing reaches the listener.
     */
    public void actionSendFeedback(List<Data> feedbackList, ScrollView scrollView, View answersBox) {
        if (validateFeedback(feedbackList, scrollView, answersBox)) {
            sendFeedback(feedbackList);
        }
    }

    /**
     * Checks items in list order and stops at the first required item that is empty. For that item
     * it shows a snackbar with the bare title, colours the title red, scrolls to it and returns
     * false. Titles checked before it are reset to the normal text colour, and later ones are left
     * as they are. A null list returns true.
     */
    public boolean validateFeedback(List<Data> feedbackList, ScrollView scrollView, View answersBox) {

        final Context context = answersBox.getContext();

        if (feedbackList != null) {
            for (Data feedback : feedbackList) {

                boolean empty = false;

                // The emptiness rules per type are: blank text for TEXT, NUMERIC and DATETIME (and
                // "0" for DATETIME); "" or "0" for choices; under 9 characters for passports; under
                // 11 digits or a failed check for CPF. Anything else (BOOL, INTEGER) is empty only
                // on "", so a rating of "0" counts as answered.
                if (feedback.type == TYPE.TEXT || feedback.type == TYPE.NUMERIC || feedback.type == TYPE.DATETIME) {
                    empty = feedback.value.trim().equals("") || (feedback.type == TYPE.DATETIME && feedback.value.equals("0"));
                } else if (feedback.type == TYPE.SELECT || feedback.type == TYPE.MULTIPLE) {
                    if (feedback.value.isEmpty() || feedback.value.equals("0")) {
                        empty = true;
                    }
                } else if (feedback.type == TYPE.PASSPORT) {
                    // Example: a passport value of "AB12345" has 7 characters after trimming and
                    // so counts as empty.
                    if (feedback.value.trim().length() < 9) {
                        empty = true;
                    }
                } else if (feedback.type == TYPE.CPF) {
                    if (Mask.unmask(feedback.value).length() < 11 || !CPFHelper.isCpfValid(feedback.value)) {
                        empty = true;
                    }
                } else {
                    empty = feedback.value.isEmpty();
                }

                // A child counts as required only while its parent's value selects it, which is
                // the same rule that decides whether it is shown. A hidden required child
                // therefore never blocks sending.
                boolean required = checkChild(feedbackList, feedback, feedback.required);

                // Looks up the title by its getTag() tag. The colour change and scroll apply only
                // when the result is a TextView, while the snackbar is made on whatever the lookup
                // returned.
                View view = answersBox.findViewWithTag(feedback.getTag());

                if (empty && required) {

                    String errorMessage = context.getString(R.string.requiredField) + ": " + feedback.getTitle();
                    SnackbarHelper.make(view, errorMessage);

                    if (view != null && view instanceof TextView) {
                        ((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.infoBoxRedLight));

                        if (scrollView != null) {
                            // Scrolls so that the title's bottom edge reaches the top of the
                            // visible area. That edge is its summed offset in the scroll view plus
                            // its height.
                            scrollView.smoothScrollTo(0, getTopInScrollView(view, scrollView) + view.getHeight());
                        }
                    }

                    return false;
                } else {

                    if (view != null && view instanceof TextView) {
                        ((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.text));
                    }

                }
            }
        }

        return true;
    }

    /**
     * A child stays required only if it is marked required and its parent's value equals its
     * parentFork. The last matching parent wins. For example, a required child with parentFork
     * "1" whose parent holds "0" is not required.
     */
    private boolean checkChild(List<Data> feedbackList, Data feedback, boolean required) {
        if (feedback.parentID != null && !feedback.parentID.isEmpty()) {
            for (Data parentFeedback : feedbackList) {
                // parentID must parse as an integer here as well, or Integer.valueOf throws
                // NumberFormatException during validation.
                if (parentFeedback.feedbackID == Integer.valueOf(feedback.parentID)) {

                    if (required && parentFeedback.value != null && parentFeedback.value.equals(feedback.parentFork)) {
                        required = true;
                    } else {
                        required = false;
                    }
                }
            }
        }

        return required;
    }

    /**
     * Adds up getTop() from the view through its parents until the scroll view, giving the view's
     * offset within the scroll view's content. Example: a title 20 px into a row that sits 300 px
     * into a container at 0 gives 320. The walk stops early at a parent that is not a View.
     */
    private int getTopInScrollView(View view, ScrollView scrollView) {
        int top = 0;
        View current = view;
        while (current != null && current != scrollView) {
            top += current.getTop();
            ViewParent parent = current.getParent();
            current = (parent instanceof View) ? (View) parent : null;
        }
        return top;
    }

    /**
     * Builds one JSON object per answered item and hands the array to onFeedbackSubmit. Blank
     * values are skipped, and visibility is not checked. feedbackID is sent as a string.
     */
    private void sendFeedback(List<Data> feedbackList) {

        if (feedbackList == null) {
            feedbackList = new ArrayList<>();
        }

        JsonArray answeredFeedback = new JsonArray();
        for (Data feedback : feedbackList) {
            if (feedback.value.trim().equals("")) {
                continue;
            }

            JsonObject feedbackObject = new JsonObject();
            feedbackObject.addProperty("feedbackID", String.valueOf(feedback.feedbackID));

            // MULTIPLE values become arrays, so "4;7" for item 12 gives
            // {"feedbackID":"12","value":["4","7"]}. Other types send the value string as it is,
            // which means seconds for DATETIME and the field text for CPF.
            if (feedback.type == TYPE.MULTIPLE) {
                String values[] = feedback.value.split(";");
                JsonArray valuesArray = new JsonArray();
                for (String value : values) {
                    valuesArray.add(value);
                }

                feedbackObject.add("value", valuesArray);
            } else {
                feedbackObject.addProperty("value", feedback.value);
            }


            answeredFeedback.add(feedbackObject);
        }

        feedbackListener.onFeedbackSubmit(answeredFeedback);

    }

    /**
     * ViewHolder holds a field of this abstract callback type, and addViews only ever sets that
     * field to null.
     */
    private abstract class OnTextChangedListener {
        public abstract void onChanged(String newValue);
    }

    /**
     * Input kinds that the server's type strings map to. Each one picks the widget addViews shows
     * and the emptiness test validateFeedback applies.
     */
    public enum TYPE {
        BOOL, INTEGER, TEXT, MULTIPLE, SELECT, CPF, PASSPORT, DATETIME, NUMERIC;
    }

    /**
     * Selects which request loadFeedback posts. The lower-case constants are used only as switch
     * labels here.
     */
    public enum SELECTION {
        event, activity, meeting, form, single
    }

    /**
     * One question and its current answer. value is the answer string that widgets write,
     * validation reads and sendFeedback serialises. Its format depends on type: "1" or "0" for
     * BOOL, a star count for INTEGER, an option ID for SELECT, ";"-joined IDs for MULTIPLE, Unix
     * seconds for DATETIME, and text otherwise.
     */
    public static class Data implements Serializable {
        public int feedbackID;
        public String title;
        public String subtitle;
        public TYPE type;
        public String value;
        public boolean required;
        public List<Option> options;
        /**
         * parentID holds the parent's feedbackID as a string and is null or empty for top-level
         * items. parentFork is the parent value that makes this item visible and required.
         */
        public String parentID;
        public String parentFork;

        /**
         * Base tag built from the ID and the type name, for example "12_BOOL". The input views add
         * "_view" or "_" + parentID to it, so the title and the input never share a tag.
         */
        public String getTag() {
            return String.valueOf(feedbackID) + "_" + String.valueOf(type);
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }

    /**
     * One choice of a SELECT or MULTIPLE item. Its ID, not its text, is what goes into Data.value.
     */
    public static class Option implements Serializable {
        public int feedbackOptionID;
        public String feedbackOptionText;

        @Override
        public String toString() {
            // Returns the option text, so anything that prints an option shows its label.
            return getTitle();
        }

        public String getTitle() {
            return feedbackOptionText;
        }
    }

    /**
     * Widget references for one inflated row, found by fixed ids that the row layout passed to
     * buildFeedbackViews must contain. A missing id leaves a null field, and the visibility calls
     * in addViews then throw.
     */
    private class ViewHolder {

        public OnTextChangedListener onTextChangedListener;
        public TextView answerTitle;
        public TextView answerSubtitle;
    	public MaterialEditText answerText;
    	public RatingBar answerInteger;
    	public RadioGroup answerBool;
        public RadioListView answersOptions;
        public CheckboxRowView answersMultiple;
        public MaterialEditText answerDateTime;
    }

    /**
     * Callbacks for this helper's results. Load outcomes come from handleFeedbackResult or the
     * error events, build outcomes from buildFeedbackViews, and the answer array from
     * sendFeedback.
     */
    public interface FeedbackListener {
        void feedbackViewsNoFeedback();
        void feedbackLoadError();
        void feedbackViewsSuccess();
        void feedbackLoadSuccess(List<Data> feedbackList);
        void onFeedbackSubmit(JsonArray answeredFeedback);
    }

}
