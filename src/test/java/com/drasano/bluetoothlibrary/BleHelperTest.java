/*
 * Checks BleHelper through Link, which pairs a helper and a PrintingCallBack with a PunchDevice on
 * one MAC. The tests cover connect and disconnect reports, the two device types' battery and
 * version rules, an empty MAC, reconnecting after a dropped link, scanning across adapter off and
 * on, skipping and pruning of callbacks, and battery polling. Assertions read the callback log in
 * arrival order and the frames the device received, by type.
 */
package com.drasano.bluetoothlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.drasano.bluetoothlibrary.example.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import punchdevice.PunchDevice;

@RunWith(RobolectricTestRunner.class)
public class BleHelperTest {

    @Test
    public void connectReportsConnectionVersionAndBattery() throws Exception {
        Link link = new Link(new BleConfig(), true);
        // With this firmware the expected version is V0001-20170101, and a battery of 720 while
        // charging is reported as 76.
        link.device.setFirmware(0, 1, 20, 17, 1, 1);
        link.device.setBattery(720, true, 0);
        link.connect();

        assertTrue(link.helper.isConnect());
        assertSame(link.helper, BleHelper.getInstance());
        // At index 0: the connection is reported before the version and battery.
        assertEquals("OnConnected(true)", link.calls.calls.get(0));
        assertTrue(link.calls.calls.contains("OnVersion(V0001-20170101)"));
        assertTrue(link.calls.calls.contains("OnElectric(76, 0, true)"));
        assertEquals(76, link.helper.getDevice().getElectric());
        assertFalse(link.helper.isNewVersion());
        // Only a date string later than the firmware's 20170101 counts as an update; the same one
        // does not.
        assertTrue(link.helper.isUpdateVersion("20170102"));
        assertFalse(link.helper.isUpdateVersion("20170101"));
        assertTrue(link.device.isBound());
        // The device clock must end up within 5 seconds of the phone's.
        assertTrue(Math.abs(link.device.clock() - System.currentTimeMillis()) < 5000);
        link.disconnect();
    }

    @Test
    public void otherDeviceTypesUseTheHexBatteryFormulaAndNeverUpdate() throws Exception {
        Link link = new Link(new BleConfig(), false);
        // 0x02A0 is 672, which this device type reports as 43, against 76 for 720 on the other
        // type.
        link.device.setBattery(0x02A0, false, 0);
        link.connect();

        assertTrue(link.calls.calls.contains("OnElectric(43, 0, false)"));
        // This type counts as new and never needs an update, even for a far later date.
        assertTrue(link.helper.isNewVersion());
        assertFalse(link.helper.isUpdateVersion("20991231"));
        link.disconnect();
    }

    @Test
    public void emptyMacStartsNothing() {
        Link link = new Link(new BleConfig(), true);
        link.helper.connect(link.app, "");

        assertNull(shadowOf(link.app).getNextStartedService());
        // An empty MAC requests no service and is reported by isEmptyAddress.
        assertTrue(link.helper.isEmptyAddress());
    }

    @Test
    public void disconnectReportsDisconnected() throws Exception {
        Link link = new Link(new BleConfig(), true).connect();
        link.disconnect();

        assertFalse(link.helper.isConnect());
        assertTrue(link.calls.calls.contains("OnConnected(false)"));
        Intent stopped = shadowOf(link.app).getNextStoppedService();
        // Disconnect also stops the service, so the next stopped-service Intent must name
        // BluetoothLeService.
        assertEquals(BluetoothLeService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void droppedLinkConnectsAgain() throws Exception {
        Link link = new Link(new BleConfig(), true).connect();
        link.device.dropLink();
        PunchDevice.runUntil(() -> link.calls.calls.contains("OnConnected(false)"));
        assertFalse(link.helper.isConnect());
        // The MAC survives the drop, so advertising again is enough to reconnect.
        assertEquals(Link.MAC, link.helper.getDevice().getMac());

        link.device.advertise();
        // A second type-1 frame shows the connect sequence ran again, and OnConnected(true) must
        // appear exactly twice.
        PunchDevice.runUntil(() -> link.helper.isConnect() && link.device.received(1).size() == 2);
        assertEquals(2, link.calls.calls.stream().filter("OnConnected(true)"::equals).count());
        link.disconnect();
    }

    @Test
    public void adapterOffStopsAndOnStartsTheScan() throws Exception {
        Link link = new Link(new BleConfig(), true);
        link.helper.connect(link.app, Link.MAC);
        link.service = Example.startRequestedService(link.app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting the service registers exactly one LE scan callback.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        link.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        PunchDevice.runUntil(() -> true);
        // STATE_OFF removes the scan callback, so the advertisement below cannot connect; STATE_ON
        // adds exactly one back.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        link.device.advertise();
        assertFalse(link.helper.isConnect());

        link.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        PunchDevice.runUntil(() -> true);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        link.device.advertise();
        PunchDevice.runUntil(() -> link.helper.isConnect());
        assertTrue(link.helper.isConnect());
        link.disconnect();
    }

    @Test
    public void disabledCallBacksAreSkippedAndPruned() throws Exception {
        Link link = new Link(new BleConfig(), true);
        Example.PrintingCallBack disabled = new Example.PrintingCallBack();
        link.helper.addCallBack(disabled);
        // Disabled after being added, so notifying skips it while it stays in the list.
        disabled.disabled = true;

        link.helper.OnSuccessfulUpload();
        link.helper.OnCacheMatchSuccess();
        link.helper.OnCachingTaskUpdate();
        link.helper.OnOffDataSuccessfulUpload();
        PunchDevice.runUntil(() -> true);
        assertEquals(List.of("OnSuccessfulUpload()", "OnCacheMatchSuccess()", "OnCachingTaskUpdate()",
                "OnOffDataSuccessfulUpload()"), link.calls.calls);
        assertTrue(disabled.calls.isEmpty());

        // Adding another callback prunes the disabled one, so enabling it again brings it no
        // calls.
        link.helper.addCallBack(new Example.PrintingCallBack());
        disabled.disabled = false;
        link.helper.OnSuccessfulUpload();
        PunchDevice.runUntil(() -> true);
        assertTrue(disabled.calls.isEmpty());

        link.helper.remoCallBack(link.calls);
        link.helper.OnSuccessfulUpload();
        PunchDevice.runUntil(() -> true);
        // Four calls before the prune and one after it make 5; the call after remoCallBack adds
        // none.
        assertEquals(5, link.calls.calls.size());
    }

    @Test
    public void batteryPollingFollowsTheConfiguredInterval() throws Exception {
        BleConfig config = new BleConfig();
        config.setGetCycleElectricity(true);
        // With cyclic battery reads every 100, the test waits for five or more type-4 frames, the
        // type of the ELECTRICITY command.
        config.setIntervals(100);
        Link link = new Link(config, true).connect();

        assertTrue(PunchDevice.runUntil(() -> link.device.received(4).size() >= 5));
        link.disconnect();
    }
}
