/*
 * Receives notified bytes together with the characteristic's UUID string.
 */
package ble;

import android.bluetooth.BluetoothGatt;

/**
 * Receives what the device notifies on the characteristic GattUtil enabled.
 */
public interface DataCallback {

    void onDataReceived(BluetoothGatt gatt, String uuid, byte[] data);
}
