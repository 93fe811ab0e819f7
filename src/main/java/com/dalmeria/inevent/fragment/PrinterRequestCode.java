/*
 * Shows a screen asking for a company code, with OK and Cancel buttons and a footer blurred
 * against the KioskActivity's coordinatorLayout. The owner passes one click listener for both
 * buttons and reads the typed text through getCode.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;

import eightbitlab.com.blurview.BlurView;

public class PrinterRequestCode extends Fragment {
    private EditText inputCompanyID;
    private TextView txtBtnOk, txtBtnCancel;
    private View.OnClickListener listener;
    private BlurView blurView;

    public PrinterRequestCode() {
        // Required empty public constructor
    }


    /**
     * Reads the field assigned in onCreateView, so it may only be called once the view exists.
     */
    public String getCode()
    {
        return inputCompanyID.getText().toString();
    }

    /**
     * The listener is read only in onCreateView, so it must be set before the view is created; a
     * later call does not reach the buttons.
     */
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_request_code_company,container,false);

        txtBtnOk = (TextView) view.findViewById(R.id.txtBtnOk);
        txtBtnCancel = (TextView) view.findViewById(R.id.txtBtnCancel);

        // Both buttons share the one listener, which can tell them apart by the clicked view.
        txtBtnOk.setOnClickListener(listener);
        txtBtnCancel.setOnClickListener(listener);

        inputCompanyID = (EditText) view.findViewById(R.id.inputCompanyID);

        blurView = (BlurView) view.findViewById(R.id.ctnFooter);

        blurView
                .setupWith(((KioskActivity) getActivity()).coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);

        return view;
    }

}
