/*
 * Drives the library end to end under Robolectric against a PunchDevice, with a PrintingCallBack
 * registered on BleHelper. connect asks Android for BluetoothLeService, startRequestedService runs
 * it, and each later step waits in PunchDevice.runUntil for a callback or for frames the device
 * has received. The order matters: offline records are fetched only after OnOffData, and the list
 * that OnOffComplete keeps is what is written to the database before the link is closed.
 */
package com.drasano.bluetoothlibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.drasano.bluetoothlibrary.BleConfig;
import com.drasano.bluetoothlibrary.BleHelper;
import com.drasano.bluetoothlibrary.BluetoothLeService;
import com.drasano.bluetoothlibrary.bean.BTBean;
import com.drasano.bluetoothlibrary.db.DaoDataStore;
import com.drasano.bluetoothlibrary.itf.BleCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import punchdevice.PunchDevice;

/**
 * The example: an app connects to the punch device stand-in, reads its records, takes a punch, runs
 * an OTA, stores the records and disconnects. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The same MAC goes to the device and to connect, so the scan can match it.
     */
    public static final String MAC = "C4:BE:84:00:00:01";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadowed adapter is switched on before connect so the library finds Bluetooth
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PunchDevice device = new PunchDevice(MAC, "Patrol-01", true);
        // Battery reading 720, not charging, last time three hours back: 3 * 3600 * 1000 =
        // 10,800,000 ms before now.
        device.setBattery(720, false, System.currentTimeMillis() - 3 * 3600 * 1000);
        // Inclusive bounds give seven records, cards 0x1A2B01 through 0x1A2B07.
        for (int card = 0x1A2B01; card <= 0x1A2B07; card++) {
            device.addRecord(card);
        }

        BleHelper helper = BleHelper.initialize(new BleConfig().setDebug(false));
        PrintingCallBack callBack = new PrintingCallBack();
        // Registered before connect so OnConnected(true) and the first reports are not missed.
        helper.addCallBack(callBack);
        helper.connect(app, MAC);
        // Under Robolectric a start request is only recorded, so the service is created here,
        // after connect has made the request.
        ServiceController<BluetoothLeService> service = startRequestedService(app);
        // Advertises only once the service is running, because the running service is what
        // registers the scan.
        device.advertise();
        // Waits until the connect sequence has reported the record count through OnOffData.
        PunchDevice.runUntil(() -> callBack.got("OnOffData"));
        System.out.println("isNewVersion " + helper.isNewVersion() + ", isUpdateVersion(20180101) "
                + helper.isUpdateVersion("20180101"));

        helper.startOffLineData();
        PunchDevice.runUntil(() -> callBack.got("OnOffComplete"));

        byte[] punch = device.punch(0x00BEEF);
        // punch returns the frame it sent; the wait is for the first type-6 frame the device gets
        // from the phone.
        PunchDevice.runUntil(() -> device.received(6).size() == 1);
        Thread.sleep(100);
        // The same punch frame is sent again, and the wait is for a second type-6 frame, one per
        // copy.
        device.sendFrame(punch);
        PunchDevice.runUntil(() -> device.received(6).size() == 2);

        File firmware = File.createTempFile("firmware", ".bin");
        // A 100-byte file of zeros is enough to drive the OTA path.
        Files.write(firmware.toPath(), new byte[100]);
        helper.startOtaUpdate(firmware.getPath());
        // Either ending counts, so the run goes on whether the OTA completes or fails.
        PunchDevice.runUntil(() -> callBack.got("OnOTAComplete") || callBack.got("OnOTAFail"));

        DaoDataStore store = new DaoDataStore(app);
        // Writes the list kept by OnOffComplete; runUntil's result is ignored above, so if
        // OnOffComplete never came this list is still null.
        store.insertOrReplace2(callBack.offlineRecords);
        System.out.println("epatrol.db: " + store.loadAll2(BTBean.class));

        helper.disconnect(app);
        service.destroy();
        // The run ends only once OnConnected(false) has been seen, after disconnect and the
        // service's destruction.
        PunchDevice.runUntil(() -> callBack.calls.contains("OnConnected(false)"));
    }

    /**
     * Android's part: runs the service that the library asked Android to start.
     */
    public static ServiceController<BluetoothLeService> startRequestedService(Application app) {
        // Takes the Intent the library passed to startService; it is null when nothing was
        // requested, as with an empty MAC.
        Intent intent = shadowOf(app).getNextStartedService();
        // create and then startCommand with flags 0 and start id 1 run onCreate and onStartCommand
        // in the order Android uses.
        return Robolectric.buildService(BluetoothLeService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The app's part: prints and keeps every callback.
     */
    public static class PrintingCallBack implements BleCallBack {
        /**
         * CopyOnWriteArrayList lets got iterate while callbacks append, without a
         * ConcurrentModificationException.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Set by OnOffComplete and read by the test; volatile so that read sees the latest list.
         */
        public volatile List<BTBean> offlineRecords;
        /**
         * Flipped by tests to make the helper skip this callback.
         */
        public volatile boolean disabled;

        private void print(String call) {
            System.out.println(call);
            calls.add(call);
        }

        public boolean got(String name) {
            for (String call : calls) {
                // Matching the name plus the opening parenthesis keeps OnOffData from matching
                // OnOffDataSuccessfulUpload().
                if (call.startsWith(name + "(")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isDisabled() {
            return disabled;
        }

        @Override
        public void OnConnected(boolean connected) {
            print("OnConnected(" + connected + ")");
        }

        @Override
        public void OnVersion(String version) {
            print("OnVersion(" + version + ")");
        }

        @Override
        public void OnElectric(int electric, long lastTime, boolean isCharge) {
            print("OnElectric(" + electric + ", " + lastTime + ", " + isCharge + ")");
        }

        @Override
        public void OnPunch(BTBean btBean) {
            print("OnPunch(" + btBean + ")");
        }

        @Override
        public void OnOffData(int total) {
            print("OnOffData(" + total + ")");
        }

        @Override
        public void OnOffProgress(int sum, int cur) {
            print("OnOffProgress(" + sum + ", " + cur + ")");
        }

        @Override
        public void OnOffComplete(List<BTBean> list) {
            // Stored before print adds the call, so the list is in place by the time
            // got("OnOffComplete") sees the call.
            offlineRecords = list;
            print("OnOffComplete(" + list + ")");
        }

        @Override
        public void OnOTAProgress(int progress, int speed, int elapsed) {
            print("OnOTAProgress(" + progress + ", " + speed + ", " + elapsed + ")");
        }

        @Override
        public void OnOTAComplete() {
            print("OnOTAComplete()");
        }

        @Override
        public void OnOTAFail(String errMsg) {
            print("OnOTAFail(" + errMsg + ")");
        }

        @Override
        public void OnSuccessfulUpload() {
            print("OnSuccessfulUpload()");
        }

        @Override
        public void OnCacheMatchSuccess() {
            print("OnCacheMatchSuccess()");
        }

        @Override
        public void OnCachingTaskUpdate() {
            print("OnCachingTaskUpdate()");
        }

        @Override
        public void OnOffDataSuccessfulUpload() {
            print("OnOffDataSuccessfulUpload()");
        }
    }
}
