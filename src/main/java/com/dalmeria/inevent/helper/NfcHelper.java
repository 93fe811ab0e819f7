package com.dalmeria.inevent.helper;

import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.nio.charset.Charset;
import java.util.Locale;

public class NfcHelper {

    /**
     * The tag's UID as uppercase hex, two characters per byte.
     */
    public static String getId(Tag tag) {
        StringBuilder id = new StringBuilder();
        for (byte b : tag.getId()) {
            id.append(String.format("%02X", b));
        }
        return id.toString();
    }

    /**
     * An NFC Forum text record: a status byte (encoding bit and language code length), the
     * language code, then the text.
     */
    public static NdefRecord newTextRecord(String text, Locale locale, boolean encodeInUtf8) {
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        byte[] textBytes = text.getBytes(Charset.forName(encodeInUtf8 ? "UTF-8" : "UTF-16"));
        int utfBit = encodeInUtf8 ? 0 : (1 << 7);

        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = (byte) (utfBit + langBytes.length);
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
    }
}
