/*
 * Holds the connection options that BleHelper reads. A new instance starts with reconnection on,
 * debug logging off, periodic battery reading off and an interval of 5000. setDebug and
 * setRepeatConnect return the same object so they can be chained. The other setters return
 * nothing.
 */
package com.drasano.bluetoothlibrary;

public class BleConfig {
    private boolean cycleElectricity;//是否执行循环获取电量
    private boolean repeatConnect;//是否执行重连
    private int intervals = 5000;//循环获取电量的时间间隔
    private boolean debug;

    public BleConfig() {
        repeatConnect=true;
        debug=false;
    }
    /**
     * Package-private, so only library code reads it. BleHelper uses it to decide whether to write
     * OTA log lines.
     */
    boolean isDebug() {
        return debug;
    }

    public BleConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isGetCycleElectricity() {
        return cycleElectricity;
    }

    public void setGetCycleElectricity(boolean getCycleElectricity) {
        cycleElectricity = getCycleElectricity;
    }

    public boolean isRepeatConnect() {
        return repeatConnect;
    }

    public BleConfig setRepeatConnect(boolean repeatConnect) {
        this.repeatConnect = repeatConnect;
        return this;
    }

    public int getIntervals() {
        return intervals;
    }

    public void setIntervals(int intervals) {
        this.intervals = intervals;
    }
}
