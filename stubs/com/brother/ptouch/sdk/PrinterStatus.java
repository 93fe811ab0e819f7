/*
 * Stand-in for the Brother label printer SDK's status of a printer (see Printer): no error.
 */
package com.brother.ptouch.sdk;

public class PrinterStatus {

    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
