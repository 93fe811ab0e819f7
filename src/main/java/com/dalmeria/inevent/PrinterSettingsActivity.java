/*
 * Lets the user choose a printer connection (Bluetooth or Wi-Fi), a printer, and, in Bluetooth
 * mode, a device type. Each choice is written at once to a private SharedPreferences file named
 * after this class. Bluetooth mode lists the bonded devices of the adapter. Wi-Fi mode lists
 * printers reported by PrinterProvider network discovery, whose callbacks are posted to the main
 * thread before they touch views. A stored printer that appears in either list is re-checked
 * automatically. The static getFromCache reads the same file so other code can build a
 * PrinterProvider.Printer from the saved choice. The save button only leaves the screen, because
 * every selection is already stored.
 */
package com.dalmeria.inevent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Callback;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.provider.PrinterProvider;

import java.util.HashMap;
import java.util.Map;

public class PrinterSettingsActivity extends ToolbarActivity {

    public final static String TAG = "PSActivity";

    private RadioGroup mRadioConnection;
    private RadioGroup mRadioSelectPrinter;
    private RadioGroup mRadioSelectDeviceType;
    private Button mActionSaveDetails;
    private View mLayoutSelectPrinter;
    private View mLayoutSelectDeviceType;
    private View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_printer_settings);
        final SharedPreferences sp = getSharedPreferences();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_printer_settings);
        }

        mRadioConnection = (RadioGroup) findViewById(R.id.radioConnection);
        mRadioSelectPrinter = (RadioGroup) findViewById(R.id.radioSelectPrinter);
        mRadioSelectDeviceType = (RadioGroup) findViewById(R.id.radioSelectDeviceType);
        mActionSaveDetails = (Button) findViewById(R.id.actionSaveDetails);
        mLayoutSelectPrinter = findViewById(R.id.layoutSelectPrinter);
        mLayoutSelectDeviceType = findViewById(R.id.layoutSelectDeviceType);
        mProgressBar = findViewById(R.id.progressBar);

        // On first run the connection defaults to "bluetooth" and is persisted right away.
        String connection = sp.getString("connection", "");
        if (connection.isEmpty()) {
            connection = "bluetooth";
            sp.edit().putString("connection", "bluetooth").apply();
        }
        // Any other stored value leaves no option checked and the printer list unloaded.
        if (connection.equals("bluetooth")) {
            mRadioConnection.check(R.id.radioConnectionBluetooth);
            setBluetoothMode();
        } else if (connection.equals("wifi")) {
            mRadioConnection.check(R.id.radioConnectionWifi);
            setWifiMode();
        }

        // The device type likewise defaults to "brother" and is persisted.
        String deviceType = sp.getString("type", "");
        if (deviceType.isEmpty()) {
            sp.edit().putString("type", "brother").apply();
            deviceType = "brother";
        }
        if (deviceType.equals("brother"))
            mRadioSelectDeviceType.check(R.id.radioDeviceTypeBrother);
        else if (deviceType.equals("raspberry"))
            mRadioSelectDeviceType.check(R.id.radioDeviceTypeRaspberry);

        // The listeners are attached only after the initial check() calls above, so restoring the
        // stored choices does not fire them and rewrite the preferences.
        mRadioConnection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final SharedPreferences.Editor editor = sp.edit();
                // When setBluetoothMode calls clearCheck, the checked id is -1 and no case
                // matches, so the editor applies no change.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radioConnectionBluetooth:
                        setBluetoothMode();
                        editor.putString("connection", "bluetooth");
                        break;
                    case R.id.radioConnectionWifi:
                        setWifiMode();
                        editor.putString("connection", "wifi");
                        break;
                }
                editor.apply();
                logSharedPreferences();
            }
        });

        mRadioSelectPrinter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Printer buttons are added at runtime, so the checked one is found by scanning
                // the children; its tag carries the Printer. Bluetooth stores the MAC under
                // "address", and Wi-Fi stores the IP and model. Auto-checking a stored printer in
                // either mode also lands here and rewrites the same values.
                for (int i = 0; i < group.getChildCount(); i++) {
                    final AppCompatRadioButton rb = (AppCompatRadioButton) group.getChildAt(i);
                    if (rb.isChecked()) {
                        PrinterProvider.Printer p = (PrinterProvider.Printer) rb.getTag();
                        SharedPreferences sp = getSharedPreferences();
                        // The connection key falls back to "bluetooth", matching the default
                        // written in onCreate.
                        if (sp.getString("connection", "bluetooth").equals("bluetooth"))
                            sp.edit().putString("name", p.name)
                                    .putString("address", p.mac)
                                    .apply();
                        else
                            sp.edit().putString("name", p.name)
                                    .putString("address", p.ip)
                                    .putString("model", p.model)
                                    .apply();
                        logSharedPreferences();
                        mActionSaveDetails.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mRadioSelectDeviceType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing Raspberry shows a warning toast but is still saved.
                final SharedPreferences.Editor editor = getSharedPreferences().edit();
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radioDeviceTypeBrother:
                        editor.putString("type", "brother");
                        break;
                    case R.id.radioDeviceTypeRaspberry:
                        ToastHelper.make(R.string.toastRaspberryWarning, PrinterSettingsActivity.this);
                        editor.putString("type", "raspberry");
                        break;
                }
                editor.apply();
                logSharedPreferences();
            }
        });

        mActionSaveDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is nothing left to save here; the listeners have already applied every
                // choice.
                onBackPressed();
            }
        });

        logSharedPreferences();
    }

    /**
     * Both helpers take a View so they fit the click-handler signature. Checking the button fires
     * the device-type listener, which persists the choice.
     */
    public void setTypeBrother(View v) {
        ((RadioButton) mRadioSelectDeviceType.findViewById(R.id.radioDeviceTypeBrother)).setChecked(true);
    }

    public void setTypeRaspberry(View v) {
        ((RadioButton) mRadioSelectDeviceType.findViewById(R.id.radioDeviceTypeRaspberry)).setChecked(true);
    }

    /**
     * The stored name and address are read before the list is cleared, so a previously chosen
     * device can be re-checked. Any Wi-Fi discovery still running is stopped first.
     */
    private void setBluetoothMode() {
        SharedPreferences sp = getSharedPreferences();
        final String selectedPrinterName = sp.getString("name", "");
        final String selectedPrinterAddress = sp.getString("address", "");
        mRadioSelectPrinter.removeAllViews();
        mLayoutSelectPrinter.setVisibility(View.VISIBLE);
        mLayoutSelectDeviceType.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mActionSaveDetails.setVisibility(View.GONE);
        PrinterProvider.stopNetworkPrintersDiscovery();
        // BluetoothManager needs API 18. On older versions, or without a manager, the connection
        // choice is cleared and a toast is shown.
        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                mRadioConnection.clearCheck();
                ToastHelper.make(getString(R.string.toastBluetoothNotWorking), this);
                return;
            }
            BluetoothAdapter ba = bluetoothManager.getAdapter();
            // With no adapter or a disabled adapter, the choice is cleared and the system
            // enable-Bluetooth screen is opened. The list stays empty and the progress bar stays
            // visible.
            if (ba == null || !ba.isEnabled()) {
                mRadioConnection.clearCheck();
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } else {
                for (final BluetoothDevice btd : ba.getBondedDevices()) {
                    AppCompatRadioButton rb = generateRadioButton(btd.getName());
                    rb.setTag(new PrinterProvider.Printer(btd.getAddress(), btd.getName()));
                    mRadioSelectPrinter.addView(rb);
                    // The progress bar hides once the first bonded device is added, so it stays
                    // visible when there are no bonded devices.
                    mProgressBar.setVisibility(View.GONE);
                    // A device counts as the stored printer only if both its name and its address
                    // match.
                    if (selectedPrinterName.equals(btd.getName()) && selectedPrinterAddress.equals(btd.getAddress())) {
                        rb.setChecked(true);
                        mActionSaveDetails.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            mRadioConnection.clearCheck();
            ToastHelper.make(getString(R.string.toastBluetoothNotWorking), this);
        }
    }

    private void setWifiMode() {
        SharedPreferences sp = getSharedPreferences();
        final String name = sp.getString("name", "");
        final String address = sp.getString("address", "");
        final String model = sp.getString("model", "");
        mRadioSelectPrinter.removeAllViews();
        mLayoutSelectPrinter.setVisibility(View.VISIBLE);
        // Device type is offered only in Bluetooth mode, so its section is hidden here.
        mLayoutSelectDeviceType.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mActionSaveDetails.setVisibility(View.GONE);
        PrinterProvider.stopNetworkPrintersDiscovery();
        PrinterProvider.startNetworkPrintersDiscovery(this, new Callback() {

            // Deduplicates by IP within one discovery run. Each setWifiMode call creates a new
            // callback, so each run starts with an empty map.
            private Map<String, Boolean> found = new HashMap<>();
            @Override
            public void run(Object... args) {
                final PrinterProvider.Printer discovered = (PrinterProvider.Printer) args[0];
                // The callback can arrive off the main thread, so the view work is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // Results that arrive after the user switched away from Wi-Fi are dropped.
                        if (mRadioConnection.getCheckedRadioButtonId() != R.id.radioConnectionWifi)
                            return;
                        if (found.get(discovered.ip) != null)
                            return;
                        AppCompatRadioButton rb = generateRadioButton(discovered.name);
                        rb.setTag(discovered);
                        // Re-checking requires the stored name, IP and model to all match the
                        // discovered printer.
                        if (name.equals(discovered.name) && address.equals(discovered.ip) && model.equals(discovered.model)) {
                            rb.setChecked(true);
                            mActionSaveDetails.setVisibility(View.VISIBLE);
                        }
                        found.put(discovered.ip, true);
                        mRadioSelectPrinter.addView(rb);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private AppCompatRadioButton generateRadioButton(String name) {
        AppCompatRadioButton rb = new AppCompatRadioButton(PrinterSettingsActivity.this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen._1sdp);
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen._1sdp);
        rb.setLayoutParams(lp);
        rb.setPadding(getResources().getDimensionPixelSize(R.dimen._2sdp), 0, 0, 0);
        rb.setText(name);
        // The dimension is already converted to pixels, so the size is set in PX units to avoid
        // scaling it a second time.
        rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen._12ssp));
        return rb;
    }

    private SharedPreferences getSharedPreferences() {
        // The file name is the class name, the same one getFromCache opens, so both sides must
        // keep using it.
        return getSharedPreferences(PrinterSettingsActivity.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns null if no connection was ever chosen or no valid printer address is stored. In Bluetooth
     * mode "address" holds the MAC and the device type is passed; in Wi-Fi mode it holds the IP.
     */
    public static PrinterProvider.Printer getFromCache(Context ctx) {
        final SharedPreferences sp = ctx.getSharedPreferences(PrinterSettingsActivity.class.getName(), Context.MODE_PRIVATE);
        String connection = sp.getString("connection", "");
        if (connection.isEmpty())
            return null;
        String mac = sp.getString("mac", "");
        String name = sp.getString("name", "");
        String address = sp.getString("address", "");
        String model = sp.getString("model", "");
        String type = sp.getString("type", "brother");
        if (address.isEmpty())
            return null;
        // checkBluetoothAddress accepts only uppercase colon-separated MACs, such as
        // "00:11:22:AA:BB:CC", so other formats yield null. The Wi-Fi path passes the stored "mac"
        // value with the IP, name and model.
        if (connection.equals("bluetooth"))
            return BluetoothAdapter.checkBluetoothAddress(address) ? new PrinterProvider.Printer(address, name, type) : null;
        else
            return new PrinterProvider.Printer(mac, address, name, model);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    protected void onDestroy() {
        // Stops any Wi-Fi discovery so its callbacks do not keep posting to a closed screen.
        PrinterProvider.stopNetworkPrintersDiscovery();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void logSharedPreferences() {
        // Logs the whole preference map at debug level after each change, to help trace the stored
        // printer choice.
        Log.d("SPrinter", getSharedPreferences().getAll().toString());
    }

}
