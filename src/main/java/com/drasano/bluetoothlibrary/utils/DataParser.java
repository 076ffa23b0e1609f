/*
 * Turns raw device fields into display values: a battery percentage from two bytes, and card-frame
 * time codes into epoch milliseconds or a Chinese "time ago" text. getElectricLevel picks the
 * voltage formula from the device type of BleHelper's current device. The time methods get a
 * yyyyMMddHHmmss string from PacketUtils.parseCardTime and parse it in the default time zone.
 * readTimestampMillis and formatTimeAgo both use 0 to mean no time.
 */
package com.drasano.bluetoothlibrary.utils;

import android.annotation.SuppressLint;

import com.drasano.bluetoothlibrary.BleHelper;
import com.drasano.bluetoothlibrary.bean.BLEDevice;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataParser {

    /**
     * CAIJIKA devices read the bytes as two decimal parts; every other type reads them as one
     * hexadecimal number.
     */
    public static int getElectricLevel(byte b1, byte b2){
        if(BleHelper.getInstance().getDevice().getDevType() == BLEDevice.DeviceType.CAIJIKA){
            return getElectricLevelCaijika(b1, b2);
        }
        return getElectricLevelHex(b1, b2);
    }

    /**
     * 两个字节按十六进制解析为电压值，再换算电量
     * @return 电量
     */
    public static int getElectricLevelHex(byte b1, byte b2){
        // The two bytes are read as one 16-bit hex value: 0x02, 0xD9 gives "02D9", which is 729,
        // so the level is 100.
        int voltage = Integer.parseInt(ByteUtils.bytesToHexString(b1, b2), 16);
        if(voltage >= 729){
            return 100;
        }
        if(voltage >= 637){
            // From 637 to 728 the level rises one per unit, so 700 gives 71; 637 gives 8, just
            // above the stepped levels below.
            return voltage-629;
        }
        if(voltage >= 634){
            return 7;
        }
        if(voltage >= 629){
            return 6;
        }
        if(voltage >= 621){
            return 5;
        }
        if(voltage >= 612){
            return 4;
        }
        if(voltage >= 598){
            return 3;
        }
        if(voltage >= 579){
            return 2;
        }
        return 1;
    }

    /**
     * 按线性公式转换电量
     * @return 电量
     */
    public static int getElectricLevelLinear(byte b1, byte b2){
        // Bytes are signed, so values from 0x80 up count as negative. For b1=25 and b2=0 the
        // voltage is 2500, giving (2500-2220)/8 = 35.
        int voltage = 100*b1+b2;
        // At the 2228 boundary the formula would also give (2228-2220)/8 = 1, so the two branches
        // meet.
        if(voltage <= 2228){
            return 1;
        }else if(voltage >= 2220+80*10){
            return 100;
        }else{
            return (voltage-2220)/8;
        }
    }

    /**
     * 采集卡机器，转换电量
     * @return 电量
     */
    public static int getElectricLevelCaijika(byte b1, byte b2){
        // For b1=7 and b2=0 the voltage is 700, giving 700-644 = 56; 652 gives 8, matching the
        // step table below.
        int voltage = 100*b1+b2;
        if(voltage >= 744){
            return 100;
        }
        if(voltage >= 652){
            return voltage-644;
        }
        if(voltage >= 641){
            return 7;
        }
        if(voltage >= 630){
            return 6;
        }
        if(voltage >= 619){
            return 5;
        }
        if(voltage >= 608){
            return 4;
        }
        if(voltage >= 597){
            return 3;
        }
        if(voltage >= 584){
            return 2;
        }
        return 1;
    }


    /**
     * 当前时间与下位机的时间码比较
     * @param buff 数据帧，buff[6] 到 buff[12] 为时间码
     * @return 时间差描述，无效时为空字符串
     */
    @SuppressLint("DefaultLocale")
    public static String describeTimeAgo(byte[] buff) {
        String timeAgo = "";
        // 判断接收到的数据是否有效
        if(buff.length < 13){
            return timeAgo;
        }
        Date curDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());//时间格式
        // buff[6] 到 buff[12]
        String time = PacketUtils.parseCardTime(buff);
        // An all-zero time string means the card has no recorded time.
        if(time.equals("00000000000000")){
            return timeAgo;
        }

        Date givenDate=formatter.parse(time,new ParsePosition(0));//将给定时间数据改为标准时间

        // The difference is in whole seconds; a time in the future gives a negative value, which
        // falls into the seconds branch.
        long differ = (curDate.getTime() - givenDate.getTime())/1000;

        // Integer division truncates: 200 seconds becomes "3分钟前", and 5000 seconds becomes "1小时前".
        if(differ < 60){  //小于1分钟显示秒
            timeAgo = differ + "秒前";
        }else if(differ < 60*60){ //小于1小时显示分钟
            timeAgo = differ/60 + "分钟前";
        }else if(differ < 60*60*24){ //小于1天显示小时
            timeAgo = differ/3600 + "小时前";
        } else{
            timeAgo = differ/(60*60*24) + "天前";
        }

        return timeAgo;
    }

    /**
     * 读取时间帧（返回时间）
     * @param buff 数据帧，buff[6] 到 buff[12] 为时间码
     * @return 毫秒值，无效时为0
     */
    @SuppressLint("DefaultLocale")
    public static long readTimestampMillis(byte[] buff){
        if(buff.length < 13){
            return 0;
        }
        // buff[6] 到 buff[12]
        String time = PacketUtils.parseCardTime(buff);
        // Returns 0 for an unset time, the value formatTimeAgo turns into an empty string.
        if(time.equals("00000000000000")){
            return 0;
        }
        return parseDateMillis(time);
    }

    public static long parseDateMillis(String time){
        // The time is parsed in the default time zone, so the result depends on the device
        // setting.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());//时间格式
        Date givenDate=formatter.parse(time,new ParsePosition(0));//将给定时间数据改为标准时间
        return givenDate.getTime();
    }

    /**
     * 格式化毫秒值为时间差
     * @param timeMillis 毫秒值
     * @return 时间差
     */
    public static String formatTimeAgo(long timeMillis){
        // 0 is the "no time" marker from readTimestampMillis.
        if(timeMillis == 0){
            return "";
        }
        long now = System.currentTimeMillis();
        // Uses the same second, minute, hour and day thresholds as describeTimeAgo.
        long differ = (now - timeMillis)/1000;
        String timeAgo;
        if(differ < 60){  //小于1分钟显示秒
            timeAgo = differ + "秒前";
        }else if(differ < 60*60){ //小于1小时显示分钟
            timeAgo = differ/60 + "分钟前";
        }else if(differ < 60*60*24){ //小于1天显示小时
            timeAgo = differ/3600 + "小时前";
        } else{
            timeAgo = differ/(60*60*24) + "天前";
        }
        return timeAgo;
    }

}
