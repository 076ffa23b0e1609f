/*
 * Holds the MAC of the single device and the state its link reported; clear returns every reported
 * field to its default but keeps the MAC. setScanRecord derives the device type from raw
 * advertising bytes.
 */
package com.drasano.bluetoothlibrary.bean;

/**
 * State of the one device BleHelper handles: the MAC it looks for and what the link reported.
 */
public class BLEDevice {

    public enum DeviceType {
        NORMAL, CAIJIKA
    }

    /**
     * Version reported before any version arrives, and again after clear.
     */
    private static final String NO_VERSION = "V0000-00000000";

    private String mac = "";
    private String name;
    private DeviceType devType = DeviceType.NORMAL;
    private boolean connect;
    private String version = NO_VERSION;
    private int electric;
    private long lastTime;
    private boolean ischarge;

    /**
     * Resets everything the link reported; the MAC stays, so a reconnect scans for the same device.
     */
    public void clear() {
        name = null;
        devType = DeviceType.NORMAL;
        connect = false;
        version = NO_VERSION;
        electric = 0;
        lastTime = 0;
        ischarge = false;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        // Null becomes the empty string, so getMac never returns null.
        this.mac = mac == null ? "" : mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The type comes from the advertising data: a CAIJIKA device advertises a manufacturer-specific
     * field (AD type 0xFF) whose first byte is 0x01; any other record is a NORMAL device.
     */
    public void setScanRecord(byte[] scanRecord) {
        // Reset first, so a record without the marker turns a device that was CAIJIKA back to
        // NORMAL.
        devType = DeviceType.NORMAL;
        // Each AD structure is [length][type][length - 1 data bytes]; a zero length ends the record.
        for (int i = 0; scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
            // Example: bytes 02 01 06 03 FF 01 00. At i = 0 the type is 01, so i moves to 0 + 2 +
            // 1 = 3. There the type is FF, the length 3 is at least 2 and byte 5 is 01, so the
            // device becomes CAIJIKA. i then moves to 7 and the loop ends. The length check makes
            // sure a data byte follows the type.
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && (scanRecord[i] & 0xFF) >= 2
                    && i + 2 < scanRecord.length && scanRecord[i + 2] == 0x01) {
                devType = DeviceType.CAIJIKA;
            }
        }
    }

    public DeviceType getDevType() {
        return devType;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getElectric() {
        return electric;
    }

    public void setElectric(int electric) {
        this.electric = electric;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public boolean isIscharge() {
        return ischarge;
    }

    public void setIscharge(boolean ischarge) {
        this.ischarge = ischarge;
    }
}
