/*
 * Stand-in for the patrol punch device, for tests and the example under Robolectric: a BLE
 * peripheral with a MAC, a name and an advertised type, exposing the data service (write and
 * notify) and the OTA service. It advertises to the adapter's scan callbacks, takes over the gatt
 * that the library opens, and answers each frame written to it from its own state: clock, firmware
 * digits, bound flag, battery, last charge time and stored punch records. Its answers arrive
 * through the main looper, as a radio would deliver them. See README.
 */
package punchdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.ota.library.GattUtil;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays a BLE punch device inside Robolectric: takeOver is installed as the gatt-connection
 * interceptor, adds the data and OTA services to the gatt the library opens, and wraps the
 * library's callback so each characteristic write reaches receive or receiveOta after the library
 * has seen it. Replies, notifications, connection and disconnection are all posted to the
 * main-looper handler, so they arrive only as that looper runs, which runUntil drives. Frames are
 * 20 bytes, and the last byte holds a one-byte sum of the first 19; received keeps only frames
 * that pass that check.
 */
public class PunchDevice {

    public static final UUID DATA_SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_CHARACTERISTIC = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Manufacturer-specific AD field (type 0xFF) whose first byte 0x01 marks a CAIJIKA device. */
    private static final byte CAIJIKA_MARK = 0x01;

    private final String mac;
    private final boolean caijika;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic dataCharacteristic;
    private final BluetoothGattService dataService = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService otaService = new BluetoothGattService(GattUtil.OTA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;

    /** Device clock minus the phone's, until a time sync sets it: it starts at 2000-01-01. */
    private long clockOffset;
    private byte[] firmware = {0, 1, 20, 17, 8, 24};
    private boolean bound;
    private int voltage = 720;
    private boolean charging;
    private long lastCharge;
    private final List<byte[]> records = new ArrayList<>();
    private int lost;
    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream otaReceived = new ByteArrayOutputStream();
    private int otaSize;
    private int otaSum;
    private boolean otaCorrupt;

    public PunchDevice(String mac, String name, boolean caijika) {
        this.mac = mac;
        this.caijika = caijika;
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::takeOver);
        dataCharacteristic = new BluetoothGattCharacteristic(DATA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        dataCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        dataService.addCharacteristic(dataCharacteristic);
        otaService.addCharacteristic(new BluetoothGattCharacteristic(GattUtil.OTA_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2000, Calendar.JANUARY, 1);
        clockOffset = start.getTimeInMillis() - System.currentTimeMillis();
        lastCharge = start.getTimeInMillis();
    }

    /**
     * Runs the main looper, where the device's answers and the library's callbacks arrive, until the
     * condition holds or ten seconds pass, even while the two keep asking each other.
     */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Sends one advertisement to each scan that is running. */
    public void advertise() {
        byte[] scanRecord = {2, 0x01, 0x06, 2, (byte) 0xFF, caijika ? CAIJIKA_MARK : 0x00, 0};
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, scanRecord);
        }
    }

    public void setFirmware(int v1, int v2, int v3, int c1, int c2, int c3) {
        firmware = new byte[]{(byte) v1, (byte) v2, (byte) v3, (byte) c1, (byte) c2, (byte) c3};
    }

    /**
     * @param voltage hundredths of a volt for a CAIJIKA device, the raw reading otherwise
     */
    public void setBattery(int voltage, boolean charging, long lastChargeMillis) {
        this.voltage = voltage;
        this.charging = charging;
        this.lastCharge = lastChargeMillis;
    }

    /** Stores an offline punch record, stamped with the device's clock. */
    public void addRecord(int cardNo) {
        byte[] record = new byte[10];
        putCardNo(record, 0, cardNo);
        putTime(record, 3, clock());
        records.add(record);
    }

    /** The record with this index goes missing from the next answer that covers it. */
    public void loseOnce(int index) {
        lost = index;
    }

    public int recordCount() {
        return records.size();
    }

    public long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    public boolean isBound() {
        return bound;
    }

    /** The frames of this type that the phone wrote and the device answered. */
    public List<byte[]> received(int type) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] frame : received) {
            if (frame[2] == type) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /** Simulates a transmission error: the next OTA data the device gets has a byte garbled. */
    public void setOtaCorrupt(boolean otaCorrupt) {
        this.otaCorrupt = otaCorrupt;
    }

    /** A card punched on the device now; the frame is sent to the phone at once. */
    public byte[] punch(int cardNo) {
        byte[] frame = frame(6);
        putCardNo(frame, 3, cardNo);
        putTime(frame, 6, clock());
        send(frame);
        return frame;
    }

    /** Sends a frame to the phone as it is. */
    public void sendFrame(byte[] frame) {
        notifyHost(dataCharacteristic.getUuid(), frame.clone());
    }

    private void send(byte[] frame) {
        frame[19] = checksum(frame);
        sendFrame(frame);
    }

    public void dropLink() {
        radio.post(() -> shadowOf(gatt).notifyDisconnection(mac));
    }

    private void takeOver(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(dataService);
        shadowGatt.addDiscoverableService(otaService);
        shadowGatt.allowCharacteristicNotification(dataCharacteristic);
        host = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                host.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                host.onCharacteristicWrite(g, characteristic, status);
                if (characteristic.getUuid().equals(GattUtil.OTA_CHARACTERISTIC_UUID)) {
                    receiveOta(value);
                } else {
                    receive(value);
                }
            }
        });
        radio.post(() -> shadowGatt.notifyConnection(mac));
    }

    private void notifyHost(UUID characteristicUuid, byte[] value) {
        BluetoothGatt target = gatt;
        radio.post(() -> {
            if (target != null && !shadowOf(target).isClosed()) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                characteristic.setValue(value);
                host.onCharacteristicChanged(target, characteristic);
            }
        });
    }

    private synchronized void receive(byte[] request) {
        if (request.length == 20 && request[0] == (byte) 0xAA && request[1] == 0x55 && checksum(request) == request[19]) {
            answer(request);
            received.add(request);
        }
    }

    private void answer(byte[] request) {
        byte[] reply = frame(request[2]);
        switch (request[2]) {
            case 0: {
                Calendar time = Calendar.getInstance();
                time.set(request[3] * 100 + request[4], request[5] - 1, request[6], request[7], request[8], request[9]);
                clockOffset = time.getTimeInMillis() - System.currentTimeMillis();
                break;
            }
            case 1:
                reply[3] = (byte) (records.size() >> 8);
                reply[4] = (byte) records.size();
                break;
            case 2: {
                int first = ((request[3] & 0xFF) << 8) | (request[4] & 0xFF);
                int last = Math.max(first, ((request[5] & 0xFF) << 8) | (request[6] & 0xFF));
                for (int index = first; index <= last && index <= records.size(); index++) {
                    if (index == lost) {
                        lost = 0;
                        continue;
                    }
                    byte[] record = frame(2);
                    System.arraycopy(records.get(index - 1), 0, record, 3, 10);
                    record[14] = (byte) (index >> 8);
                    record[15] = (byte) index;
                    send(record);
                }
                return;
            }
            case 3:
                records.clear();
                break;
            case 4:
                reply[3] = (byte) (caijika ? voltage / 100 : voltage >> 8);
                reply[4] = (byte) (caijika ? voltage % 100 : voltage);
                reply[5] = (byte) (charging ? 1 : 0);
                putTime(reply, 6, lastCharge);
                break;
            case 6:
                return;
            case 7:
                reply[3] = request[3];
                if (request[3] == 1) {
                    bound = true;
                } else {
                    System.arraycopy(firmware, 0, reply, 6, 6);
                }
                reply[4] = (byte) (bound ? 1 : 0);
                break;
            default:
                return;
        }
        send(reply);
    }

    private synchronized void receiveOta(byte[] frame) {
        if (frame[0] == 0x00 && frame.length == 9) {
            otaSize = readInt(frame, 1);
            otaSum = readInt(frame, 5);
            otaReceived.reset();
            return;
        }
        if (frame[0] != 0x01) {
            return;
        }
        if (otaCorrupt) {
            frame[1] ^= 0x5A;
            otaCorrupt = false;
        }
        otaReceived.write(frame, 1, frame.length - 1);
        if (otaReceived.size() >= otaSize) {
            int sum = 0;
            for (byte b : otaReceived.toByteArray()) {
                sum += b & 0xFF;
            }
            boolean agrees = otaReceived.size() == otaSize && sum == otaSum;
            notifyHost(GattUtil.OTA_CHARACTERISTIC_UUID, new byte[]{0x02, (byte) (agrees ? 0 : 1)});
        }
    }

    private static byte[] frame(int type) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0xA5;
        frame[2] = (byte) type;
        return frame;
    }

    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += frame[i];
        }
        return (byte) sum;
    }

    private static void putCardNo(byte[] target, int offset, int cardNo) {
        target[offset] = (byte) (cardNo >> 16);
        target[offset + 1] = (byte) (cardNo >> 8);
        target[offset + 2] = (byte) cardNo;
    }

    /** Century, year, month, day, hour, minute, second: one byte each. */
    private static void putTime(byte[] target, int offset, long millis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        int[] fields = {time.get(Calendar.YEAR) / 100, time.get(Calendar.YEAR) % 100, time.get(Calendar.MONTH) + 1,
                time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND)};
        for (int i = 0; i < fields.length; i++) {
            target[offset + i] = (byte) fields[i];
        }
    }

    private static int readInt(byte[] frame, int offset) {
        return ((frame[offset] & 0xFF) << 24) | ((frame[offset + 1] & 0xFF) << 16) | ((frame[offset + 2] & 0xFF) << 8) | (frame[offset + 3] & 0xFF);
    }
}
