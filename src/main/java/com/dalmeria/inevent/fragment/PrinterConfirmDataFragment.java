/*
 * Shows the scanned person's name, role and company from activity.viewHolderPerson so they can be
 * checked before printing. The fields start read-only. The Edit button switches to edit mode; the
 * same button, now labelled Save, copies the text back into viewHolderPerson and posts a
 * PersonEventEditEvent. Print hands viewHolderPerson to OnConfirmedData and then returns to
 * lastScreen. Every text change renews the kiosk timeout. A keyboard listener adjusts the card's
 * bottom margin in portrait and is removed in onDestroyView. When the tool's block-profile flag is
 * set, role and company are hidden and never sent.
 */
package com.dalmeria.inevent.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.KioskActivity.Screen;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.KeyboardUtils;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.service.PersonService;

import eightbitlab.com.blurview.BlurView;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterConfirmDataFragment extends KioskActivity.PrinterFragment implements BackPressedListener, TextWatcher
{
    /**
     * Read once in onCreate from GlobalContents; user and event go into the edit request.
     */
    private Person user;
    private Event event;
    private Tool tool;

    private OnConfirmedData onConfirmedData;
    /**
     * Set when edit mode is entered and cleared after the edit is posted, so Save posts a request
     * only after an Edit click.
     */
    private boolean updated = false;
    /**
     * Captured through the keyboard listener's onAttach so that onDestroyView can remove it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    /**
     * Passed by onBackPressed to loadFragment; it stays null unless setLastScreen is called.
     */
    private Screen lastScreen;

    private BlurView ctnFooter, blurCenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a menu in the action toolbar
        setHasOptionsMenu(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        tool = GlobalContents.getTool(getActivity());

        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        KeyboardUtils.setShowing(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes on every resume so a re-shown fragment displays the current person.
        refreshViewHolderInformation(activity.viewHolderPerson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_confirm_data, container, false);


        Placeholder holder = GlobalContents.getPlaceholder(getActivity());

        final EditText edtName = (EditText) v.findViewById(R.id.edtName);
        final EditText edtRole = (EditText) v.findViewById(R.id.edtRole);
        final EditText edtCompany = (EditText) v.findViewById(R.id.edtCompany);
        final View cardView = v.findViewById(R.id.cardView);

        TextView lblName = (TextView) v.findViewById(R.id.lblName);
        TextView lblRole = (TextView) v.findViewById(R.id.lblRole);
        TextView lblCompany = (TextView) v.findViewById(R.id.lblCompany);

        // Hides both the inputs and the labels for role and company; the Save branch below also
        // skips those fields.
        if(tool.isBlockProfile())
        {
            edtRole.setVisibility(View.GONE);
            edtCompany.setVisibility(View.GONE);
            lblRole.setVisibility(View.GONE);
            lblCompany.setVisibility(View.GONE);
        }

        blurCenter = (BlurView) v.findViewById(R.id.blurCenter);
        ctnFooter = (BlurView) v.findViewById(R.id.ctnFooter);

        // Both panels blur the activity's coordinatorLayout at radius 5.
        blurCenter.setupWith(((KioskActivity) getActivity()).coordinatorLayout)
            .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
            .blurRadius(5f)
            .setHasFixedTransformationMatrix(true);

        ctnFooter.setupWith(((KioskActivity) getActivity()).coordinatorLayout)
            .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
            .blurRadius(5f)
            .setHasFixedTransformationMatrix(true);

        // Watchers are attached before any text is set, so the setText calls in
        // refreshViewHolderInformation also reach afterTextChanged and renew the timeout.
        edtName.addTextChangedListener(this);
        edtRole.addTextChangedListener(this);
        edtCompany.addTextChangedListener(this);

        edtName.setEnabled(false);
        edtRole.setEnabled(false);
        edtCompany.setEnabled(false);

        final TextView txtBtnPrint = (TextView) v.findViewById(R.id.txtBtnPrint);
        txtBtnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirmedData must be set through setOnConfirmedData before this button is
                // clicked.
                onConfirmedData.onConfirmed(activity.viewHolderPerson);
                onBackPressed();
            }
        });




        final TextView txtEdit = (TextView) v.findViewById(R.id.txtBtnEdit);
        txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((KioskActivity)getActivity()).renewTiming();

                // The current mode is read from the button's own label: the edit label means edit
                // mode is being entered, and any other label means Save.
                if(txtEdit.getText().toString().equals(getString(R.string.confirmEditUpperCase)))
                {
                    edtName.setEnabled(true);
                    edtRole.setEnabled(true);
                    edtCompany.setEnabled(true);

                    // Print stays hidden while the fields are editable, so printing cannot happen
                    // with unsaved text.
                    txtBtnPrint.setVisibility(View.GONE);


                    txtEdit.setText(getString(R.string.confirmSaveUpperCase));
                    updated = true;
                }
                else
                {
                    // Atualizar pessoa



                    edtName.setEnabled(false);
                    edtRole.setEnabled(false);
                    edtCompany.setEnabled(false);


                    txtBtnPrint.setVisibility(View.VISIBLE);


                    // The name is always copied back; role and company only when the profile is
                    // not blocked.
                    activity.viewHolderPerson.setName(edtName.getText().toString());

                    if(!tool.isBlockProfile())
                    {
                        activity.viewHolderPerson.setRole(edtRole.getText().toString());
                        activity.viewHolderPerson.setCompany(edtCompany.getText().toString());
                    }

                    // With a blocked profile the request carries fields ["name"] and values
                    // [name]; otherwise it carries three fields whose values follow the same
                    // order.
                    if(updated) {
                        List<String> internalFields, amounts;

                        if(!tool.isBlockProfile())
                        {
                            internalFields =  Arrays.asList("name", "role", "company");
                            amounts = Arrays.asList(activity.viewHolderPerson.getName(), activity.viewHolderPerson.getRole(), activity.viewHolderPerson.getCompany());
                        }
                        else {
                            internalFields =  Arrays.asList("name");
                            amounts = Arrays.asList(activity.viewHolderPerson.getName());
                        }

                        EventBus.getDefault().post(new PersonService.PersonEventEditEvent(user, activity.viewHolderPerson.getPersonID(), event, internalFields, amounts, true));

                        updated = false;
                    }



                    // Restoring the edit label makes the next click enter edit mode again.
                    txtEdit.setText(getString(R.string.confirmEditUpperCase));
                }
            }
        });

        ((KioskActivity)getActivity()).renewTiming();

        // Each label comes from the Placeholder, with the default string resource passed in.
        lblName.setText(holder.getFormName(getString(R.string.confirmName)));
        lblRole.setText(holder.getFormRole(getString(R.string.confirmRole)));
        lblCompany.setText(holder.getFormCompanay(getString(R.string.confirmCompany)));


        KeyboardUtils.addKeyboardVisibilityListener(v, new KeyboardUtils.OnKeyboardVisibiltyListener() {
            @Override
            public void onAttach(ViewTreeObserver.OnGlobalLayoutListener listener) {
                PrinterConfirmDataFragment.this.listener = listener;
            }

            @Override
            public void onVisibilityChange(boolean visible) {
                // Landscape is ignored. In portrait, the card's bottom margin becomes 200 px while
                // the keyboard is visible and 80 px when it is hidden.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return;

                try {
                    if (cardView == null)
                        return;

                    // The cast requires the card to sit inside a RelativeLayout.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
                    layoutParams.bottomMargin = visible ? 200 : 80;

                    cardView.setLayoutParams(layoutParams);
                } catch (Exception e) {

                }
            }
        });

        return v;
    }

    /**
     * person only controls whether the refresh runs; the displayed values are always read from
     * activity.viewHolderPerson.
     */
    public void refreshViewHolderInformation(Person person) {
        View view = getView();

        if (view == null) {
            return;
        }

        if (person == null) {
            return;
        }

        EditText txtName = (EditText) view.findViewById(R.id.edtName);
        EditText txtRole = (EditText) view.findViewById(R.id.edtRole);
        EditText txtCompany = (EditText) view.findViewById(R.id.edtCompany);

        txtName.setText(activity.viewHolderPerson.getName());
        txtRole.setText(activity.viewHolderPerson.getRole());
        txtCompany.setText(activity.viewHolderPerson.getCompany());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        View view = getView();

        // The listener is removed from the view's tree observer while the view still exists, and
        // then forgotten.
        if (view != null && listener != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
        listener = null;

        super.onDestroyView();
    }

    public Screen getLastScreen() {
        return lastScreen;
    }

    public void setLastScreen(Screen lastScreen) {
        this.lastScreen = lastScreen;
    }

    @Override
    public boolean onBackPressed() {
        KioskActivity activity = ((KioskActivity) getActivity());

        // Returns false so that back is not consumed when the fragment has no activity.
        if(activity == null)
            return false;

        // Returns to lastScreen, passing ConfirmData as the screen being left.
        activity.loadFragment(lastScreen, Screen.ConfirmData);

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEdited(PersonService.PersonEditedEvent event)
    {

    }

    public OnConfirmedData getOnConfirmedData() {
        return onConfirmedData;
    }

    public void setOnConfirmedData(OnConfirmedData onConfirmedData) {
        this.onConfirmedData = onConfirmedData;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        ((KioskActivity)getActivity()).renewTiming();
    }

    /**
     * Receives viewHolderPerson when Print is pressed.
     */
    public interface OnConfirmedData
    {
        void onConfirmed(Person person);
    }
}
