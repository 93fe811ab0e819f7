/*
 * Stand-in for the Brother label printer SDK's printer settings (see Printer), with the values
 * that the app names.
 */
package com.brother.ptouch.sdk;

public class PrinterInfo {

    public enum Model {
        QL_720NW, QL_820NWB
    }

    public enum Port {
        NET, BLUETOOTH
    }

    public enum PaperSize {
        CUSTOM
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    public enum VAlign {
        MIDDLE
    }

    public enum Align {
        CENTER
    }

    public enum PrintMode {
        FIT_TO_PAPER
    }

    /**
     * Only three error codes appear here, and the Printer stub only ever reports ERROR_NONE; the
     * SDK's ErrorCode has many more values.
     */
    public enum ErrorCode {
        ERROR_NONE, ERROR_CONNECT_SOCKET_FAILED, ERROR_WRONG_LABEL
    }

    public Model printerModel;
    public Port port;
    public PaperSize paperSize;
    public Orientation orientation;
    public VAlign valign;
    public Align align;
    public PrintMode printMode;
    public int labelMargin;
    public int numberOfCopies;
    public String ipAddress;
    public String macAddress;
    public String workPath;
    public int labelNameIndex;
    public boolean isAutoCut;
}
