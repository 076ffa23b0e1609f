/*
 * Stand-in for the OTA library com.ota.library, which no registry serves: it sends a firmware file
 * as a header frame (0x00, size and byte sum, both 4 bytes big-endian) and data frames (0x01, up to
 * 19 bytes), one per acknowledged write; the device answers the last one with a verdict frame
 * (0x02, then 0 when size and sum agree). See README.
 */
package com.ota.library;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

public class OtaTransfer {

    static final int FRAME_LENGTH = 20;
    static final long RESPONSE_TIMEOUT_MILLIS = 3000;

    private BaseGattTask task;
    private byte[] firmware;
    private int sent;
    private long startTime;
    private long writeTime;
    private volatile boolean acknowledged;
    /** null until the device's verdict arrives. */
    private volatile Boolean verified;
    private boolean stopped = true;

    /**
     * Opens the file and writes the header.
     *
     * @return OTA_RESULT_SUCCESS once the header is written
     */
    public synchronized GattUtil.OtaResult transfer(String path, BaseGattTask task) {
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(path));
        } catch (IOException | InvalidPathException e) {
            return GattUtil.OtaResult.OTA_RESULT_OPEN_FIRMWAREFILE_ERROR;
        }
        if (file.length == 0) {
            return GattUtil.OtaResult.OTA_RESULT_FW_SIZE_ERROR;
        }
        this.task = task;
        firmware = file;
        sent = 0;
        stopped = false;
        verified = null;
        startTime = System.currentTimeMillis();
        byte[] header = new byte[9];
        putInt(header, 1, file.length);
        putInt(header, 5, sum(file));
        if (!send(header)) {
            abort();
            return GattUtil.OtaResult.OTA_RESULT_SEND_META_ERROR;
        }
        return GattUtil.OtaResult.OTA_RESULT_SUCCESS;
    }

    /**
     * Writes the next data frame once the previous write was acknowledged, and fills data with the
     * percentage, bytes per second and seconds elapsed. A stopped transfer sends nothing more, and
     * unless the device had already agreed, no answer can come.
     */
    public synchronized GattUtil.OtaResult next(int[] data) {
        if (Boolean.FALSE.equals(verified)) {
            return GattUtil.OtaResult.OTA_RESULT_FW_VERIFY_ERROR;
        }
        long now = System.currentTimeMillis();
        boolean waiting = !acknowledged || (sent == firmware.length && verified == null);
        if (verified == null && (stopped || waiting && now - writeTime > RESPONSE_TIMEOUT_MILLIS)) {
            return GattUtil.OtaResult.OTA_RESULT_DATA_RESPONSE_TIMEOUT;
        }
        if (!waiting && sent < firmware.length) {
            int end = Math.min(sent + FRAME_LENGTH - 1, firmware.length);
            byte[] frame = new byte[1 + end - sent];
            frame[0] = 0x01;
            System.arraycopy(firmware, sent, frame, 1, end - sent);
            if (!send(frame)) {
                return GattUtil.OtaResult.OTA_RESULT_DATA_RESPONSE_TIMEOUT;
            }
            sent = end;
        }
        long elapsedMillis = Math.max(1, now - startTime);
        data[0] = verified != null ? 100 : Math.min(99, (int) (sent * 100L / firmware.length));
        data[1] = (int) (sent * 1000L / elapsedMillis);
        data[2] = (int) (elapsedMillis / 1000);
        return GattUtil.OtaResult.OTA_RESULT_SUCCESS;
    }

    public void onWriteSuccess() {
        acknowledged = true;
    }

    /**
     * Takes the device's verdict frame; other notifications are ignored.
     */
    public void onNotify(byte[] value) {
        if (value != null && value.length >= 2 && value[0] == 0x02) {
            verified = value[1] == 0;
        }
    }

    public synchronized void abort() {
        stopped = true;
    }

    public void cancel() {
        abort();
    }

    private boolean send(byte[] frame) {
        acknowledged = false;
        writeTime = System.currentTimeMillis();
        return task.write(frame);
    }

    private static int sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        return sum;
    }

    private static void putInt(byte[] frame, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            frame[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }
}
