/*
 * Asks the user for a company ID and an API region (na or eu), then loads that company through
 * CompanyService over the EventBus. The region is saved whenever the radio selection changes and
 * again on Continue. Continue stays disabled until the ID field has text. A successful response
 * stores the company's ID and JSON through ContentHelper and in Constants.COMPANY_ID, then opens
 * MainActivity; a failed or malformed response shows a code-not-found toast.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompanySelectorActivity extends Activity {

    private EditText mInputCompanyID;
    private Button mButtonContinue;
    private RadioGroup mInputRegion;

    private String region = "na";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_selector);
        mInputCompanyID = (EditText) findViewById(R.id.inputCompanyID);
        mButtonContinue = (Button) findViewById(R.id.buttonContinue);
        mInputRegion = (RadioGroup) findViewById(R.id.inputRegion);

        // The saved region picks the initial radio button. For values other than na and eu, NA is
        // shown checked, while region itself keeps the saved value until the selection changes.
        region = ContentHelper.getApiRegion(this);
        switch (region) {
            case "na":
                mInputRegion.check(R.id.inputRegionNa);
                break;
            case "eu":
                mInputRegion.check(R.id.inputRegionEu);
                break;
            default:
                mInputRegion.check(R.id.inputRegionNa);
        }
        // The listener is attached after the initial check call, so showing the saved region does
        // not trigger a write.
        mInputRegion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.inputRegionNa:
                        region = "na";
                        break;
                    case R.id.inputRegionEu:
                        region = "eu";
                        break;
                    default:
                        region = "na";
                        break;
                }
                ContentHelper.setApiRegion(CompanySelectorActivity.this, region);
            }
        });

        mInputCompanyID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Continue is enabled for any non-empty text, so parsing can still fail when it is
                // clicked.
                mButtonContinue.setEnabled(s.toString().length() > 0);
            }
        });

        mButtonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int companyId = 0;
                try{
                    // Text that is not an int, such as letters or 3000000000 (which overflows
                    // int), leaves companyId at 0, and the request is still posted.
                    companyId = Integer.parseInt(mInputCompanyID.getText().toString());
                }catch (NumberFormatException ignore){}

                ContentHelper.setApiRegion(CompanySelectorActivity.this, region);
                EventBus.getDefault().post(new CompanyService.LoadCompanyEvent(companyId, getApplicationContext()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadCompany(CompanyService.LoadToolResponse ev) {
        // A successful status alone is not enough: a null body, or a self object without
        // companyID, throws inside the try and ends in the same toast as a failed request.
        if (ev.response.isSuccessful()) {
            try{
            JsonObject company = ev.response.body().self;
            int companyID = company.get("companyID").getAsInt();
            // The ID is kept both in the in-memory Constants.COMPANY_ID and through ContentHelper.
            Constants.COMPANY_ID = companyID;
            ContentHelper.setNonWlCompanyID(this, companyID);
            ContentHelper.setNonWlCompany(this, company);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // finish removes this screen, so pressing back from MainActivity does not return here.
            finish();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.make(R.string.toast_code_not_found, this);
            }
        } else {
            ToastHelper.make(R.string.toast_code_not_found, this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means a response that arrives while
        // the screen is paused is not received here.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }
}
