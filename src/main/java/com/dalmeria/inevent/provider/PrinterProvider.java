package com.dalmeria.inevent.provider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.brother.ptouch.sdk.NetPrinter;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.helper.Callback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PrinterProvider {
	public final static String TAG = "PRINTER_P";

	/**
	 * Kept apart from the Bluetooth status codes (0–2) so a caller can tell success from failure
	 * by value.
	 */
	public final static Integer SUCCESS = 100;

    /**
     * Matched by isSupported as lowercase substrings of the printer name.
     */
    public final static String[] ACCEPTED_PRINTERS = new String[] {"brother"};

    /**
     * A class representing a printer.
     */
    public static class Printer implements Parcelable {
        /**
         * Left null by the Bluetooth constructors; only the "net" constructor sets ip and model.
         */
        public String ip;

        public String mac;

        public String name;

        public String model;

        public String mode;

        public String type;

        public Printer(String mac, String name) {
            this.mac = mac;
            this.name = name;
            this.mode = "bluetooth";
            this.type = "raspberry";
        }

        public Printer(String mac, String name, String type) {
            this.mac = mac;
            this.name = name;
            this.mode = "bluetooth";
            this.type = type;
        }

        /**
         * Network printer. mode is always "net", but type still defaults to "raspberry".
         */
        public Printer(String mac, String ip, String name, String model) {
            this.mac = mac;
            this.ip = ip;
            this.name = name;
            this.model = model;
            this.mode = "net";
            this.type = "raspberry";
        }

        /**
         * The read order must mirror writeToParcel exactly: ip, mac, name, model, mode, type. Any
         * reordering silently swaps fields.
         */
        protected Printer(Parcel in) {
            ip = in.readString();
            mac = in.readString();
            name = in.readString();
            model = in.readString();
            mode = in.readString();
            type = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(ip);
            dest.writeString(mac);
            dest.writeString(name);
            dest.writeString(model);
            dest.writeString(mode);
            dest.writeString(type);
        }

        public static final Creator<Printer> CREATOR = new Creator<Printer>() {
            @Override
            public Printer createFromParcel(Parcel in) {
                return new Printer(in);
            }

            @Override
            public Printer[] newArray(int size) {
                return new Printer[size];
            }
        };
    }

    /**
     * Check if the specified name is in the list of supported printers.
     *
     * @param name
     *      The printer's name.
     * @return
     *      Whether the printer is supported.
     */
    private static boolean isSupported(String name) {
        // The name must be non-null. Matching is case-insensitive, so "Brother QL-720NW" is
        // accepted through "brother".
        for (String supportedPrinter : ACCEPTED_PRINTERS) {
            if (name.toLowerCase().contains(supportedPrinter)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Holds only the latest task. Each start overwrites it, so stopNetworkPrintersDiscovery
     * cancels only the most recent scan.
     */
    private static AsyncTask ipDiscovery;

    /**
     * Start scanning the network for printers (WiFi).
     * This will start an async task on a thread pool executor to
     * discover printers on the network and run the callback for
     * each new one found.
     *
     * @param context
     *      The context.
     * @param callback
     *      A callback receiving the found printer and true.
     */
    public static void startNetworkPrintersDiscovery(final Context context, final Callback callback) {
        final WeakReference<Context> contextWeakReference = new WeakReference<Context>(context);

        ipDiscovery = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "Let's sniff the network");

                try {
                    List<NetPrinter> known = new ArrayList<>();

                    // Ten scan passes in a row. known skips printers already reported, as judged
                    // by equals, so each one reaches the callback once per discovery.
                    for (int i = 0; i < 10 && !isCancelled(); i++) {
                        com.brother.ptouch.sdk.Printer printer = new com.brother.ptouch.sdk.Printer();

                        NetPrinter[] printerFound = printer.getNetPrinters("");

                        for (NetPrinter netPrinter : printerFound) {
                            if (isCancelled()) {
                                return null;
                            }

                            if (known.indexOf(netPrinter) != -1) {
                                continue;
                            }

                            known.add(netPrinter);

                            String id = netPrinter.macAddress;
                            String ip = netPrinter.ipAddress;
                            // For example, node "BRN001" with model "Brother QL-720NW" gives name
                            // "BRN001 (Brother QL-720NW)" and model "QL_720NW".
                            String name = netPrinter.nodeName + " (" + netPrinter.modelName + ")";
                            String modelParts[] = netPrinter.modelName.split(" ");
                            String model = modelParts[modelParts.length -1].replace("-", "_");

                            // Runs on the executor thread, not the main thread, so callers must
                            // hand UI work to the main looper.
                            callback.run(new Printer(id, ip, name, model), true);
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Well that's not good.", t);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops the scanning for network printers.
     */
    public static void stopNetworkPrintersDiscovery() {
        try {
            if (ipDiscovery != null) {
                // cancel(true) interrupts the worker thread. The pass loop also polls isCancelled.
                ipDiscovery.cancel(true);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Displays a select ip printers dialog. This will show a dialog
     * optioning all the found printers (in realtime) so that the
     * user can select one.
     *
     * @param context
     * 		Context used to inflate the dialog.
     * @param callback
     * 		Callback receiving the mode ("net"), the selected printer
     * 		and a status code.
     */
    public static void displaySelectIpPrinterDialog(final Context context, final Callback callback) {
        // Discovered printers, by displayed name
        final Map<String, Printer> deviceList = new HashMap<>();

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
                // Get printer's name
                String name = alertDialogAdapter.getItem(position).name;

                // The one we need is in the list
                Printer ipPrinter = deviceList.get(name);

                // Dismissing also stops the discovery started below.
                alertDialog.dismiss();

                callback.run("net", ipPrinter, SUCCESS);
            }
        });

        // Show the dialog
        alertDialog.show();

        // Start scanning
        startNetworkPrintersDiscovery(context, new Callback() {
            @Override
            public void run(Object... data) {
                final Printer discovered = (Printer) data[0];

                // Adapter and map are changed only on the main thread, the same thread that
                // handles the item click, so a tap never sees a row without its map entry.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The address is left empty because rows here are matched back by name,
                        // not address.
                        alertDialogAdapter.addToDataList(new PrintersAdapter.Data("", discovered.name));
                        deviceList.put(discovered.name, discovered);
                    }
                });

            }
        });

        final AsyncTask discovery = ipDiscovery;
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                discovery.cancel(true);
            }
        });
    }

    /**
     * Check whether a printer is online, i.e. whether the scanner
     * finds the printer again on the network.
     *
     * @param printer
     *      The Printer item to be checked.
     * @param context
     *      The context.
     * @param callback
     *      The callback to react when the printer is detected again in
     *      the network.
     */
    public static void checkPrinterStatus(final Printer printer, Context context, final Callback callback) {
        // This also replaces the stored discovery task. The callback fires only on a match, at
        // most once per scan, and is never called with false.
        PrinterProvider.startNetworkPrintersDiscovery(context, new Callback() {
            @Override
            public void run(Object... data) {
                Printer found = (Printer) data[0];

                // Both mac and ip must match, so a printer that moved to another IP counts as not
                // found.
                if (found.mac.equals(printer.mac) && found.ip.equals(printer.ip)) {
                    callback.run(true);
                }
            }
        });
    }
}
