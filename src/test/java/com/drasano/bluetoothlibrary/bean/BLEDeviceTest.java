/*
 * Unit tests of BLEDevice without Robolectric: clear() resets everything except the MAC to
 * defaults, and the device type comes only from a manufacturer field in the scan record.
 */
package com.drasano.bluetoothlibrary.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BLEDeviceTest {

    @Test
    public void clearKeepsOnlyTheMac() {
        BLEDevice device = new BLEDevice();
        assertEquals("", device.getMac());
        device.setMac("C4:BE:84:00:00:01");
        device.setScanRecord(new byte[]{2, (byte) 0xFF, 0x01});
        device.setConnect(true);
        device.setVersion("V0001-20170824");
        device.setElectric(76);

        device.clear();
        assertEquals("C4:BE:84:00:00:01", device.getMac());
        assertEquals("V0000-00000000", device.getVersion());
        assertFalse(device.isConnect());
        assertEquals(0, device.getElectric());
        assertEquals(BLEDevice.DeviceType.NORMAL, device.getDevType());
    }

    @Test
    public void theTypeComesFromTheManufacturerField() {
        BLEDevice device = new BLEDevice();
        // The record is parsed as length-prefixed fields: {2,0x01,0x06} is the flags field, then
        // {3,0xFF,0x01,0x00} is manufacturer data whose first byte 0x01 gives CAIJIKA, and the
        // final 0 ends the record.
        device.setScanRecord(new byte[]{2, 0x01, 0x06, 3, (byte) 0xFF, 0x01, 0x00, 0});
        assertEquals(BLEDevice.DeviceType.CAIJIKA, device.getDevType());
        // Manufacturer data starting with 0x02 stays NORMAL.
        device.setScanRecord(new byte[]{2, 0x01, 0x06, 2, (byte) 0xFF, 0x02});
        assertEquals(BLEDevice.DeviceType.NORMAL, device.getDevType());
        // 0x01 as data of another field, and a record cut short, are not the mark
        device.setScanRecord(new byte[]{2, 0x09, 0x01, 1, (byte) 0xFF, 0x01});
        assertEquals(BLEDevice.DeviceType.NORMAL, device.getDevType());
        // Length 2 announces a data byte after 0xFF that is missing.
        device.setScanRecord(new byte[]{2, (byte) 0xFF});
        assertEquals(BLEDevice.DeviceType.NORMAL, device.getDevType());
        // A null record gives NORMAL and does not throw.
        device.setScanRecord(null);
        assertEquals(BLEDevice.DeviceType.NORMAL, device.getDevType());
    }
}
