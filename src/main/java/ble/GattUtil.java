/*
 * Keeps the notification state of a single GATT link in static fields. enableNotification records
 * the gatt and characteristic and starts the descriptor write. The write's result is fed back
 * through setDescriptorWritten, and only after that does write accept bytes for that gatt.
 * Incoming notifications go to the one DataCallback through dispatchCharacteristic. The setup and
 * write methods are synchronized on the class, so a write never sees a half-recorded link.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * GATT helper for one link: notifications are enabled on one characteristic, which is then the one
 * that write sends to, once the device has acknowledged the notification descriptor.
 */
public class GattUtil {

    /**
     * Standard Client Characteristic Configuration descriptor, 0x2902 on the Bluetooth base UUID.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static DataCallback dataCallback;
    private static BluetoothGatt notifyGatt;
    private static BluetoothGattCharacteristic notifyCharacteristic;
    private static boolean descriptorWritten;

    public static void setDataCallback(DataCallback callback) {
        dataCallback = callback;
    }

    /**
     * Enables notifications of the characteristic and writes its client configuration descriptor.
     *
     * @return false when the service, characteristic or descriptor is missing or a step fails
     */
    public static synchronized boolean enableNotification(BluetoothGatt gatt, String serviceUuid, String characteristicUuid) {
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        // Recorded before writeDescriptor, with the flag reset, so writes are refused until this
        // new descriptor write is acknowledged; a call for another gatt replaces the previous
        // link.
        notifyGatt = gatt;
        notifyCharacteristic = characteristic;
        descriptorWritten = false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // A false result leaves the link recorded but unacknowledged, so write keeps returning
        // false.
        return gatt.writeDescriptor(descriptor);
    }

    public static synchronized void setDescriptorWritten(BluetoothGatt gatt, boolean written) {
        // Results for any other gatt are ignored, so this only takes effect after
        // enableNotification for the same gatt.
        if (gatt == notifyGatt) {
            descriptorWritten = written;
        }
    }

    /**
     * Sends the bytes to the notifying characteristic of this gatt.
     *
     * @return false before notifications are set up on this gatt, or when the write is refused
     */
    public static synchronized boolean write(BluetoothGatt gatt, byte[] bytes) {
        if (gatt == null || gatt != notifyGatt || !descriptorWritten) {
            return false;
        }
        notifyCharacteristic.setValue(bytes);
        return gatt.writeCharacteristic(notifyCharacteristic);
    }

    /**
     * Hands a notified value on to the data callback.
     */
    public static void dispatchCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (dataCallback != null) {
            dataCallback.onDataReceived(gatt, characteristic.getUuid().toString(), characteristic.getValue());
        }
    }
}
