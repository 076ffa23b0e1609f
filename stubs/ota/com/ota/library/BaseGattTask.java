/*
 * Stand-in for the OTA library com.ota.library, which no registry serves: the task that writes OTA
 * frames to the device's OTA characteristic. See README.
 */
package com.ota.library;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public abstract class BaseGattTask {

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    /**
     * Finds the OTA characteristic on the gatt.
     *
     * @return false when the device has no OTA service
     */
    public boolean prepare(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = gatt.getService(GattUtil.OTA_SERVICE_UUID);
        characteristic = service == null ? null : service.getCharacteristic(GattUtil.OTA_CHARACTERISTIC_UUID);
        return characteristic != null;
    }

    boolean write(byte[] frame) {
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(frame);
        return gatt.writeCharacteristic(characteristic);
    }
}
