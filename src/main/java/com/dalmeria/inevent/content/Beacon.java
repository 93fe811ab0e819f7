/*
 * ORMLite entity for one beacon, keyed by beaconID, with its serial, BLE and Wi-Fi addresses,
 * iBeacon minor, range, active/registered flags and an extra text. It is built from a Gson
 * JsonObject and compared with a MAC string through equalsWifiMac. Its extra text can be filled
 * with a person's details.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

public class Beacon extends AbstractModel {
    @SuppressWarnings("unused")
    @DatabaseField(id = true) private
    int beaconID;

    @SuppressWarnings("unused")
    @DatabaseField private
    int beaconActionID;

    @SuppressWarnings("unused")
    @DatabaseField private
    String serial;

    @SuppressWarnings("unused")
    @DatabaseField private
    String bleAddress;

    @SuppressWarnings("unused")
    @DatabaseField private
    String wifiAddress;

    @SuppressWarnings("unused")
    @DatabaseField private
    int iBeaconMinor;

    @SuppressWarnings("unused")
    @DatabaseField private
    int range;

    /**
     * Template text that may contain {{name}}, {{role}}, {{company}} and {{headline}}, filled in
     * by getExtra.
     */
    @SuppressWarnings("unused")
    @DatabaseField private
    String extra;

    @SuppressWarnings("unused")
    @DatabaseField private
    boolean active = false;

    @SuppressWarnings("unused")
    @DatabaseField private
    boolean registered = false;

    /**
     * No-argument constructor that ORMLite needs to build rows read from the database.
     */
    @SuppressWarnings("unused")
    public Beacon() {
    }

    @SuppressWarnings("unused")
    public Beacon(JsonObject object) {
        this.beaconID = Integer.parseInt(getWithEH(object, "beaconID"));
        this.beaconActionID = Integer.parseInt(getWithEH(object, "beaconActionID"));
        this.serial = getWithEH(object, "serial");
        this.bleAddress = getWithEH(object, "bleAddress");
        this.wifiAddress = getWithEH(object, "wifiAddress");
        this.iBeaconMinor = Integer.parseInt(getWithEH(object, "iBeaconMinor"));
        this.range = Integer.parseInt(getWithEH(object, "range"));
        this.extra = getWithEH(object, "extra");
        this.active = getWithEH(object, "active").equals("1");
        this.registered = getWithEH(object, "registered").equals("1");
    }

    public int getBeaconID() {
        return beaconID;
    }

    public void setBeaconID(int beaconID) {
        this.beaconID = beaconID;
    }

    public int getBeaconActionID() {
        return beaconActionID;
    }

    public void setBeaconActionID(int beaconActionID) {
        this.beaconActionID = beaconActionID;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public String getWifiAddress() {
        return wifiAddress;
    }

    public void setWifiAddress(String wifiAddress) {
        this.wifiAddress = wifiAddress;
    }

    /**
     * Ignores case and surrounding whitespace on both sides, e.g. " AA:BB:CC " matches "aa:bb:cc".
     */
    public boolean equalsWifiMac(String mac) {
        return mac.toLowerCase().trim().equals(this.wifiAddress.toLowerCase().trim());
    }

    public int getiBeaconMinor() {
        return iBeaconMinor;
    }

    public void setiBeaconMinor(int iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    /**
     * With no person the raw text is returned. Otherwise each occurrence of each placeholder is
     * replaced literally, e.g. "Hi {{name}}" with name "Ana" gives "Hi Ana".
     */
    public String getExtra(Person person) {
        if(person == null) {
            return extra;
        } else {
            return extra.replace("{{name}}", person.getName())
             .replace("{{role}}", person.getRole())
             .replace("{{company}}", person.getCompany())
             .replace("{{headline}}", person.getHeadline());
        }
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    @SuppressWarnings("SameReturnValue")
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @SuppressWarnings("SameReturnValue")
    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
