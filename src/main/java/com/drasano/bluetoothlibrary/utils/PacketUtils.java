/*
 * Builds and reads the 20-byte frames. command makes the fixed command headers, and buildPacket
 * pads or cuts a frame to 20 bytes and sets its checksum. The parse methods read the card number
 * and time at fixed offsets of a received frame. isAppForeground checks the importance of the
 * app's own process.
 */
package com.drasano.bluetoothlibrary.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Frames of the punch device: 20 bytes, [0] 0xAA, [1] 0x55 from the phone, [2] the type, [19] the
 * checksum of the first 19 bytes.
 */
public class PacketUtils {

    private static final int PACKET_LENGTH = 20;

    /**
     * These constants keep 0 in byte 19; buildPacket returns a copy with the checksum set.
     */
    public static final byte[] SET_TIME_PACKET = command(0x00, 0x00);
    public static final byte[] OFFLINE_DATA = command(0x01, 0x00);
    public static final byte[] CLEAR_OFFLINE_DATA = command(0x03, 0x00);
    public static final byte[] ELECTRICITY = command(0x04, 0x00);
    public static final byte[] FIRMWARE_VERSION = command(0x07, 0x00);
    public static final byte[] BIND_CARD = command(0x07, 0x01);

    private static byte[] command(int type, int subType) {
        byte[] packet = new byte[PACKET_LENGTH];
        packet[0] = (byte) 0xAA;
        packet[1] = (byte) 0x55;
        packet[2] = (byte) type;
        packet[3] = (byte) subType;
        return packet;
    }

    /**
     * A 20-byte copy of the frame with its checksum in [19].
     */
    public static byte[] buildPacket(byte[] data) {
        // copyOf pads a short frame with zeros or drops bytes past 20, and leaves the caller's
        // array unchanged.
        byte[] packet = Arrays.copyOf(data, PACKET_LENGTH);
        packet[PACKET_LENGTH - 1] = checksum(packet);
        return packet;
    }

    /**
     * Sum of bytes [0..18], truncated to one byte.
     */
    public static byte checksum(byte[] data) {
        int sum = 0;
        // Example: AA 55 04 followed by zeros sums to 0x103, stored as 0x03; adding the signed
        // bytes gives the same low byte.
        for (int i = 0; i < PACKET_LENGTH - 1; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }

    /**
     * Card number in [3..5], as upper-case hex.
     */
    public static String parseCardNo(byte[] data) {
        return ByteUtils.bytesToHex(Arrays.copyOfRange(data, 3, 6));
    }

    /**
     * Punch time in [6..12], each byte as two decimal digits: yyyyMMddHHmmss.
     */
    public static String parseCardTime(byte[] data) {
        StringBuilder time = new StringBuilder();
        for (int i = 6; i <= 12; i++) {
            // Each byte is written as its decimal value padded to two digits, so 7 gives 07 and
            // the seven bytes give 14 characters.
            time.append(String.format("%02d", data[i]));
        }
        return time.toString();
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matched by process name against the package name, so only the main process counts,
            // and only foreground importance returns true.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
