/*
 * Drives a label printer over one of two transports: the Brother SDK (Wi-Fi, or Bluetooth for the
 * "brother" type) or a raw Bluetooth RFCOMM socket that speaks a small JSON protocol with a
 * "raspberry"-type device. The constructor registers the instance on the default EventBus and
 * requests the event's printer layout, whose reply arrives in onLoadEventPrinter. connect then
 * opens the chosen transport and, on the socket path, starts a keep-alive loop that reposts itself
 * on EventBus background threads. Print requests are posted as EventPrintJob and handled
 * asynchronously by printJob, which posts EventPrintJobDone back to the main thread for the
 * listener. The printing and keepAliveRunning flags stop pings and print transfers from
 * interleaving on the shared socket and buffer.
 */
package com.dalmeria.inevent.helper;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.provider.PrinterProvider;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterHelper {

    public static final String TAG = "PrinterHelper";

    /**
     * Handshake sent as the first bytes after the socket connects; the byte count passed is
     * key.length(), so the key must hold only characters that encode to one byte each.
     */
    private final static String key = "PRINTER_KEY_PLACEHOLDER";
    /**
     * Static, so every PrinterHelper shares one SDK printer; it is built once by whichever
     * instance connects first, with that instance's model, ip, mac and label index.
     */
    private static Printer mPrinter;
    /**
     * connect uses this on even values of conncounter and uuid_2 on odd ones, except for the
     * attempts that go through the reflective socket.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID uuid_2 = UUID.fromString("1E0CA4EA-299D-4335-93EB-27FCFE7FA848");
    /**
     * Both the pause between keep-alive rounds and the polling step used while a print is running.
     */
    private static final int keepAliveWaitMillis = 4000;
    private boolean DEBUG_MODE = false;
    private String ip;
    private String name;
    private String mac;
    private String type;
    private String mode;
    private String model;
    private BluetoothSocket btsocket;
    /**
     * Written and read from different EventBus ASYNC threads, hence volatile; a set
     * keepAliveRunning makes printJob wait until a ping's reply has been read.
     */
    private volatile boolean keepAliveRunning = false;
    private volatile boolean printing = false;
    private boolean connected = false;
    private boolean frontBack = false;
    /**
     * Counts failed socket attempts and picks the strategy: 0 uses uuid, 1 uses uuid_2, 2 uses
     * uuid, 3 and 4 use reflective channel 1, 5 uses uuid_2, and so on; the shown code never
     * resets it.
     */
    private int conncounter = 0;
    private EventPrinter eventPrinter;
    private OnStatusUpdateListener onStatusUpdate;
    /**
     * Toggled between W62 and W62RB when the SDK reports a wrong label, and kept, so the next job
     * and any printer built later start from the last index tried.
     */
    private int initialLabelNameIndex = LabelInfo.QL700.W62.ordinal();
    /**
     * Shared by readStatus and the image copy loop, so a status reply longer than 1024 bytes is
     * only partly read.
     */
    private byte[] buffer = new byte[1024];
    /**
     * Person whose label is in flight; printJobDone hands it to onPrintEnd and clears it.
     */
    private Person person;
    private Person user;
    private Event event;
    private String workPath;
    private ProgressDialog progressDialog;

    public PrinterHelper(PrinterProvider.Printer printer,
                         Context context,
                         OnStatusUpdateListener onStatusUpdate) {
        // Registration comes before doLoadEventPrinter so the EventPrinterLoaded reply has a
        // subscriber when it is posted.
        EventBusHelper.register(EventBus.getDefault(), this);
        this.onStatusUpdate = onStatusUpdate;
        this.mac = printer.mac;
        this.ip = printer.ip;
        this.name = printer.name;
        this.model = printer.model;
        this.mode = printer.mode;
        this.type = printer.type;
        GlobalContents globalContents = GlobalContents.getGlobalContents(context);
        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();
        // Cache directory handed to the Brother SDK as its work path.
        this.workPath = context.getCacheDir().getAbsolutePath();
        // Not shown here; its context is reused in onLoadEventPrinter to store the loaded printer,
        // and it is dismissed there.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        doLoadEventPrinter(context);
    }

    public PrinterHelper(PrinterProvider.Printer printer,
                         Context context,
                         OnStatusUpdateListener onStatusUpdate,
                         boolean DEBUG_MODE) {
        this(printer, context, onStatusUpdate);
        // Set after the delegating constructor has run, so the load started there runs with
        // DEBUG_MODE false; when true, printJob reports success without touching any printer.
        this.DEBUG_MODE = DEBUG_MODE;
    }

    private void createBrotherPrinter(boolean isWifi) {
        mPrinter = new Printer();
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo = mPrinter.getPrinterInfo();
        // Enum.valueOf throws if model is null or not the exact name of a Model constant;
        // Bluetooth always uses the fixed QL_820NWB model.
        if (isWifi)
            printerInfo.printerModel = PrinterInfo.Model.valueOf(model);
        else
            printerInfo.printerModel = PrinterInfo.Model.QL_820NWB;
        if (isWifi)
            printerInfo.port = PrinterInfo.Port.NET;
        else
            printerInfo.port = PrinterInfo.Port.BLUETOOTH;
        // Fit-to-paper, centred portrait output; printJob switches orientation per job from the
        // label height.
        printerInfo.paperSize = PrinterInfo.PaperSize.CUSTOM;
        printerInfo.orientation = PrinterInfo.Orientation.PORTRAIT;
        printerInfo.valign = PrinterInfo.VAlign.MIDDLE;
        printerInfo.align = PrinterInfo.Align.CENTER;
        printerInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAPER;
        printerInfo.labelMargin = 1;
        printerInfo.numberOfCopies = 1;
        printerInfo.ipAddress = ip;
        printerInfo.macAddress = mac;
        printerInfo.workPath = this.workPath;
        printerInfo.labelNameIndex = initialLabelNameIndex;
        printerInfo.isAutoCut = true;
        mPrinter.setPrinterInfo(printerInfo);
    }

    /**
     * Returns whether the printer is reachable; for SDK printers it asks for status and counts
     * only ERROR_CONNECT_SOCKET_FAILED as failure, so any other error code still returns true.
     */
    public boolean connect() {
        if (mode != null && mode.equals("bluetooth")) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // In Bluetooth mode type must be non-null, or this throws.
            if (type.equals("brother")) {
                if (mPrinter == null) {
                    createBrotherPrinter(false);
                }
                mPrinter.setBluetooth(bluetoothAdapter);
                PrinterStatus printerStatus = mPrinter.getPrinterStatus();
                return printerStatus.errorCode.ordinal() != PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED.ordinal();
            } else {
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
                // Discovery is cancelled first because a running discovery slows down RFCOMM
                // connects on Android.
                if (bluetoothAdapter.isDiscovering())
                    bluetoothAdapter.cancelDiscovery();
                try {
                    // vary the socket strategy across repeated connection attempts
                    if (conncounter > 2 && conncounter < 5) {
                        Log.d(TAG, "Connecting through hidden API");
                        // Reflection reaches BluetoothDevice.createRfcommSocket(int) to open
                        // channel 1 directly, skipping the service lookup.
                        Method method = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                        btsocket = (BluetoothSocket) method.invoke(bluetoothDevice, 1);
                    } else {
                        Log.d(TAG, "Connecting through regular API");
                        btsocket = bluetoothDevice.createRfcommSocketToServiceRecord(conncounter % 2 == 0 ? uuid : uuid_2);
                    }
                    btsocket.connect();
                    // After connecting, the key is written and the device must answer a JSON
                    // object with status "ok"; only then is the link marked connected and the
                    // keep-alive loop started.
                    if (btsocket.isConnected()) {
                        OutputStream outputStream = btsocket.getOutputStream();
                        InputStream inputStream = btsocket.getInputStream();
                        outputStream.write(key.getBytes(), 0, key.length());
                        String status = readStatus(inputStream);
                        connected = status != null && status.equals("ok");
                        if (connected) {
                            keepAlive();
                        }
                        // A rejected handshake returns false here without closing the socket or
                        // advancing conncounter.
                        return connected;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only after an exception or an unconnected socket: the socket is closed
                // and conncounter advanced so the next call tries the next strategy.
                if (btsocket != null) {
                    try {
                        btsocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                conncounter++;
                return false;
            }
        } else {
            if (mPrinter == null) {
                createBrotherPrinter(true);
            }
            PrinterStatus printerStatus = mPrinter.getPrinterStatus();
            return printerStatus.errorCode.ordinal() != PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED.ordinal();
        }
    }

    /**
     * Closes the socket and cancels any SDK job, but unlike close it leaves the connected flag as
     * it is.
     */
    public void disconnect() {
        if (btsocket != null) {
            try {
                btsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mPrinter != null) {
            mPrinter.cancel();
        }
    }

    /**
     * Does one read and assumes the whole reply arrived in it; e.g. {"status":"ok"} yields "ok".
     * An end-of-stream read (-1), malformed JSON or a missing "status" key all land in the catch
     * and yield null.
     */
    private String readStatus(InputStream inputStream) {
        int bytes = 0;
        try {
            bytes = inputStream.read(buffer);
            String json = new String(buffer, 0, bytes, Charset.forName("UTF-8"));
            JsonObject response = new JsonParser().parse(json).getAsJsonObject();
            return response.get("status").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posting rather than looping lets each round run on an EventBus background thread;
     * runKeepAlive reposts at its end, which makes the loop.
     */
    private void keepAlive() {
        EventBus.getDefault().post(new EventKeepAlive());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void runKeepAlive(EventKeepAlive eventKeepAlive) throws InterruptedException {
        // Printers without a MAC, such as Wi-Fi ones, have no socket to ping.
        if (mac == null || mac.isEmpty())
            return;
        // Waits in 4-second steps while a print runs, then marks a ping as in flight so printJob's
        // spin-wait holds off until the reply is read.
        synchronized (this) {
            while (printing) {
                try {
                    Thread.sleep(keepAliveWaitMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            keepAliveRunning = true;
        }
        try {
            OutputStream outputStream = btsocket.getOutputStream();
            InputStream inputStream = btsocket.getInputStream();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("isAlive", true);
            String s = jsonObject.toString();
            // Ping body is {"isAlive":true}; a reply other than status "ok" is treated like a
            // broken link below.
            outputStream.write(s.getBytes(), 0, s.length());
            String status = readStatus(inputStream);
            Log.d(TAG, "keepAlive status (" + times + "): " + status);
            times++;
            if (status == null || !status.equals("ok")) {
                throw new IOException();
            }
            // Cleared before the pause so a print can take the socket during the 4-second gap.
            keepAliveRunning = false;
            Thread.sleep(keepAliveWaitMillis);
            // The loop goes on only while connected; close clears that flag, which stops it.
            if (connected) {
                keepAlive();
            }
        } catch (IOException e) {
            if (onStatusUpdate != null) {
                onStatusUpdate.onDisconnected();
            }
            close();
        }
        keepAliveRunning = false;
    }

    /**
     * Builds the label image from the current eventPrinter layout and remembers the person for the
     * result callback.
     */
    public void printPerson(Person person, Context context) {
        this.person = person;
        Log.d(TAG, "printPerson labelBuild");
        if(onStatusUpdate != null) {
            onStatusUpdate.onPrintStart();
        }
        LabelBuilder labelBuilder = new LabelBuilder(eventPrinter);
        File file = labelBuilder.build(context, person);
        if (file == null) {
            // No label could be built, so nothing is sent and the job ends unprinted on the main
            // thread, as printJobDone would end it, without closing the connection.
            final Person unprinted = person;
            this.person = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (onStatusUpdate != null) {
                        onStatusUpdate.onPrintEnd(false, unprinted);
                    }
                }
            });
            return;
        }
        // Uses the two-argument overload because onPrintStart has already fired above.
        print(file, null);
        Log.d(TAG, "printPerson labelBuildDone");
    }

    public LabelBuilder getLabelBuilder() {
        return new LabelBuilder(eventPrinter);
    }

    public EventPrinter getEventPrinter() {
        return eventPrinter;
    }

    /**
     * Notifies the listener of the start and then queues the job.
     */
    public void print(File image) {
        if (onStatusUpdate != null) {
            onStatusUpdate.onPrintStart();
        }
        print(image, null);
    }

    /**
     * Queues the job for printJob on a background thread; a non-null preType replaces the label
     * type taken from eventPrinter for this job only.
     */
    public void print(File image, String preType) {
        EventBus.getDefault().post(new EventPrintJob(image, preType));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void printJob(EventPrintJob eventPrintJob) {
        // Debug mode reports success without contacting any printer.
        if (DEBUG_MODE) {
            EventBus.getDefault().post(new EventPrintJobDone("ok"));
            printing = false;
            return;
        }
        File image = eventPrintJob.image;
        String preType = eventPrintJob.preType;
        Log.d(TAG, "printJob");
        // Setting printing keeps keep-alive from starting a new ping; the spin below, polling
        // every 100 ms, waits out one already in flight.
        synchronized (this) {
            printing = true;
        }
        String status = "ok";
        // As in connect, a null mode is not Bluetooth. Only a Bluetooth "raspberry" printer uses the
        // socket protocol; everything else goes through the Brother SDK.
        if ("bluetooth".equals(mode) && type.equals("raspberry")) {
            while (keepAliveRunning) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "printJob start");
            int times = 0;
            // Runs once, or twice when frontBack is set: times goes 0, then 1, and the loop stops
            // at 2; the status of the last pass decides the result.
            do {
                if (eventPrinter == null) {
                    eventPrinter = EventPrinter.placeholder();
                }
                // This local mode hides the connection-mode field of the same name.
                String mode = eventPrinter.getType();
                if (preType != null)
                    mode = preType;
                LabelBuilder.Mode m = new LabelBuilder.Mode(mode);
                try {
                    OutputStream outputStream = btsocket.getOutputStream();
                    InputStream inputStream = btsocket.getInputStream();
                    JsonObject jsonObject = new JsonObject();
                    // Header is {"size":bytes,"mode":{"width","height"},"modes":[...]}; the device
                    // answers "ok" before the image bytes are streamed and sends a second status
                    // after printing.
                    jsonObject.addProperty("size", image.length());
                    JsonObject modeObject = new JsonObject();
                    int width = LabelBuilder.Measurements.getRealWidthForQrCodeValue(m.qrcode);
                    int height = LabelBuilder.Measurements.getRealHeightForQrCodeValue(m.qrcode);
                    modeObject.addProperty("width", width);
                    modeObject.addProperty("height", height);
                    Log.d("Mode", modeObject.toString());
                    jsonObject.add("mode", modeObject);
                    jsonObject.add("modes", buildModes());
                    String s = jsonObject.toString();
                    Log.d("SOUT", s);
                    outputStream.write(s.getBytes(), 0, s.length());
                    status = readStatus(inputStream);
                    // If the header is rejected the image is not sent, yet the second status read
                    // below still waits for the device.
                    if (status != null && status.equals("ok")) {
                        FileInputStream fileInputStream = new FileInputStream(image);
                        int progress;
                        int length = 0;
                        try {
                            outputStream.flush();
                            while (true) {
                                progress = fileInputStream.read(buffer, 0, buffer.length);
                                if (progress == -1)
                                    break;
                                outputStream.write(buffer, 0, progress);
                                length += progress;
                            }
                            outputStream.flush();
                        } finally {
                            fileInputStream.close();
                        }
                        Log.d(TAG, "printJob finished image transfer with " + length);
                    } else {
                        Log.d(TAG, "printJob error unknown");
                    }
                    status = readStatus(inputStream);
                    if (status != null && status.equals("ok")) {
                        Log.d(TAG, "printJob done");
                    } else {
                        Log.d(TAG, "printJob not printed");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    close();
                    status = null;
                    break;
                }
                times++;
            } while (frontBack && times <= 1);
        } else {
            PrinterInfo printerInfo;
            if (eventPrinter == null) {
                eventPrinter = EventPrinter.placeholder();
            }
            String mode = eventPrinter.getType();
            if (preType != null)
                mode = preType;
            LabelBuilder.Mode m = new LabelBuilder.Mode(mode);
            int height = LabelBuilder.Measurements.getRealHeightForQrCodeValue(m.qrcode);
            // Labels taller than 62 print landscape, otherwise portrait; e.g. a height of 62 stays
            // portrait and 63 turns landscape.
            if (height > 62) {
                printerInfo = mPrinter.getPrinterInfo();
                printerInfo.orientation = PrinterInfo.Orientation.LANDSCAPE;
                mPrinter.setPrinterInfo(printerInfo);
            } else {
                printerInfo = mPrinter.getPrinterInfo();
                printerInfo.orientation = PrinterInfo.Orientation.PORTRAIT;
                mPrinter.setPrinterInfo(printerInfo);
            }
            mPrinter.startCommunication();
            PrinterStatus printerStatus = mPrinter.printImage(BitmapFactory.decodeFile(image.getAbsolutePath()));
            // On a wrong-label error the index flips between W62 and W62RB, communication restarts
            // with it, and the image is printed once more.
            if (printerStatus.errorCode == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL) {
                if (initialLabelNameIndex == LabelInfo.QL700.W62.ordinal()) {
                    initialLabelNameIndex = LabelInfo.QL700.W62RB.ordinal();
                } else {
                    initialLabelNameIndex = LabelInfo.QL700.W62.ordinal();
                }
                mPrinter.endCommunication();
                printerInfo = mPrinter.getPrinterInfo();
                printerInfo.labelNameIndex = initialLabelNameIndex;
                mPrinter.setPrinterInfo(printerInfo);
                mPrinter.startCommunication();
                printerStatus = mPrinter.printImage(BitmapFactory.decodeFile(image.getAbsolutePath()));
            }
            // Only a failed socket or a label still wrong after the retry count as an error; every
            // other error code is reported as "ok".
            if (printerStatus.errorCode == PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED
                    || printerStatus.errorCode == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL) {
                status = "error";
            } else {
                status = "ok";
            }
            Log.d("PrinterHelper", "printJob done " + status);
            mPrinter.endCommunication();
        }
        // printing is cleared only after the result is posted, so keep-alive resumes once the job
        // is fully reported.
        EventBus.getDefault().post(new EventPrintJobDone(status));
        printing = false;
    }

    /**
     * Runs on the main thread; any status other than "ok", including null from a socket failure,
     * counts as a failed print and also closes the connection. Without a listener nothing happens
     * and person is not cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printJobDone(EventPrintJobDone eventPrintJobDone) {
        if (onStatusUpdate != null) {
            onStatusUpdate.onPrintEnd(
                    eventPrintJobDone.status != null && eventPrintJobDone.status.equals("ok"), person
            );
            person = null;
            if (!"ok".equals(eventPrintJobDone.status)) {
                onStatusUpdate.onDisconnected();
                close();
            }
        }
    }

    /**
     * connected is cleared even when there is no socket, which also stops the keep-alive loop from
     * reposting.
     */
    public void close() {
        connected = false;
        if (btsocket == null)
            return;
        try {
            btsocket.getInputStream().close();
            btsocket.getOutputStream().close();
            btsocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts keep-alive rounds, used only in the log line.
     */
    int times = 0;

    /**
     * Builds the list of four size pairs sent with every socket print header: each uses the width
     * for QR value 0, with heights for QR values 0, 1, 3 and 5 in that order.
     */
    private JsonArray buildModes() {
        int width;
        int height;
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonObject2 = new JsonObject();
        width = LabelBuilder.Measurements.getRealWidthForQrCodeValue(0);
        height = LabelBuilder.Measurements.getRealHeightForQrCodeValue(0);
        jsonObject2.addProperty("width", width);
        jsonObject2.addProperty("height", height);
        jsonArray.add(jsonObject2);
        JsonObject jsonObject3 = new JsonObject();
        width = LabelBuilder.Measurements.getRealWidthForQrCodeValue(0);
        height = LabelBuilder.Measurements.getRealHeightForQrCodeValue(1);
        jsonObject3.addProperty("width", width);
        jsonObject3.addProperty("height", height);
        jsonArray.add(jsonObject3);
        JsonObject jsonObject4 = new JsonObject();
        width = LabelBuilder.Measurements.getRealWidthForQrCodeValue(0);
        height = LabelBuilder.Measurements.getRealHeightForQrCodeValue(3);
        jsonObject4.addProperty("width", width);
        jsonObject4.addProperty("height", height);
        jsonArray.add(jsonObject4);
        JsonObject jsonObject5 = new JsonObject();
        width = LabelBuilder.Measurements.getRealWidthForQrCodeValue(0);
        height = LabelBuilder.Measurements.getRealHeightForQrCodeValue(5);
        jsonObject5.addProperty("width", width);
        jsonObject5.addProperty("height", height);
        jsonArray.add(jsonObject5);
        return jsonArray;
    }

    /**
     * When true, the socket path sends the same image twice in one job.
     */
    public boolean isFrontBack() {
        return frontBack;
    }

    public void setFrontBack(boolean frontBack) {
        this.frontBack = frontBack;
    }

    /**
     * onPrintEnd always runs on the main thread, either from printJobDone or from the Handler in
     * printPerson; onPrintStart runs on the caller's thread.
     */
    public interface OnStatusUpdateListener {
        void onPrintStart();

        void onPrintEnd(boolean success, Person person);

        void onDisconnected();

        void onEventPrinterLoaded(EventPrinter printer);
    }

    /**
     * Empty marker event that triggers one keep-alive round.
     */
    public static class EventKeepAlive {
    }

    public static class EventPrintJob {
        public File image;
        public String preType;

        public EventPrintJob(File image, String preType) {
            this.image = image;
            this.preType = preType;
        }
    }

    /**
     * Holds "ok", "error", or null when the socket broke during the job.
     */
    public static class EventPrintJobDone {
        public String status;

        public EventPrintJobDone(String status) {
            this.status = status;
        }
    }

    public OnStatusUpdateListener getOnStatusUpdate() {
        return onStatusUpdate;
    }

    public void setOnStatusUpdate(OnStatusUpdateListener onStatusUpdate) {
        this.onStatusUpdate = onStatusUpdate;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Uses the locally stored layout for the current event first, so printing can work offline,
     * then asks EventService for a fresh copy; event must be non-null here.
     */
    public void doLoadEventPrinter(Context context) {
        if(eventPrinter == null) {
            eventPrinter = EventPrinter.fromBD(context, this.event.getEventID());
        }
        EventBus.getDefault().post(new EventService.LoadEventPrinter(user, this.event));
    }

    /**
     * An empty response puts the placeholder in place of any stored layout without notifying the
     * listener; a real one is saved through the dialog's context and reported. In both cases the
     * dialog is dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadEventPrinter(EventService.EventPrinterLoaded eventPrinterLoaded) {
        if(eventPrinterLoaded.response.body() == null) {
            eventPrinter = EventPrinter.placeholder();
        } else {
            eventPrinter = eventPrinterLoaded.response.body();
            eventPrinter.saveToBD(progressDialog.getContext());
            if(onStatusUpdate != null) {
                onStatusUpdate.onEventPrinterLoaded(this.eventPrinter);
            }
        }
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
