/*
 * Stand-in for the Brother label printer SDK's label kinds (see Printer): the rolls that the app
 * names, whose ordinals go into PrinterInfo.labelNameIndex.
 */
package com.brother.ptouch.sdk;

public class LabelInfo {

    public enum QL700 {
        W62, W62RB
    }
}
