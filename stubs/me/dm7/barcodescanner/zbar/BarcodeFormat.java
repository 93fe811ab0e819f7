/*
 * Stand-in for me.dm7.barcodescanner.zbar.BarcodeFormat (see ZBarScannerView): the formats a
 * scanner looks for, each with the zxing format that decodes it.
 */
package me.dm7.barcodescanner.zbar;

import java.util.Arrays;
import java.util.List;

/**
 * Lists only three formats, each tied to a zxing format, while the library's class lists many
 * more.
 */
public class BarcodeFormat {
    public static final BarcodeFormat QRCODE = new BarcodeFormat(com.google.zxing.BarcodeFormat.QR_CODE);
    public static final BarcodeFormat EAN13 = new BarcodeFormat(com.google.zxing.BarcodeFormat.EAN_13);
    public static final BarcodeFormat CODE128 = new BarcodeFormat(com.google.zxing.BarcodeFormat.CODE_128);
    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(QRCODE, EAN13, CODE128);

    final com.google.zxing.BarcodeFormat zxing;

    private BarcodeFormat(com.google.zxing.BarcodeFormat zxing) {
        this.zxing = zxing;
    }

    static BarcodeFormat of(com.google.zxing.BarcodeFormat zxing) {
        for (BarcodeFormat format : ALL_FORMATS) {
            if (format.zxing == zxing) return format;
        }
        return new BarcodeFormat(zxing);
    }
}
