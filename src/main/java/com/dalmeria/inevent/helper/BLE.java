/*
 * Helpers for recognising this app's Bluetooth devices and reading iBeacon advertisements. Device
 * names carry PREFIX_NAME_UUID, which isInEventDevice detects and formatName and getId strip out.
 * parse searches raw advertisement bytes for the iBeacon block and returns its UUID, major and
 * minor as an IBeacon. isInEventUUID then compares that UUID with IBEACON_UUID. getMajor, getMinor
 * and getUuid read fixed byte positions instead of searching.
 */
package com.dalmeria.inevent.helper;

import java.util.UUID;

public class BLE {

    public static final String IBEACON_UUID = "13b7e765-c6a6-492c-ba3b-aadb09279177";

    public static final String PREFIX_NAME_UUID = "ba60d268";

    public static final UUID PRINTER_SERVICE_UUID = UUID.fromString("6e1b605a-0f4b-41d2-aaff-823dadbeff7e");

    public static final UUID PRINTER_CHARACTERISTIC_UUID = UUID.fromString("52007a44-b164-47c0-90d4-a1ae29d129a9");

    public static final UUID CONFIG_SERVICE_UUID = UUID.fromString("fc8f470f-c61c-48dd-b879-25b40d1af9c4");

    public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("01aeec7d-f857-4a05-8916-55aaa0baff8a");

    public static final UUID DESCRIPTOR_UUID = UUID.fromString("2d00d9a5-c093-4563-90e3-34ae8104c62c");

    private static final int TXPOWER = 0;

    private static final int TXPOWER_WIFI = 7;

    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Throws on a null name; isInEventDevice is the check that tolerates null.
     */
    public static String formatName(String name) {
        return name.replace(PREFIX_NAME_UUID, "");
    }

    /**
     * Strips the prefix, the dashes and the words beacon and printer, then parses what is left.
     * For example, "ba60d268-beacon-12" becomes "12" and returns 12. Any failure, including a null
     * name or leftover letters, returns -1.
     */
    public static int getId(String name) {
        try {
            return Integer.parseInt(name.replace(PREFIX_NAME_UUID, "").replace("-", "").replace("beacon", "").replace("printer", ""));
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isInEventDevice(String name) {
        return name != null && name.contains(PREFIX_NAME_UUID);
    }

    /**
     * Computes 10^((TXPOWER - rssi) / 20) and truncates it to an int. For example, rssi -60 gives
     * 10^3 = 1000, and rssi 0 gives 1.
     */
    public static int getDistance(int rssi) {
        return (int) Math.pow(10, (TXPOWER - rssi) / (10.0 * 2));
    }

    /**
     * Same formula using TXPOWER_WIFI, so rssi -53 gives 10^((7 + 53) / 20) = 1000.
     */
    public static int getDistanceWifi(int rssi) {
        return (int) Math.pow(10, (TXPOWER_WIFI - rssi) / (10.0 * 2));
    }

    /**
     * Copies bytes 32 down to 17, reversed, into the first 16 slots of a 40-byte buffer. The other
     * 24 slots stay zero and end up as NUL characters in the string, which is decoded with the
     * platform charset. The record must be at least 33 bytes long.
     */
    public static String getUuid(byte[] scanRecord) {
        byte[] byteUUID = new byte[40];
        int count = 0;
        for (int i = 32; i >= 17; i--) {
            byteUUID[count++] = scanRecord[i];
        }
        return new String(byteUUID);
    }

    /**
     * Builds a big-endian 16-bit value from bytes 25 and 26, so 0x01 and 0x02 give 258. These
     * fixed offsets match parse only when its marker is found at startByte 5.
     */
    public static String getMajor(byte[] scanRecord) {
        int major = (scanRecord[25] & 0xFF) * 0x100 + (scanRecord[26] & 0xFF);
        return String.valueOf(major);
    }

    public static String getMinor(byte[] scanRecord) {
        int minor = (scanRecord[27] & 0xFF) * 0x100 + (scanRecord[28] & 0xFF);
        return String.valueOf(minor);
    }

    /**
     * Tries marker positions with startByte from 2 to 5 and returns null when none matches. The
     * record must reach index startByte + 23, or the reads throw ArrayIndexOutOfBoundsException.
     */
    public static IBeacon parse(byte[] advertisedData) {
        boolean patternFound = false;
        int startByte = 2;
        while (startByte <= 5) {
            if (((int) advertisedData[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    ((int) advertisedData[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                patternFound = true;
                break;
            }
            startByte++;
        }

        // The 16 UUID bytes follow the two marker bytes, then come two bytes each of major and
        // minor. With startByte 2, these are indices 6 to 21, 22 to 23 and 24 to 25.
        if (patternFound) {
            //Convert to hex String
            byte[] uuidBytes = new byte[16];
            System.arraycopy(advertisedData, startByte + 4, uuidBytes, 0, 16);
            String hexString = bytesToHex(uuidBytes);

            //Here is your UUID
            String uuid = hexString.substring(0, 8) + "-" +
                    hexString.substring(8, 12) + "-" +
                    hexString.substring(12, 16) + "-" +
                    hexString.substring(16, 20) + "-" +
                    hexString.substring(20, 32);

            //Here is your Major value
            int major = (advertisedData[startByte + 20] & 0xff) * 0x100 + (advertisedData[startByte + 21] & 0xff);

            //Here is your Minor value
            int minor = (advertisedData[startByte + 22] & 0xff) * 0x100 + (advertisedData[startByte + 23] & 0xff);

            IBeacon iBeacon = new IBeacon(uuid, major, minor);
            return iBeacon;
        }

        return null;
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. Masking with 0xFF turns byte
     * -81 into 175, which is written as AF.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static class IBeacon {
        public String uuid;
        public int major;
        public int minor;

        public IBeacon(String uuid, int major, int minor) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
        }

        /**
         * Ignores case and surrounding spaces, because parse produces uppercase hex while the
         * constant is lowercase.
         */
        public boolean isInEventUUID() {
            return uuid.trim().toLowerCase().equals(BLE.IBEACON_UUID.toLowerCase());
        }
    }
}
