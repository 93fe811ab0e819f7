/*
 * Stand-in for the Brother label printer SDK's printer found on the network (see Printer, whose
 * search finds none).
 */
package com.brother.ptouch.sdk;

public class NetPrinter {

    public String modelName;
    public String ipAddress;
    public String macAddress;
    public String nodeName;
}
