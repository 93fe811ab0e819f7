/*
 * Stand-in for the Brother label printer SDK's printer. A label printer is a device that this host
 * doesn't have, so this one answers as a printer that is connected and prints every image without
 * error. A search of the network finds no printers.
 */
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

public class Printer {

    private PrinterInfo printerInfo = new PrinterInfo();

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public void setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
    }

    public void setBluetooth(BluetoothAdapter bluetoothAdapter) {
    }

    public PrinterStatus getPrinterStatus() {
        return new PrinterStatus();
    }

    public void startCommunication() {
    }

    public void endCommunication() {
    }

    public PrinterStatus printImage(Bitmap bitmap) {
        return new PrinterStatus();
    }

    public void cancel() {
    }

    public NetPrinter[] getNetPrinters(String modelName) {
        return new NetPrinter[0];
    }
}
