/*
 * Holds broadcast action and extra-key constants, and converts between hexadecimal strings and
 * byte arrays. buildDeviceTime fills the set-time packet from PacketUtils with the current date.
 * That date comes from the Date response header of an HTTP request, or from the device clock when
 * the request fails or sends no date.
 */
package com.drasano.bluetoothlibrary.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ByteUtils {

    // KEY
    public static final String TAB_ID = "tab_id";        // 唯一标识ID
    public static final String TIME = "time";        // 时间
    public static final String UPDATE_DATA = "UPDATE_DATA";
    public static final String ERROR_CODE = "ERROR_CODE";

    /**
     * 版本信息广播
     */
    public static final String VERSION_ACTION = "com.drasano.bluetoothle.version";
    /**
     * 连接成功广播
     */
    public static final String CONNECTED_ACTION = "com.drasano.bluetoothle.connected";
    /**
     * 电量信息广播
     */
    public static final String ELECTRIC_ACTION = "com.drasano.bluetoothle.electric";
    public static final String RECORD_ACTION = "com.drasano.bluetoothle.record";
    public static final String NEW_OFF_DATA_ACTION = "com.drasano.bluetoothle.newoffdata";


    /**
     * Each character's index equals its nibble value, so one string serves both encoding and
     * decoding.
     */
    private static final String HEXCHAR = "0123456789ABCDEF";// 用来转换成16进制字符串
    // 用于读取网络时间
    private static final String TIME_URL = "http://www.baidu.com";


    /**
     * 十六进制字符串转换成字节数组
     *
     * @param str 十六进制字符串
     * @return 字节数组，为空或含非十六进制字符时返回null
     */
    public static byte[] hexToBytes(String str) {
        if ((str == null) || (str.isEmpty())) {
            return null;
        }
        // Upper-casing lets lowercase digits such as "1f" match HEXCHAR.
        str = str.toUpperCase(Locale.US);
        // An odd length drops the last character after it passes validation, so "ABC" gives the
        // single byte 0xAB.
        int byteLen = str.length() / 2;
        char[] strChar = str.toCharArray();
        for(int i=0; i<str.length(); i++){
            if(HEXCHAR.indexOf(strChar[i]) == -1){
                return null;
            }
        }
        byte[] bArray = new byte[byteLen];
        for (int i = 0; i < byteLen; i++) {
            // For "1F": (1 << 4) | 15 gives 0x1F.
            bArray[i] = (byte) ((hexCharToByte(strChar[i * 2]) << 4) | hexCharToByte(strChar[i * 2 + 1]));
        }
        return bArray;
    }

    private static byte hexCharToByte(char c) {
        return (byte) HEXCHAR.indexOf(c);
    }

    /**
     * Bytes转换成十六进制字符串
     *
     * @param b Byte[]待转换的Byte数组
     * @return String 十六进制字符串，为null时返回空字符串
     */
    public static String bytesToHex(byte[] b) {
        if(null == b){
            return "";
        }
        StringBuffer sb = new StringBuffer(2 * b.length);
        for (int i = 0; i < b.length; i++) {
            appendHexByte(sb, b[i]);
        }
        return sb.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        // The mask is needed because shifting a negative byte sign-extends: 0xA5 is -91, -91 >> 4
        // is -6, and -6 & 0x0f is 10, giving 'A'.
        sb.append(HEXCHAR.charAt((b >> 4) & 0x0f)).append(HEXCHAR.charAt(b & 0x0f));
    }

    /**
     * 组包（设置设备时间）
     * @return 填入当前网络时间的数据包
     */
    public static byte[] buildDeviceTime(){
        // The PacketUtils array itself is written, not a copy, so every call rewrites that shared
        // array and returns the same reference.
        byte[] sendBytes = PacketUtils.SET_TIME_PACKET;
        Date date = fetchNetworkDate(TIME_URL);
        // The day of month is formatted in the default time zone, as are the Date getters below.
        int day = Integer.parseInt(new SimpleDateFormat("dd").format(date));
        sendBytes[3] = (byte) 0x14;
        // getYear counts from 1900, so a value of 124 becomes the two-digit 24.
        sendBytes[4] = (byte) (date.getYear() % 100);
        // getMonth is zero-based, so 1 is added.
        sendBytes[5] = (byte) (date.getMonth() + 1);
        sendBytes[6] = (byte) day;
        sendBytes[7] = (byte) date.getHours();
        sendBytes[8] = (byte) date.getMinutes();
        sendBytes[9] = (byte) date.getSeconds();
        return sendBytes;
    }

    // 读取服务器响应头中的时间，失败时使用本机时间
    private static Date fetchNetworkDate(String url){
        try {
            URL webUrl = new URL(url);
            URLConnection uc = webUrl.openConnection();
            uc.connect();
            long d = uc.getDate();
            if (uc instanceof HttpURLConnection) {
                ((HttpURLConnection) uc).disconnect();
            }
            // getDate returns 0 when the response has no Date header, so the local clock is used
            // instead.
            if (d == 0) {
                return new Date();
            }
            return new Date(d);
        } catch (IOException e) {
            e.printStackTrace();
            return new Date();
        }
    }


    /**
     * Returns null for an empty array, unlike bytesToHex, which returns "" only for null.
     */
    public static String bytesToHexString(byte... bytes) {
        String hexString = null;
        for (byte b : bytes) {
            if (hexString == null) hexString = "";
            hexString += byteToHex(b);
        }
        return hexString;
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String byteToHex(byte b) {
        // The empty string forces String concatenation; without it the two chars would be added as
        // numbers.
        return HEX_DIGITS[(b & 0xf0) >> 4] + "" + HEX_DIGITS[b & 0xf];
    }

}
