/*
 * Lets the user pick a nearby BLE device that advertises an iBeacon in the event UUID, connects to
 * it over GATT and configures it through one JSON characteristic. After the config characteristic
 * is found, a loop on the main-thread handler reads it every READ_WRITE_TIMEOUT ms; each read is
 * parsed and rendered by updateViews, which also records the device's currentOperation in
 * lastOperation. The WiFi, hotspot and update commands write a JSON action to the same
 * characteristic and retry on the same timer until a later read reports that operation or three
 * writes have gone out. While a command runs, lockServices makes the buttons and the switch ignore
 * input.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.helper.BLE;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class RaspberryConfigurationActivity extends ToolbarActivity {
	public static final String TAG = "RBCActivity";

	/**
	 * The device chosen in the scan dialog. It is saved in the instance state, so a recreated
	 * screen reconnects without scanning again.
	 */
	private BluetoothDevice device;
	/**
	 * Devices already listed during this scan, one per address, used to map a tapped row back to
	 * its BluetoothDevice.
	 */
	private List<BluetoothDevice>
			 deviceList = new ArrayList<>();

	/**
	 * Created in onCreate on the main thread, so the poll and write runnables posted to it run on
	 * the UI thread.
	 */
	private Handler handler;
	private BluetoothGatt gatt;
	private BluetoothGattCallback bgc;
	private BluetoothGattCharacteristic characteristic;

	/**
	 * Milliseconds between status reads and between write retries.
	 */
	private final static int READ_WRITE_TIMEOUT = 2500;

	private JsonObject json;
	/**
	 * The currentOperation from the last status read; the write loops poll it to tell when the
	 * device has taken their command.
	 */
	private String lastOperation = "none";
	/**
	 * Set from wifi.connected in the last status; the update action is refused while it is false.
	 */
	private boolean isConnectedToWifi = false;
	/**
	 * True while a write loop is running; the UI handlers check it and do nothing.
	 */
	private boolean lockServices = false;
	/**
	 * Last values entered in the WiFi dialog, used to prefill it next time.
	 */
	private String lastSsid = "", lastPass = "";

	//BLE Scan
	private AlertDialog alertDialog;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private PrintersAdapter alertDialogAdapter;

	//UI Elements
	private AppCompatSpinner mSpinner;
	private ArrayAdapter<String> mSpinnerItems;

	private View mBeaconLayout;
	private View mPrinterLayout;

	private View mActionWifi;
	private SwitchCompat mSwitchBeaconWifi;
	private CompoundButton.OnCheckedChangeListener mSwitchListener;

	private View mActionUpdate;
	private View mActionHotspot;
	private ProgressDialog progressDialog;

	private Snackbar snackInProgress;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raspberry_configuration);

		if (savedInstanceState != null) {
			// Restores the device from onSaveInstanceState, so the branch at the end of onCreate
			// reconnects instead of scanning.
			device = savedInstanceState.getParcelable("device");
		}

		handler = new Handler();

		mSpinner = (AppCompatSpinner) findViewById(R.id.spinnerMode);
		mPrinterLayout = findViewById(R.id.printerLayout);
		mBeaconLayout = findViewById(R.id.beaconLayout);

		mActionWifi = findViewById(R.id.actionWIFI);
		mActionUpdate = findViewById(R.id.actionUpdate);

		mSwitchBeaconWifi = (SwitchCompat) findViewById(R.id.switchBeaconWIFI);

		// updateViews selects entries by this exact text, so renaming either item needs the same
		// change there.
		mSpinnerItems = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{ "Printer", "Beacon" });
		mSpinner.setAdapter(mSpinnerItems);

		mActionWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// characteristic stays null until service discovery succeeds, so taps before that
				// point are ignored.
				if (lockServices || characteristic == null) return;
				displayWifiDialog();
			}
		});

		mActionUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lockServices || characteristic == null) return;
				// An update needs the device online; the flag comes from the most recent status
				// read.
				if(isConnectedToWifi) {
					writeUpdateAction();
				}else{
					SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
				}
			}
		});

		mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While locked or before the characteristic is found, the toggle is flipped back
				// with the listener detached, so the revert does not re-enter this callback or
				// trigger a write.
				if (lockServices || characteristic == null) {
					mSwitchBeaconWifi.setOnCheckedChangeListener(null);
					mSwitchBeaconWifi.setChecked(!isChecked);
					mSwitchBeaconWifi.setOnCheckedChangeListener(this);
				}else{
					writeHotspotAction(isChecked);
				}
			}
		};
		mSwitchBeaconWifi.setOnCheckedChangeListener(mSwitchListener);

		// With a restored device the scan is skipped and the connection starts at once.
		if (device == null) {
			scanRaspberries();
		} else {
			connectDevice();
		}
	}

	/**
	 * Sends the hotspot action when toStart is true. When it is false, the hotspot is turned off
	 * by sending a WiFi action with fixed ssid and passphrase values instead.
	 */
	private void writeHotspotAction(final boolean toStart) {

		if (toStart == false) {
			writeWifiAction("none", "123123123");
			return;
		}

		try {
			progressStart();
			deactivateServices();

			handler.post(new Runnable() {
				// Each run sends one write and reschedules itself, so tries reaches 4 on the run
				// after the third write, about 7.5 s after the first.
				int tries = 0;

				@Override
				public void run() {

					// Stop If Write Is Finished
					if (lastOperation.equals("hotspot")) {
						progressStop();
						SnackbarHelper.success(coordinatorLayout, "Beacon WIFI activated.");
						activateServices();
						return;
					}

					// Stop If Tries > 3
					if (++tries == 4) {
						progressStop();
						SnackbarHelper.error(coordinatorLayout, "Something went wrong!");
						activateServices();
						return;
					}

					// Start Write Request
					JsonObject jsonWrite = new JsonObject();
					jsonWrite.addProperty("action", "hotspot");

					characteristic.setValue(jsonWrite.toString());
					gatt.writeCharacteristic(characteristic);
					handler.postDelayed(this, READ_WRITE_TIMEOUT);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			activateServices();
		}
	}

	/**
	 * Writes the WiFi credentials as a JSON action and retries on the same schedule as the hotspot
	 * loop. The retry loop ends when a read reports "wifi" or after three writes.
	 */
	private void writeWifiAction(final String ssid, final String passphrase) {

		try {
			progressStart();
			deactivateServices();

			handler.post(new Runnable() {
				int tries = 0;

				@Override
				public void run() {

					// Stop If Write Is Finished
					if (lastOperation.equals("wifi")) {
						progressStop();
						SnackbarHelper.success(coordinatorLayout, "Please reboot your beacon.");
						activateServices();
						return;
					}

					// Stop If Tries > 3
					if (++tries == 4) {
						progressStop();
						SnackbarHelper.success(coordinatorLayout, "Please reboot your beacon.");
						activateServices();
						return;
					}

					// Start Write Request
					JsonObject jsonWrite = new JsonObject();
					jsonWrite.addProperty("action", "wifi");
					jsonWrite.addProperty("ssid", ssid);
					jsonWrite.addProperty("passphrase", passphrase);

					characteristic.setValue(jsonWrite.toString());
					gatt.writeCharacteristic(characteristic);
					handler.postDelayed(this, READ_WRITE_TIMEOUT);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			activateServices();
		}
	}

	/**
	 * Starts an update. Unlike the other two loops, the success path leaves lockServices set;
	 * updateViews clears it when currentOperation later changes away from "update".
	 */
	private void writeUpdateAction() {
		try {
			progressStart();
			deactivateServices();

			handler.post(new Runnable() {
				int tries = 0;

				@Override
				public void run() {
					// Stop If Write Is Finished
					if (lastOperation.equals("update")) {
						// The in-progress snackbar and the unlock are left to updateViews, which
						// follows the update through later reads.
						progressStop();
						return;
					}

					// Stop If Tries > 3
					if (++tries == 4) {
						progressStop();
						SnackbarHelper.error(coordinatorLayout, "Something went wrong!");
						activateServices();
						return;
					}

					// Start Write Request
					JsonObject jsonWrite = new JsonObject();
					jsonWrite.addProperty("action", "update");

					characteristic.setValue(jsonWrite.toString());
					gatt.writeCharacteristic(characteristic);
					handler.postDelayed(this, READ_WRITE_TIMEOUT);
				}
			});

		} catch (Exception e) {
			activateServices();
		}
	}

	private void displayWifiDialog() {
		// The dialog fields are prefilled with the last values entered, and OK stores them again
		// before sending.
		final View raspWifi = getLayoutInflater().inflate(R.layout.dialog_rasp_wifi, null, false);
		((EditText) raspWifi.findViewById(R.id.editSsid)).setText(lastSsid);
		((EditText) raspWifi.findViewById(R.id.editPassphrase)).setText(lastPass);

		new AlertDialog.Builder(RaspberryConfigurationActivity.this)
				.setTitle("WiFi Configuration")
				.setView(raspWifi)
				.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						String ssid = ((EditText) raspWifi.findViewById(R.id.editSsid)).getText().toString();
						String passphrase = ((EditText) raspWifi.findViewById(R.id.editPassphrase)).getText().toString();
						lastSsid = ssid;
						lastPass = passphrase;
						writeWifiAction(ssid, passphrase);
					}
				})
				.setNegativeButton(R.string.buttonCancel, null).create()
				.show();
	}

	private void deactivateServices() {
		lockServices = true;
	}

	private void activateServices() {
		lockServices = false;
	}

	/**
	 * Renders one status object. It needs the keys wifi (with connected, ssid and addr), hotspot,
	 * id, version, updatedAt, mode and currentOperation. Gson returns null for a missing key, so
	 * any absent key ends in a NullPointerException.
	 */
	private void updateViews(JsonObject json) {
		JsonObject wifi = json.get("wifi").getAsJsonObject();
		isConnectedToWifi = wifi.get("connected").getAsBoolean();

		// The text is chosen in order: hotspot on wins, then a blank ssid gives the reboot
		// message, then the connected flag picks between the SSID and "Disconnected".
		if (json.get("hotspot").getAsBoolean()) {
			((TextView)findViewById(R.id.textWifi)).setText("Beacon hotspot enabled!");
		} else {
			if (wifi.get("ssid").getAsString().trim().equals("")) {
				((TextView) findViewById(R.id.textWifi)).setText("Please reboot your raspberry!");
			} else {
				if (wifi.get("connected").getAsBoolean() == true) {
					((TextView) findViewById(R.id.textWifi)).setText("Connected to " + wifi.get("ssid").getAsString());
				} else {
					((TextView) findViewById(R.id.textWifi)).setText("Disconnected");
				}
			}
		}

		// The listener is detached while the switch follows the device state, so syncing it does
		// not send a hotspot write.
		mSwitchBeaconWifi.setOnCheckedChangeListener(null);
		if (json.get("hotspot").getAsBoolean()) {
			mSwitchBeaconWifi.setChecked(true);
		} else {
			mSwitchBeaconWifi.setChecked(false);
		}
		mSwitchBeaconWifi.setOnCheckedChangeListener(mSwitchListener);

		((TextView)findViewById(R.id.raspName)).setText("Beacon " + json.get("id").getAsString());
		((TextView)findViewById(R.id.raspAddress)).setText("BLE: " + device.getAddress() + ", WiFi: " + wifi.get("addr").getAsString());

		((TextView)findViewById(R.id.printerCode)).setText("Printer " + json.get("id").getAsString());

    ((TextView)findViewById(R.id.version)).setText("Version " + json.get("version").getAsString() + "; Updated At " + json.get("updatedAt").getAsString());

		// Only the exact mode "beacon" shows the beacon layout; any other value shows the printer
		// layout.
		if (json.get("mode").getAsString().equals("beacon")) {
			mSpinner.setSelection(mSpinnerItems.getPosition("Beacon"));
			mBeaconLayout.setVisibility(View.VISIBLE);
			mPrinterLayout.setVisibility(View.GONE);
		} else {
			mSpinner.setSelection(mSpinnerItems.getPosition("Printer"));
			mBeaconLayout.setVisibility(View.GONE);
			mPrinterLayout.setVisibility(View.VISIBLE);
		}

		// The branches compare the new operation with the previous one. For example, if the last
		// read said "update" and this one says "none", the success snackbar shows and the lock
		// clears. This only works because lastOperation is assigned after them.
		String operations = json.get("currentOperation").getAsString();
		if (operations.equals("update")) {
			// The indefinite snackbar is created once per update; later reads during the same
			// update find it already set.
			if (snackInProgress == null) snackInProgress = SnackbarHelper.make(rootView, "Update in progress...", Snackbar.LENGTH_INDEFINITE);
		}else if (lastOperation.equals("update")) {
			SnackbarHelper.success(rootView, "Updated successfully!", Snackbar.LENGTH_LONG);
			activateServices();
			snackInProgress = null;
		}else{
			snackInProgress = null;
		}

		lastOperation = operations;
	}

	/**
	 * Needs API 18 or later and a BLE-capable device. If Bluetooth is off or missing, it asks to
	 * enable it, and onActivityResult calls this again when that succeeds.
	 */
	private void scanRaspberries() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();

				// Checks if Bluetooth is available and enabled on the device.
				if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, EventActivity.BLUETOOTH_ENABLER_CODE);
				} else {
					buildBLEDevicesDialog();
					scanLeDevice();
				}
			} else {
				SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_ble_no_support);
			}
		} else {
			SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_device_too_old);
		}
	}

	/**
	 * The buttons get null listeners here and real ones in onShow, because getButton returns them
	 * only after the dialog is shown. Setting them on the views stops a press from closing the
	 * dialog.
	 */
	private void buildBLEDevicesDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_printers, null, false);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(alertDialogAdapter = new PrintersAdapter());
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_select_printer_title).setView(view)
				.setPositiveButton(R.string.dialog_select_printer_positive, null)
				.setNegativeButton(R.string.dialog_select_printer_negative, null)
				.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Scan again: scanLeDevice stops the running scan before starting a new
						// one.
						scanLeDevice();
					}
				});

				b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						dialog.dismiss();
					}
				});
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> adapterView, View view, int i, long l) {
				// Rows carry only the address, so the BluetoothDevice is found by matching it
				// against deviceList; a row with no match is ignored.
				final String address = alertDialogAdapter.getItem(i).address;
				BluetoothDevice dev = null;
				for (BluetoothDevice device : deviceList) {
					if (address.equals(device.getAddress())) {
						dev = device;
						break;
					}
				}

				if (dev == null) return;

				device = dev;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				alertDialog.dismiss();
				connectDevice();
			}
		});
		alertDialog.show();
	}

	/**
	 * Each call gets the adapter again and starts a fresh scan under a new callback.
	 */
	private void scanLeDevice() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// A rescan replaces the callback, so the scan under the old one is stopped first.
		if (mLeScanCallback != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);

		mLeScanCallback =
				new BluetoothAdapter.LeScanCallback() {

					@Override
					public void onLeScan (final BluetoothDevice device, int rssi, final byte[] scanRecord) {
						Log.d(TAG, "Beacon found! [" + device.getAddress() + "]");
						// Scan results are handled on the UI thread, so deviceList and the dialog
						// adapter are only changed there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "Beacon Addr [" + device.getAddress() + "]");
								// Only records that parse as an iBeacon in the event UUID are
								// listed; the row label uses the beacon's minor number.
								BLE.IBeacon beacon = BLE.parse(scanRecord);
								if (beacon == null) return;
								if (beacon.isInEventUUID() == false) return;

								boolean hasDev = false;
								// A device is listed once, keyed by address, however often it
								// advertises.
								for (BluetoothDevice _device : deviceList) {
									if (_device.getAddress().equals(device.getAddress())) {
										hasDev = true;
										break;
									}
								}
								if (hasDev) return;

								deviceList.add(device);
								alertDialogAdapter.addToDataList(new PrintersAdapter.Data(device.getAddress(), "Beacon " + beacon.minor));
							}
						});
					}
				};

		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * Each call creates a new dialog and replaces the field, so progressStop dismisses only the
	 * most recently started one.
	 */
	private void progressStart() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	private void progressStop() {
		if (progressDialog != null) progressDialog.dismiss();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Bluetooth was enabled on request: the scan that found it off starts now.
		if (requestCode == EventActivity.BLUETOOTH_ENABLER_CODE && resultCode == RESULT_OK) {
			scanRaspberries();
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("device", device);
	}

	/**
	 * The progress dialog stays up until the first connection state change. The callback's stop
	 * flag controls the poll loop, which only starts after the config characteristic is found.
	 */
	private void connectDevice() {
		progressStart();

		bgc = new BluetoothGattCallback() {

			private Activity activity = RaspberryConfigurationActivity.this;
			// Starts true so the poll runnable does nothing until service discovery succeeds;
			// disconnects and failures set it back.
			private boolean stop = true;
			// Reads the characteristic and reschedules itself every READ_WRITE_TIMEOUT ms. Once
			// stop is set, the next tick returns without rescheduling, which ends the loop.
			private Runnable runnable = new Runnable() {
				@Override
				public void run () {
					if (stop) return;

					gatt.readCharacteristic(characteristic);
					handler.postDelayed(this, READ_WRITE_TIMEOUT);
				}
			};

			@Override
			public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState) {
				super.onConnectionStateChange(gatt, status, newState);

				progressStop();
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
					Log.d(TAG, "connected!");
					// The activity keeps the connected gatt, which the write loops and the poll
					// runnable use.
					RaspberryConfigurationActivity.this.gatt = gatt;
					SnackbarHelper.make(coordinatorLayout, "Connected!");

					gatt.discoverServices();
				} else {
					Log.d(TAG, "disconnected!");
					SnackbarHelper.make(coordinatorLayout, "Disconnected!");
					// Stops polling after a disconnect; a later successful discovery sets stop to
					// false and posts the loop again.
					stop = true;
				}
			}

			@Override
			public void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicRead(gatt, characteristic, status);
				// A failed read, or a value that is not one JSON object, is skipped; the next poll
				// reads again. The value is decoded with the platform default charset.
				if (status != BluetoothGatt.GATT_SUCCESS || characteristic.getValue() == null) return;
				String received = new String(characteristic.getValue());
				try {
					json = new JsonParser().parse(received).getAsJsonObject();
				} catch (RuntimeException e) {
					return;
				}
				// updateViews touches views, so it is posted to the UI thread; it reads the json
				// field set just above.
				runOnUiThread(new Runnable() {
					@Override
					public void run () {
						updateViews(json);
					}
				});
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				Log.d("BLE", "onServicesDiscovered");

				if (status != BluetoothGatt.GATT_SUCCESS) {
					stop = true;
					return;
				}

				// A missing service or characteristic both leave characteristic null, which leads
				// to the failure branch below.
				BluetoothGattService service = gatt.getService(BLE.CONFIG_SERVICE_UUID);
				characteristic = service == null ? null : service.getCharacteristic(BLE.CONFIG_CHARACTERISTIC_UUID);

				// Without the config service or characteristic no commands can be sent, so the screen
				// closes.
				if (characteristic == null) {
					Log.d(TAG, "Connection failed!");
					ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
					activity.finish();
					stop = true;
				} else {
					stop = false;
					// First read of the poll loop; from here the runnable keeps itself scheduled.
					handler.post(runnable);
				}
			}
		};

		// connectGatt is called with autoConnect set to true. Its return value is stored, so
		// onDestroy can close the connection even before a connected callback.
		gatt = device.connectGatt(this, true, bgc);
	}

	/**
	 * Stops the polling and write loops and any scan, and closes the connection, so a finished or
	 * recreated screen leaves none of them behind.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		// mBluetoothAdapter is always set before mLeScanCallback in scanLeDevice, so it is
		// non-null here whenever a callback exists.
		if (mLeScanCallback != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
		if (gatt != null) gatt.close();
		super.onDestroy();
	}
}
