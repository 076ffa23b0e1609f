/*
 * Tests the firmware update path. A temporary file of patterned bytes is passed to startOtaUpdate,
 * the PunchDevice collects the OTA writes, compares their size and byte sum with the header it
 * received, and answers with a result frame that should end in OnOTAComplete or OnOTAFail. The
 * tests also check the isOtaUpdata flag, and that nothing starts without a file or without a
 * connection.
 */
package com.drasano.bluetoothlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ota.library.GattUtil;
import com.ota.library.OtaTransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import punchdevice.PunchDevice;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    private static String firmware(int size) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i*7 cut to 8 bits, so the contents vary and one garbled byte changes the
            // sum.
            bytes[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    @Test
    public void aFileSentReportsProgressThenComplete() throws Exception {
        Link link = new Link(new BleConfig(), true).connect();
        AtomicInteger polls = new AtomicInteger();
        // Counts every next() call on the transfer; it must be assigned before startOtaUpdate so
        // the update uses it.
        link.helper.updater = new OtaTransfer() {
            @Override
            public synchronized GattUtil.OtaResult next(int[] data) {
                polls.incrementAndGet();
                return super.next(data);
            }
        };
        link.helper.startOtaUpdate(firmware(120));
        // The flag is already set when startOtaUpdate returns, before any answer from the device.
        assertTrue(link.helper.isOtaUpdata());
        assertTrue(PunchDevice.runUntil(() -> link.calls.got("OnOTAComplete")));

        List<Integer> progress = new ArrayList<>();
        for (String call : link.calls.calls) {
            if (call.startsWith("OnOTAProgress(")) {
                // Index 14 is just past "OnOTAProgress(", so the first argument up to the comma is
                // read, e.g. 42 from "OnOTAProgress(42, ...".
                progress.add(Integer.parseInt(call.substring(14, call.indexOf(','))));
            }
        }
        // At least six reports for 120 bytes, and the loop checks they never go down.
        assertTrue(progress.size() >= 6);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals("OnOTAComplete()", link.calls.calls.get(link.calls.calls.size() - 1));
        assertFalse(link.helper.isOtaUpdata());
        assertFalse(link.calls.got("OnOTAFail"));
        // Once complete, the worker stops polling the transfer.
        Thread.sleep(300);
        int settled = polls.get();
        Thread.sleep(300);
        assertEquals(settled, polls.get());
        link.disconnect();
    }

    @Test
    public void aMissingOrEmptyFileStartsNothing() throws Exception {
        Link link = new Link(new BleConfig(), true).connect();
        // Neither a path that does not exist nor an empty file sets the flag.
        link.helper.startOtaUpdate("/no/such/firmware.bin");
        assertFalse(link.helper.isOtaUpdata());
        link.helper.startOtaUpdate(firmware(0));
        assertFalse(link.helper.isOtaUpdata());
        link.disconnect();
    }

    @Test
    public void withoutAConnectionNothingStarts() throws Exception {
        Link link = new Link(new BleConfig(), true);
        link.helper.startOtaUpdate(firmware(40));
        // Drains the looper so any callback posted by the call has run before the empty check.
        PunchDevice.runUntil(() -> true);
        assertFalse(link.helper.isOtaUpdata());
        // Not even a failure callback is recorded when no device is connected.
        assertTrue(link.calls.calls.isEmpty());
    }

    @Test
    public void aTransferTheDeviceRejectsFails() throws Exception {
        Link link = new Link(new BleConfig(), true).connect();
        // The device garbles the first data byte it gets, so its byte sum no longer matches the
        // header and it answers with failure code 1.
        link.device.setOtaCorrupt(true);
        link.helper.startOtaUpdate(firmware(60));
        assertTrue(PunchDevice.runUntil(() -> link.calls.got("OnOTAFail")));

        assertTrue(link.calls.calls.contains("OnOTAFail(传输失败，验证失败)"));
        assertFalse(link.calls.got("OnOTAComplete"));
        assertFalse(link.helper.isOtaUpdata());
        link.disconnect();
    }
}
