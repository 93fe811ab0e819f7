package com.dalmeria.inevent.provider;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.helper.Callback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog that lists the paired Bluetooth devices and reports the user's pick, or the reason no
 * pick was possible, through the callback.
 */
public class BluetoothPrinterProvider extends PrinterProvider {
	/**
	 * Status codes 0–2 go in the callback's third argument. They stay distinct from SUCCESS (100)
	 * in PrinterProvider.
	 */
	public final static int BLUETOOTH_NOT_AVAILABLE = 0;
	public final static int BLUETOOTH_IS_DISABLED	= 1;
	public final static int DEVICE_DISABLED			= 2;
	
	/**
	 * Displays a select raspberry printers dialog.
	 * @param context
	 * 		Context used to inflate the dialog.
	 * @param callback
	 * 		Callback receiving the mode ("bluetooth"), the selected
	 * 		printer (or null) and a status code.
	 */
	public static void displaySelectRaspberryPrinterDialog(final Context context, final Callback callback) {
	    // BluetoothManager is only available from API level 18
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        // Can be null on devices without Bluetooth, which is reported the same as running
	        // below API 18.
	        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	        if (bluetoothManager == null) {
	            callback.run("bluetooth", null, BLUETOOTH_NOT_AVAILABLE);
	            return;
	        }
	        final BluetoothAdapter bluetoothAdapter;
	        // A missing adapter and a switched-off adapter both report BLUETOOTH_IS_DISABLED.
	        if ((bluetoothAdapter = bluetoothManager.getAdapter()) == null || !bluetoothAdapter.isEnabled()) {
	            callback.run("bluetooth", null, BLUETOOTH_IS_DISABLED);
	            return;
	        }

	        // Paired devices, looked up again by address when the user selects one
    		final List<BluetoothDevice> deviceList = new ArrayList<>();

    		// Building the printers adapter
			final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_printers, null, false);
			final ListView listView = (ListView) dialogView.findViewById(R.id.listView);
			final PrintersAdapter alertDialogAdapter = new PrintersAdapter();
			listView.setAdapter(alertDialogAdapter);

    		// Building the dialog itself
    		final AlertDialog alertDialog = new AlertDialog.Builder(context)
	    	    .setTitle(R.string.dialog_select_printer_title)
	    	    .setView(dialogView)
	    	    .setNegativeButton(R.string.dialog_select_printer_negative, null)
	    	    .create();

    		// The negative button just dismisses the dialog
    		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
    		    @Override
    		    public void onShow(final DialogInterface dialog) {
    		        Button customOK = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    		        customOK.setOnClickListener(new View.OnClickListener() {

    		            @Override
    		            public void onClick(View view) {
    		                dialog.dismiss();
    		            }
    		        });
    		    }
    		});

    		// Defining what should happen when the user taps a device item
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		       @Override
		       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	   // Get printer's MAC address
		    	   String macAddress = alertDialogAdapter.getItem(position).address;

		    	   // The one we need is in the list
		    		BluetoothDevice deviceSelected = null;

		    		// Rows hold only the address, so the BluetoothDevice is recovered by matching
		    		// it here.
		    		for (BluetoothDevice search: deviceList) {
		    			if (macAddress.equals(search.getAddress())) {
		    				deviceSelected = search;
		    				break;
		    			}
		    		}

		    		// If we didn't find it, the user won't like it
		    		if (deviceSelected == null) {
		    			// The dialog stays open on this path and on success, so the user can tap
		    			// again.
		    			callback.run("bluetooth", null, DEVICE_DISABLED);
		    			return;
		    		}

		    		// And we set it to be run
	    			callback.run("bluetooth", new Printer(deviceSelected.getAddress(), deviceSelected.getName()), SUCCESS);
		       }
		    });

            // Show the dialog
			alertDialog.show();

		    // Adding paired devices
		    for (BluetoothDevice device: bluetoothAdapter.getBondedDevices()) {
		    	// The adapter row and the deviceList entry are added together, so every listed
		    	// address has a device to match. Filling after show() is fine because it all runs
		    	// on the calling thread.
		    	alertDialogAdapter.addToDataList(new PrintersAdapter.Data(device.getAddress(), device.getName()));
				deviceList.add(device);
		    }

            // Skips the fallback below, which covers only API levels under 18.
            return;
	    }

	    callback.run("bluetooth", null, BLUETOOTH_NOT_AVAILABLE);
	}
}
