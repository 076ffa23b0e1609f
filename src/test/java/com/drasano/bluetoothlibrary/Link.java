/*
 * Sets up the fixture the tests share: a Robolectric application with Bluetooth switched on, one
 * PunchDevice at the example's MAC, and a BleHelper whose callbacks are recorded as text by the
 * example's PrintingCallBack. Call connect() before any exchange with the device and disconnect()
 * after it, since disconnect() destroys the service that connect() started.
 */
package com.drasano.bluetoothlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.drasano.bluetoothlibrary.example.Example;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import punchdevice.PunchDevice;

/**
 * One app connected to one punch device stand-in, joined as the example joins them.
 */
class Link {
    static final String MAC = Example.MAC;

    final Application app = RuntimeEnvironment.getApplication();
    final BleHelper helper;
    final Example.PrintingCallBack calls = new Example.PrintingCallBack();
    final PunchDevice device;
    /**
     * Null until connect() has run, so disconnect() needs connect() first.
     */
    ServiceController<BluetoothLeService> service;

    Link(BleConfig config, boolean caijika) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = new PunchDevice(MAC, "Patrol-01", caijika);
        helper = BleHelper.initialize(config).addCallBack(calls);
    }

    /** Connects and waits for the command sequence to end with the offline count query. */
    Link connect() throws InterruptedException {
        helper.connect(app, MAC);
        service = Example.startRequestedService(app);
        // advertise() reaches only scans already running, so it has to come after the connect
        // request and the service start.
        device.advertise();
        PunchDevice.runUntil(() -> !device.received(1).isEmpty());
        // With a condition that is always true, runUntil returns as soon as the main looper is
        // idle, so replies still queued behind the count answer are handled first.
        PunchDevice.runUntil(() -> true);
        return this;
    }

    void disconnect() throws InterruptedException {
        helper.disconnect(app);
        service.destroy();
        PunchDevice.runUntil(() -> calls.calls.contains("OnConnected(false)"));
    }
}
