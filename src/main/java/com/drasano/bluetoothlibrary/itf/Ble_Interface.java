/*
 * Two operations: one starts the offline-record fetch, one reports a boolean.
 */
package com.drasano.bluetoothlibrary.itf;

/**
 * Offline-record operations that BleHelper hands on to the connected service.
 */
public interface Ble_Interface {

    void OnStartOffLineData();

    boolean getOfflineData();
}
