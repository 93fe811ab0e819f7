/*
 * Shows a panel of kiosk printer options over a blurred view of the host activity and reports each
 * choice to a SelectedOptionListener. newInstance packs six boolean settings into the argument
 * Bundle. onCreateView reads them back into fields, pushes them onto the switches with setStates,
 * and only then attaches the change listeners. Switch changes update the matching field and are
 * forwarded to the listener, while taps on three rows fire action callbacks and then re-apply the
 * stored states. The host must be a KioskActivity.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

import eightbitlab.com.blurview.BlurView;

/**
 * A simple {@link Fragment} subclass with a {@link BlurView}.
 */
public class PrinterSettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    // Listener to listen selected options on this fragment
    private SelectedOptionListener listener;

    // UI elements
    private BlurView blurView;
    /**
     * Rows of the panel: layoutCustomPrint, layoutSaveData and layoutSerialPrinting act as buttons
     * through onClick, and layoutSyncNfc is hidden when the device tool reports no NFC.
     */
    private LinearLayout layoutSwitchCamera, layoutFrontBack, layoutCustomPrint, layoutSaveData,
        layoutSerialPrinting, layoutLockBackButton, layoutSyncNfc, layoutSkipPreCache;

    /**
     * One switch per boolean setting; onCheckedChanged tells them apart by view id.
     */
    private Switch swFrontBack, swSwitchCamera, swSkipPreCache, swSyncNfc, swLockScreen, swLockBackButton;

    // Configurations
    private boolean isSwitchCamera;
    /**
     * These fields hold the stored settings. onCreateView fills them from the arguments,
     * onCheckedChanged updates them, and setStates copies them back onto the switches.
     */
    private boolean isFrontBack;
    private boolean ignorePreCache;
    private boolean lockBackButton;
    private boolean lockScreen;
    private boolean syncNfc;

    /**
     * Constructor
     */
    public PrinterSettingsFragment() {
    }

    /**
     * Listen checked changes on switches.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

        // Return if listener is null
        if(listener == null)
            return;

        // Each case stores the new value in that switch's field and then forwards it. lockScreen
        // is reported through fixScreen and lockBackButton through backButton. Ids not listed are
        // ignored.
        switch (compoundButton.getId()){

            case R.id.swFrontBack:
                isFrontBack = checked;
                listener.frontBack(checked);
                break;

            case R.id.swLockBackButton:
                lockBackButton = checked;
                listener.backButton(checked);
                break;

            case R.id.swLockScreen:
                lockScreen = checked;
                listener.fixScreen(checked);
                break;

            case R.id.swSkipPreCache:
                ignorePreCache = checked;
                listener.skipPreCache(checked);
                break;

            case R.id.swSwitchCamera:
                isSwitchCamera = checked;
                listener.switchCamera(checked);
                break;

            case R.id.swSyncNfc:
                syncNfc = checked;
                listener.syncNfc(checked);
                break;

        }

    }

    /**
     * Set listener for callbacks.
     *
     * @param listener listener to set on this class.
     */
    public void setListener(SelectedOptionListener listener){
        // Until a listener is set, onCheckedChanged returns early, so switch changes are neither
        // stored nor reported.
        this.listener = listener;
    }

    /**
     * Creates a new instance of this Fragment
     *
     * @param isSwitchCamera intent to switch camera on scanner view
     * @param isFrontBack camera to initialize scanner view
     * @param ignorePreCache ignore pre cache from members on database
     * @return PrinterSettingsFragment.
     */
    public static PrinterSettingsFragment newInstance(boolean isSwitchCamera, boolean isFrontBack, boolean ignorePreCache, boolean syncNfc, boolean lockScreen, boolean lockBackButton) {
        // The Bundle keys must match those read in onCreateView, where a missing key reads as
        // false. For example, newInstance(true, false, false, true, false, false) opens with only
        // the camera-switch and NFC switches on.
        PrinterSettingsFragment fragment = new PrinterSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSwitchCamera", isSwitchCamera);
        args.putBoolean("isFrontBack", isFrontBack);
        args.putBoolean("ignorePreCache", ignorePreCache);
        args.putBoolean("syncNfc", syncNfc);
        args.putBoolean("lockScreen", lockScreen);
        args.putBoolean("lockBackButton", lockBackButton);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getArguments() must be non-null here, so create the fragment through newInstance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_print_settings, container, false);

        // Instantiate UI elements
        layoutSwitchCamera = ((LinearLayout) v.findViewById(R.id.layoutSwitchCamera));
        layoutFrontBack = ((LinearLayout) v.findViewById(R.id.layoutFrontBack));
        layoutCustomPrint = ((LinearLayout) v.findViewById(R.id.layoutCustomPrint));
        layoutSaveData = ((LinearLayout) v.findViewById(R.id.layoutSaveData));
        layoutSerialPrinting = ((LinearLayout) v.findViewById(R.id.layoutSerialPrinting));
        layoutLockBackButton = ((LinearLayout) v.findViewById(R.id.layoutLockBackButton));
        layoutSyncNfc = ((LinearLayout) v.findViewById(R.id.layoutSyncNfc));

        swLockScreen = ((Switch) v.findViewById(R.id.swLockScreen));
        swSwitchCamera = ((Switch) v.findViewById(R.id.swSwitchCamera));
        swFrontBack = ((Switch) v.findViewById(R.id.swFrontBack));
        swSkipPreCache = ((Switch) v.findViewById(R.id.swSkipPreCache));
        swSyncNfc = ((Switch) v.findViewById(R.id.swSyncNfc));
        swLockBackButton = ((Switch) v.findViewById(R.id.swLockBackButton));

        // Set arguments
        isSwitchCamera = getArguments().getBoolean("isSwitchCamera");
        isFrontBack = getArguments().getBoolean("isFrontBack");
        ignorePreCache = getArguments().getBoolean("ignorePreCache");
        syncNfc = getArguments().getBoolean("syncNfc");
        lockScreen = getArguments().getBoolean("lockScreen");
        lockBackButton = getArguments().getBoolean("lockBackButton");

        // This runs before the change listeners are attached, so setting the initial states does
        // not fire onCheckedChanged and echo the stored values back to the listener.
        setStates();

        swLockScreen.setOnCheckedChangeListener(this);
        swSwitchCamera.setOnCheckedChangeListener(this);
        swFrontBack.setOnCheckedChangeListener(this);
        swSkipPreCache.setOnCheckedChangeListener(this);
        swSyncNfc.setOnCheckedChangeListener(this);
        swLockBackButton.setOnCheckedChangeListener(this);

        blurView = ((BlurView) v.findViewById(R.id.blurView));
        // The cast requires the host to be KioskActivity. Its coordinatorLayout is the view
        // blurred behind the panel, with radius 5.
        blurView.setupWith(((KioskActivity)getActivity()).coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        layoutCustomPrint.setOnClickListener(this);
        layoutSaveData.setOnClickListener(this);
        layoutSerialPrinting.setOnClickListener(this);

        // The NFC sync row is hidden unless the tool from GlobalContents reports NFC. Its switch
        // is still bound and set by setStates.
        if(!GlobalContents.getTool(getActivity()).isNfc())
            layoutSyncNfc.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.layoutCustomPrint:
                listener.customPrint();
                break;

            case R.id.layoutSaveData:
                listener.saveData();
                break;

            case R.id.layoutSerialPrinting:
                listener.serialPrinting();
                break;

        }

        // Re-applies the stored fields after an action. setChecked fires onCheckedChanged only for
        // a switch whose state actually changes, so switches already matching their field stay
        // silent.
        setStates();

    }

    /**
     * Apply the current configuration to the switches.
     */
    public void setStates(){
        // Works only after onCreateView has bound the switches. Once listeners are attached, a
        // switch that differs from its field triggers onCheckedChanged, which stores and reports
        // that value again.
        swFrontBack.setChecked(isFrontBack);
        swSwitchCamera.setChecked(isSwitchCamera);
        swSkipPreCache.setChecked(ignorePreCache);
        swSyncNfc.setChecked(syncNfc);
        swLockScreen.setChecked(lockScreen);
        swLockBackButton.setChecked(lockBackButton);
    }

    /**
     * Callbacks
     */
    public interface SelectedOptionListener {

        /**
         * The boolean callbacks carry the new switch state; the three no-argument ones are fired
         * by row taps in onClick.
         */
        void switchCamera(boolean checked);
        void frontBack(boolean checked);
        void customPrint();
        void saveData();
        void serialPrinting();
        void skipPreCache(boolean checked);
        void backButton(boolean checked);
        void fixScreen(boolean checked);
        void syncNfc(boolean checked);

    }
}
