package com.brother.ptouch.sdk;

/**
 * Stand-in for the Brother label printer SDK's printer found on the network (see Printer, whose
 * search finds none).
 */
public class NetPrinter {

    public String modelName;
    public String ipAddress;
    public String macAddress;
    public String nodeName;
}
