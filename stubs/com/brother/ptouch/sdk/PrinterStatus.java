package com.brother.ptouch.sdk;

/**
 * Stand-in for the Brother label printer SDK's status of a printer (see Printer): no error.
 */
public class PrinterStatus {

    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
