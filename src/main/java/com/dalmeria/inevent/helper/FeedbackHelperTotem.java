/*
 * Fetches feedback questions through EventBus request and response events, parses the JSON reply
 * into Data items, then shows them one at a time as a step-by-step questionnaire inside a layout
 * the caller supplies, and hands the collected answers back as a JsonArray. loadFeedback posts a
 * request, and one of the @Subscribe handlers receives the reply on the main thread.
 * handleFeedbackResult parses it and passes the list to feedbackLoadSuccess. The caller then calls
 * buildFeedbackViews, which sets the shared layout, root, context, dataList and indexQuestion that
 * addViews, nextQuestion and previousQuestion all depend on. Moving past the last question
 * triggers sendFeedback, which reports the answers through onFeedbackSubmit.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuestionsAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.view.CustomRatingBar;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RadioListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eightbitlab.com.blurview.BlurView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class FeedbackHelperTotem {
    /**
     * Position in dataList of the question on screen; nextQuestion may push it to size (which
     * submits) and previousQuestion may drop it to -1 (which leaves the questionnaire).
     */
    private int indexQuestion = 0;
    /**
     * Direction of the last move; addViews reads it so a hidden child question is skipped in the
     * same direction the user was going.
     */
    private boolean goingBack = false;

    private Context context;
    /**
     * View the BlurViews sample as their background; set by buildFeedbackViews.
     */
    private ViewGroup root;
    /**
     * Holds only the current question's view; emptied before each render.
     */
    private ViewGroup layoutContent;

    private FeedbackListener feedbackListener;
    /**
     * Ordered questions built by buildFeedbackViews; its Data objects are the caller's own
     * instances, so answers written to value are also visible in the caller's list.
     */
    private List<Data> dataList;

    public FeedbackHelperTotem(FeedbackListener feedbackListener){
        this.feedbackListener = feedbackListener;
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    /**
     * Maps the selection to a request event: event and form share one request type and differ only
     * in the "event" or "registration" argument; activity passes the ID as an Integer, while the
     * other cases pass it as a String.
     */
    public void loadFeedback(SELECTION selection, Person person, Integer selectionID) {
        switch (selection) {
            case event:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(person, String.valueOf(selectionID), "event"));
                break;
            case activity:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackEvent(person, selectionID));
                break;
            case meeting:
                EventBus.getDefault().post(new FeedbackService.GetMeetingFeedbackEvent(person, String.valueOf(selectionID)));
                break;
            case form:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(person, String.valueOf(selectionID), "registration"));
                break;
            case single:
                EventBus.getDefault().post(new FeedbackService.GetSingleFeedbackEvent(person, String.valueOf(selectionID)));
                break;
        }
    }

    /**
     * The four success handlers all funnel into the same parser, so every source must return the
     * same "data" array shape.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackEvent(FeedbackService.GotFeedbackEvent event) {
        handleFeedbackResult(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackBySelectionEvent(FeedbackService.GotFeedbackBySelectionEvent event) {
        handleFeedbackResult(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMeetingFeedbackEvent(FeedbackService.GotMeetingFeedbackEvent event) {
        handleFeedbackResult(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSingleFeedbackEvent(FeedbackService.GotSingleFeedbackEvent event) {
        handleFeedbackResult(event.response);
    }

    /**
     * A request error and a "no feedback" reply both reach the listener as feedbackLoadError, so
     * the caller cannot tell them apart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFeedbackErrorEvent(FeedbackService.GetFeedbackErrorEvent event) {
        feedbackListener.feedbackLoadError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoFeedbackAvaible(FeedbackService.NoFeedbackAvaibleEvent event) {
        feedbackListener.feedbackLoadError();
    }

    /**
     * Builds one Data per entry of the "data" array. The fields feedbackID, text, parentID and
     * type must be present, or the parse throws out of the handler. A null body yields an empty
     * list, and feedbackLoadSuccess is still called.
     */
    private void handleFeedbackResult(Response<JsonElement> response) {
        List<Data> feedbackDatas = new ArrayList<>();

        if (response.body() != null) {

            JsonObject jObject = response.body().getAsJsonObject();
            JsonArray dataArray = jObject.getAsJsonArray("data");

            for (int i = 0; i < dataArray.size(); i++) {
                JsonObject item = dataArray.get(i).getAsJsonObject();

                Data dataFeedback = new Data();

                // The ID arrives as a string and is parsed, e.g. "42" becomes 42; a non-numeric
                // value throws NumberFormatException.
                dataFeedback.feedbackID = Integer.parseInt(item.get("feedbackID").getAsString());

                // TITLE
                dataFeedback.title = item.get("text").getAsString();

                // Any failure while translating leaves the untranslated title in place.
                try {
                    if(item.has("translations")) {
                        JsonArray tradFeedback = (JsonArray) item.get("translations");
                        String tituloTrad = AbstractModel.getTranslatedObject(tradFeedback, "text", dataFeedback.title);
                        dataFeedback.title = tituloTrad;
                    }
                }catch (Exception e){

                }

                // VALUE
                dataFeedback.value = "";

                // REQUIRED
                if (item.has("required")) {
                    // Only the exact string "1" marks a question required; a missing field leaves
                    // the default false.
                    dataFeedback.required = item.get("required").getAsString().equals("1");
                }

                // Kept as a string: an empty value means a top-level question, and otherwise it is
                // parsed and compared with another item's feedbackID.
                dataFeedback.parentID = item.get("parentID").getAsString();

                //  TYPE
                String checkType = item.get("type").getAsString();
                // An unrecognised type hits continue, so that item is dropped entirely: it is
                // never shown and never submitted.
                if (checkType.equals("text")) {
                    dataFeedback.type =  TYPE.TEXT;
                } else if (checkType.equals("numeric")) {
                    dataFeedback.type =  TYPE.NUMERIC;
                } else if (checkType.equals("integer")) {
                    dataFeedback.type =  TYPE.INTEGER;
                } else if (checkType.equals("bool")) {
                    dataFeedback.type =  TYPE.BOOL;
                } else if (checkType.equals("multiple")) {
                    dataFeedback.type =  TYPE.MULTIPLE;
                } else if (checkType.equals("select")) {
                    dataFeedback.type =  TYPE.SELECT;
                } else if (checkType.equals("cpf")) {
                    dataFeedback.type =  TYPE.CPF;
                } else if (checkType.equals("passport")) {
                    dataFeedback.type =  TYPE.PASSPORT;
                } else{
                    continue;
                }

                // Only list-type questions carry options; for other types options stays null.
                if (dataFeedback.type ==  TYPE.MULTIPLE || dataFeedback.type ==  TYPE.SELECT) {
                    dataFeedback.options = new ArrayList<>();

                    JsonArray options = item.getAsJsonArray("options");

                    for (int j = 0; j < options.size(); j++) {
                        JsonObject itemOpt = options.get(j).getAsJsonObject();
                        Option feedbackOpcao = new Option();

                        feedbackOpcao.feedbackOptionID = itemOpt.get("feedbackOptionID").getAsInt();
                        feedbackOpcao.feedbackOptionText = itemOpt.get("value").getAsString();

                        dataFeedback.options.add(feedbackOpcao);
                    }

                }

                feedbackDatas.add(dataFeedback);
            }
        }

        // Called even when nothing was parsed, with an empty list.
        feedbackListener.feedbackLoadSuccess(feedbackDatas);
    }

    /**
     * Resets the position to the first question and stores the containers that later renders use.
     * It clears every answer, orders parents before their children, renders the first question and
     * finally reports the outcome. With an empty list, addViews submits at once, so
     * onFeedbackSubmit receives an empty array before feedbackViewsNoFeedback is called.
     */
    public void buildFeedbackViews(List<Data> feedbackDatas, int resId, boolean allowChangeAnswers, boolean biggerButtons, ViewGroup layout, ViewGroup root) {

        int i = 0;
        indexQuestion = 0;
        this.root = root;
        layoutContent = layout;
        context = layoutContent.getContext();

        clearViews(layoutContent);

        // Blanks every answer so that a rebuild starts with no previous input.
        for (i = 0; i < feedbackDatas.size(); i++) {
            Data d = feedbackDatas.get(i);
            d.value = "";
            feedbackDatas.set(i, d);
        }

        // Parents first, each followed by its children
        List<Data> orderDatas = new ArrayList<>();
        // Example: for [B(id 2, parent "1"), A(id 1), C(id 3)], B is skipped as a top-level item,
        // A is added and then B after it, and C is added last, giving [A, B, C]. A child whose
        // parent is not in the list is never added.
        for (Data data : feedbackDatas) {
            if (data.parentID == null || data.parentID.isEmpty()) {
                orderDatas.add(data);
            }
            for (Data dataSelecionado : feedbackDatas) {
                // contains relies on Data's equals, which is not overridden, so this check
                // compares object identity; a non-numeric parentID makes Integer.valueOf throw.
                if (dataSelecionado.parentID != null && !dataSelecionado.parentID.isEmpty() &&
                        data.feedbackID == Integer.valueOf(dataSelecionado.parentID) && !orderDatas.contains(dataSelecionado)) {
                    orderDatas.add(dataSelecionado);
                }
            }
        }

        dataList = orderDatas;
        addViews();

        // Both outcomes are reported only after addViews has rendered, or submitted, the first
        // question.
        if (feedbackDatas == null || (feedbackDatas.size() == 0)) {
            feedbackListener.feedbackViewsNoFeedback();
        }else{
            feedbackListener.feedbackViewsSuccess();
        }

    }

    private void clearViews(ViewGroup layout) {
        layout.removeAllViews();
    }

    /**
     * For a child question, tags its view with its own tag plus the parent ID, then shows the
     * label and input only when the matching parent's value is "1" and hides them otherwise. If
     * several items match the parent ID, the last one decides. Top-level questions are left
     * untouched.
     */
    private void drawChild(List<Data> feedbackDatas, Data data, View txtView, View viewDrawn) {
        if (data.parentID != null && !data.parentID.isEmpty()) {
            viewDrawn.setTag(data.getTag() + "_" + data.parentID);

            boolean mostraObrigatorio = false;
            if (data.parentID != null && !data.parentID.isEmpty()) {
                for (Data feeds : feedbackDatas) {
                    if (feeds.feedbackID == Integer.valueOf(data.parentID)) {
                        if (feeds.value != null && feeds.value.equals("1")) {
                            mostraObrigatorio = true;
                        } else {
                            mostraObrigatorio = false;
                        }
                    }
                }
            }

            if (mostraObrigatorio) {
                enableView(txtView);
                enableView(viewDrawn);
            } else {
                disableView(txtView);
                disableView(viewDrawn);
            }
        }
    }

    /**
     * Hides the view together with its direct container so no empty frame stays on screen.
     */
    private void disableView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
            View parent = (View) view.getParent();
            if (parent != null) {
                parent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirror of disableView: shows both the view and its direct container.
     */
    private void enableView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            View parent = (View) view.getParent();
            if (parent != null) {
                parent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Renders dataList[indexQuestion] into layoutContent, or submits when the index has run past
     * the end. A child question whose parent value is anything other than "1" is skipped. Any
     * parent type counts here, so a one-star rating stored as "1" also reveals its children.
     */
    private void addViews() {
        if(indexQuestion>=dataList.size()){
            sendFeedback();
            return;
        }
        Data data = dataList.get(indexQuestion);

        // Skip a child question whose parent was not answered "1"
        String parentID = data.parentID;
        for(Data master : dataList){
            if(master.feedbackID == AbstractModel.parseInt(parentID, -1)){
                // Skipping calls nextQuestion, or previousQuestion when moving back, which renders
                // the adjacent question through addViews again. A run of unanswered-parent
                // children is therefore passed through a chain of nested calls.
                if(!master.value.equals("1")){
                    if(goingBack){
                        previousQuestion();
                    }else{
                        nextQuestion(null);
                    }
                    return;
                }
            }
        }

        // Adds a required marker to the title, e.g. "Your name" becomes "Your name *".
        final String[] txt = {data.getTitle() + ((data.required) ? " " + "*" : "")};

        // Four layouts: a single-line text box for TEXT, CPF, PASSPORT and NUMERIC, a star rating
        // for INTEGER, yes/no buttons for BOOL, and an option list for MULTIPLE and SELECT.
        switch (data.type) {
            case TEXT:
            case CPF:
            case PASSPORT:
            case NUMERIC: {

                // Inflated without attaching, so the view is added to layoutContent only after it
                // is fully set up.
                View viewTxt = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_text_singleline, layoutContent, false);
                NewTextView showNecessaryActionText = viewTxt.findViewById(R.id.showNecessaryAction);
                LinearLayout selectedOptionText = viewTxt.findViewById(R.id.selectedOption);

                EditText editText = (EditText) viewTxt.findViewById(R.id.edtAnswer);

                BlurView blurView = viewTxt.findViewById(R.id.ctnFooter);
                BlurView blurView2 = viewTxt.findViewById(R.id.ctnAnswer);

                // On each edit, CPF input is passed through the mask pattern and NUMERIC switches
                // the keyboard to numbers. After each edit the text is stored as the answer, and
                // the required hint is shown only while a required answer is empty.
                TextWatcher textChangeWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(data.type == TYPE.CPF){
                            String str = s.toString();
                            Mask.mask("###.###.###-##", str, editText);
                        }else if(data.type == TYPE.NUMERIC){
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        data.value = s.toString();

                        if ((data.value.isEmpty() && (data.required))) {
                            showNecessaryActionText.setVisibility(View.VISIBLE);
                            selectedOptionText.setVisibility(View.GONE);
                        } else {
                            showNecessaryActionText.setVisibility(View.GONE);
                            selectedOptionText.setVisibility(View.VISIBLE);
                        }

                    }
                };

                // Both blur panels sample the shared root with radius 5; the same setup is
                // repeated for every layout below.
                blurView.setupWith(root)
                        .blurAlgorithm(new SupportRenderScriptBlur(context))
                        .blurRadius(5)
                        .setHasFixedTransformationMatrix(true);

                blurView2.setupWith(root)
                        .blurAlgorithm(new SupportRenderScriptBlur(context))
                        .blurRadius(5)
                        .setHasFixedTransformationMatrix(true);

                NewTextView txtBtnBack = (NewTextView) viewTxt.findViewById(R.id.txtBtnFeedbackBack);
                NewTextView txtBtnNext = (NewTextView) viewTxt.findViewById(R.id.txtBtnFeedbackNext);

                // The watcher is detached before leaving, so later changes to this EditText no
                // longer write into this question's value.
                txtBtnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editText.removeTextChangedListener(textChangeWatcher);
                        nextQuestion(viewTxt);
                    }
                });

                txtBtnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editText.removeTextChangedListener(textChangeWatcher);
                        previousQuestion();
                    }
                });

                TextView txtTitle = (TextView) viewTxt.findViewById(R.id.answerTitle);
                txtTitle.setText(txt[0]);

                // For CPF the title is replaced by the literal "CPF", which also drops the
                // required marker set above.
                if(data.type == TYPE.CPF) {
                    Mask.mask("###.###.###-##", "", editText);
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.requestFocus();
                    txtTitle.setText("CPF");
                }

                // Tag is the question's tag plus "_view", e.g. "42_TEXT_view".
                editText.setTag(data.getTag() + "_view");
                viewTxt.setTag("TEXT");

                // The previous answer is restored before the watcher is attached, so restoring it
                // does not run afterTextChanged.
                editText.setText(data.value);

                editText.addTextChangedListener(textChangeWatcher);
                editText.requestFocus();

                layoutContent.addView(viewTxt);
                // The hint is hidden only when an answer exists or the question is optional;
                // otherwise the layout's own initial state stays.
                if (!(data.value.isEmpty() && (data.required))) {
                    showNecessaryActionText.setVisibility(View.GONE);
                    selectedOptionText.setVisibility(View.VISIBLE);
                }

                break;
            }

            case INTEGER: {
                View viewRating = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_rating, layoutContent, false);
                CustomRatingBar ratingBar = (CustomRatingBar) viewRating.findViewById(R.id.ratingBar);
                // Starts at zero; a stored answer is then restored, e.g. "4" gives 4.0, while an
                // empty value fails parsing and is ignored, leaving zero.
                ratingBar.setScore(0);
                ratingBar.setHalfStars(false);

                NewTextView showNecessaryAction = viewRating.findViewById(R.id.showNecessaryAction);
                LinearLayout selectedOption = viewRating.findViewById(R.id.selectedOption);

                BlurView blurView = viewRating.findViewById(R.id.ctnFooter);
                BlurView blurView2 = viewRating.findViewById(R.id.ctnRatingQuestion);

                blurView.setupWith(root)
                        .blurAlgorithm(new SupportRenderScriptBlur(context))
                        .blurRadius(5)
                        .setHasFixedTransformationMatrix(true);

                blurView2.setupWith(root)
                        .blurAlgorithm(new SupportRenderScriptBlur(context))
                        .blurRadius(5)
                        .setHasFixedTransformationMatrix(true);

                NewTextView txtBtnBack = (NewTextView) viewRating.findViewById(R.id.txtBtnFeedbackBack);
                NewTextView txtBtnNext = (NewTextView) viewRating.findViewById(R.id.txtBtnFeedbackNext);

                txtBtnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        nextQuestion(viewRating);
                    }
                });

                txtBtnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previousQuestion();
                    }
                });

                TextView txtTitle = (TextView) viewRating.findViewById(R.id.answerTitle);
                txtTitle.setText(txt[0]);

                ratingBar.setTag(data.getTag() + "_view");
                try {
                    float nota = Float.parseFloat(data.value);
                    ratingBar.setScore(nota);
                } catch (Exception e) {

                }

                ratingBar.setOnScoreChanged(new CustomRatingBar.IRatingBarCallbacks() {
                    @Override
                    public void scoreChanged(float newScore) {
                        // Stored as a whole-number string, e.g. 3.0 becomes "3"; that string is
                        // never empty, so every score change hides the required hint.
                        data.value = String.valueOf((int) newScore);

                        if ((data.value.isEmpty() && (data.required))) {
                            showNecessaryAction.setVisibility(View.VISIBLE);
                            selectedOption.setVisibility(View.GONE);
                        } else {
                            showNecessaryAction.setVisibility(View.GONE);
                            selectedOption.setVisibility(View.VISIBLE);
                        }
                    }
                });

                viewRating.setTag("INTEGER");
                layoutContent.addView(viewRating);


                if (!(data.value.isEmpty() && (data.required))) {
                    showNecessaryAction.setVisibility(View.GONE);
                    selectedOption.setVisibility(View.VISIBLE);
                }

                break;
            }

            case BOOL: {
                View viewOption = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_yes_no, layoutContent, false);
                NewTextView showNecessaryActionBool = viewOption.findViewById(R.id.showNecessaryAction);
                LinearLayout selectedOptionBool = viewOption.findViewById(R.id.selectedOption);

                BlurView blurViewFooter = viewOption.findViewById(R.id.ctnFooter);
                BlurView blurViewNo = viewOption.findViewById(R.id.btnNo);
                BlurView blurViewYes = viewOption.findViewById(R.id.btnYes);

                TextView txtTitle = (TextView) viewOption.findViewById(R.id.answerTitle);
                txtTitle.setText(txt[0]);

                blurViewFooter.setupWith(root)
                        .blurAlgorithm(new SupportRenderScriptBlur(context))
                        .blurRadius(5)
                        .setHasFixedTransformationMatrix(true);

                blurViewNo.setupWith(root)
                        .blurAlgorithm(new SupportRenderScriptBlur(context))
                        .blurRadius(5)
                        .setHasFixedTransformationMatrix(true);

                blurViewYes.setupWith(root)
                        .blurAlgorithm(new SupportRenderScriptBlur(context))
                        .blurRadius(5)
                        .setHasFixedTransformationMatrix(true);

                // No stores "0" and Yes stores "1", each highlighting itself and resetting the
                // other button's background.
                blurViewNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        blurViewNo.setBackground(context.getResources().getDrawable(R.drawable.button_next_options));
                        blurViewYes.setBackground(context.getResources().getDrawable(R.drawable.item_screen_search));
                        data.value = "0";

                        showNecessaryActionBool.setVisibility(View.GONE);
                        selectedOptionBool.setVisibility(View.VISIBLE);
                    }
                });

                blurViewYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        blurViewYes.setBackground(context.getResources().getDrawable(R.drawable.button_next_options));
                        blurViewNo.setBackground(context.getResources().getDrawable(R.drawable.item_screen_search));
                        data.value = "1";

                        showNecessaryActionBool.setVisibility(View.GONE);
                        selectedOptionBool.setVisibility(View.VISIBLE);
                    }
                });

                // A previous answer is restored by simulating the click, which reapplies both the
                // highlight and the value.
                if (data.value.equals("0")) {
                    blurViewNo.performClick();
                } else if (data.value.equals("1")) {
                    blurViewYes.performClick();
                }

                NewTextView txtBtnBack = (NewTextView) viewOption.findViewById(R.id.txtBtnFeedbackBack);
                NewTextView txtBtnNext = (NewTextView) viewOption.findViewById(R.id.txtBtnFeedbackNext);

                txtBtnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        nextQuestion(viewOption);
                    }
                });

                txtBtnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previousQuestion();
                    }
                });

                viewOption.setTag("BOOL");
                layoutContent.addView(viewOption);

                if (!(data.value.isEmpty() && (data.required))) {
                    showNecessaryActionBool.setVisibility(View.GONE);
                    selectedOptionBool.setVisibility(View.VISIBLE);
                }
                break;
            }

            case MULTIPLE:
            case SELECT:{
                View viewOptionSingle = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_select, layoutContent, false);
                NewTextView showNecessaryActionSel = viewOptionSingle.findViewById(R.id.showNecessaryAction);
                LinearLayout selectedOptionSel = viewOptionSingle.findViewById(R.id.selectedOption);

                BlurView blurView = viewOptionSingle.findViewById(R.id.ctnFooter);

                TextView txtTitle = (TextView) viewOptionSingle.findViewById(R.id.answerTitle);
                txtTitle.setText(txt[0]);

                blurView.setupWith(root)
                        .blurAlgorithm(new SupportRenderScriptBlur(context))
                        .blurRadius(5)
                        .setHasFixedTransformationMatrix(true);

                NewTextView txtBtnBack = (NewTextView) viewOptionSingle.findViewById(R.id.txtBtnFeedbackBack);
                NewTextView txtBtnNext = (NewTextView) viewOptionSingle.findViewById(R.id.txtBtnFeedbackNext);

                txtBtnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        nextQuestion(viewOptionSingle);
                    }
                });

                txtBtnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previousQuestion();
                    }
                });

                // Each option uses its ID as the value and is pre-checked when it equals the
                // stored answer, e.g. value "17" pre-selects option 17.
                List<RadioListView.Option> opcoes = new ArrayList<>();
                for (int i = 0; i < data.options.size(); i++) {
                    opcoes.add(new RadioListView.Option(String.valueOf(data.options.get(i).feedbackOptionID), data.options.get(i).feedbackOptionText, data.value.equals(String.valueOf(data.options.get(i).feedbackOptionID))));
                }

                // A chosen option stores its ID string as the answer and hides the required hint.
                QuestionsAdapter questionsAdapter = new QuestionsAdapter(context, opcoes, new QuestionsAdapter.AnswerListener() {
                    @Override
                    public void answer(String value) {
                        data.value = value;
                        showNecessaryActionSel.setVisibility(View.GONE);
                        selectedOptionSel.setVisibility(View.VISIBLE);
                    }
                }, root);

                RecyclerView recOptions = (RecyclerView) viewOptionSingle.findViewById(R.id.mRecOptionsVertical);
                recOptions.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                recOptions.setItemAnimator(new DefaultItemAnimator());
                recOptions.setAdapter(questionsAdapter);

                recOptions.setTag(data.getTag() + "_view");

                // MULTIPLE and SELECT both get the "SELECT" tag because they share this layout.
                viewOptionSingle.setTag("SELECT");
                layoutContent.addView(viewOptionSingle);

                if (!(data.value.isEmpty() && (data.required))) {
                    showNecessaryActionSel.setVisibility(View.GONE);
                    selectedOptionSel.setVisibility(View.VISIBLE);
                }
                break;
            }
            default:
        }
    }

    /**
     * The index is advanced before rendering, and the listener is told the type of the question
     * now shown. When addViews skips a hidden child, the nested call notifies first and this call
     * then notifies again with the same final index. When the end is reached, sendFeedback has
     * already run and no next notification is sent.
     */
    private void nextQuestion(View current){
        goingBack = false;
        indexQuestion++;

        if(current != null) {
            current.setVisibility(View.GONE);
        }

        layoutContent.removeAllViews();
        addViews();

        if(feedbackListener != null){
            if(dataList.size() > indexQuestion){
                feedbackListener.onFeedbackNext(dataList.get(indexQuestion).type);
            }
        }
    }

    /**
     * Entry point for an outside back action: it returns false on the first question so the caller
     * can handle leaving itself.
     */
    public boolean back(){

        if(indexQuestion>0){
            previousQuestion();
            return true;
        }else{
            return false;
        }

    }

    /**
     * At index -1, onFeedbackBack is called and nothing is rendered. Otherwise the keyboard is
     * shown for TEXT, CPF and PASSPORT questions and hidden for all other types, NUMERIC included,
     * before the earlier question is re-rendered.
     */
    private void previousQuestion(){
        goingBack = true;
        indexQuestion--;

        if(indexQuestion<0){
            feedbackListener.onFeedbackBack();
        }else{
            Data data = dataList.get(indexQuestion);
            if(data.type == TYPE.CPF || data.type == TYPE.PASSPORT || data.type == TYPE.TEXT){
                if(!KeyboardUtils.isShowing()) {
                    KeyboardUtils.showKeyboard(layoutContent.getContext());
                }
            }else{
                KeyboardUtils.hideKeyboard(layoutContent);
            }

            layoutContent.removeAllViews();
            addViews();
        }
    }

    /**
     * Questions whose answer is blank after trimming are left out. IDs are sent as strings. A
     * MULTIPLE answer is wrapped in a one-element array, e.g. {"feedbackID":"7","value":["12"]},
     * while other answers are plain strings.
     */
    private void sendFeedback(){
        JsonArray feedbacks = new JsonArray();
        for (Data data : dataList) {
            if (!data.value.trim().equals("")) {
                JsonObject feedback = new JsonObject();
                feedback.addProperty("feedbackID", String.valueOf(data.feedbackID));

                if (data.type == TYPE.MULTIPLE) {
                    JsonArray values = new JsonArray();
                    values.add(data.value);
                    feedback.add("value", values);
                } else {
                    feedback.addProperty("value", data.value);
                }
                feedbacks.add(feedback);
            }
        }

        feedbackListener.onFeedbackSubmit(feedbacks);
    }

    /**
     * Loading reports feedbackLoadSuccess or feedbackLoadError; building reports
     * feedbackViewsSuccess or feedbackViewsNoFeedback; navigation reports onFeedbackNext,
     * onFeedbackBack and finally onFeedbackSubmit.
     */
    public interface FeedbackListener {
        void feedbackLoadSuccess(List<Data> feedbackDatas);

        void feedbackLoadError();

        void feedbackViewsSuccess();

        void feedbackViewsNoFeedback();

        void onFeedbackBack();
        void onFeedbackNext(TYPE type);
        void onFeedbackSubmit(JsonArray feedbackResult);
    }

    /**
     * One choice of a list question, with its server ID and display text; toString returns the
     * text so plain list renderers show it.
     */
    public static class Option implements Serializable {
        public int feedbackOptionID;

        public String feedbackOptionText;

        @Override
        public String toString() {
            return getTitle();
        }

        public String getTitle() {
            return feedbackOptionText;
        }

        public Option() {

        }
    }

    /**
     * One question together with its answer; value holds the answer as a string, and an empty
     * string means unanswered.
     */
    public static class Data implements Serializable {

        public String title;

        public int feedbackID;
        public TYPE type;
        public String value;

        public List<Option> options;

        public boolean required;

        public String parentID;

        public Data() {
        }

        /**
         * Combines ID and type, e.g. 42 and TEXT give "42_TEXT".
         */
        public String getTag() {
            return  feedbackID + "_" + type;
        }

        public String getTitle(){
            return title;
        }
    }

    /**
     * One constant for each server "type" string that handleFeedbackResult accepts.
     */
    public enum TYPE{
        BOOL,
        NUMERIC,
        INTEGER,
        TEXT,
        MULTIPLE,
        SELECT,
        CPF,
        PASSPORT
    }

    /**
     * Chooses which request event loadFeedback posts.
     */
    public enum SELECTION{
        event,
        activity,
        meeting,
        form,
        single
    }
}
