/*
 * Drives the offline-record download and the live punch path against a PunchDevice. readOffline
 * stores cards 0xC0DE01 onward, connects, starts the download and checks the callbacks, the
 * records and the emptied device. It then decodes each type-2 request the phone wrote into a first
 * and last index, and the firmware tests compare those ranges. The punch tests send type-6 frames
 * from the device and check which frames reach the callbacks and what the phone writes back.
 */
package com.drasano.bluetoothlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasano.bluetoothlibrary.bean.BTBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import punchdevice.PunchDevice;

@RunWith(RobolectricTestRunner.class)
public class OfflineAndPunchTest {

    /** Reads all records and returns what the device was asked for, as first-last index pairs. */
    private static List<String> readOffline(Link link, int total) throws Exception {
        for (int card = 1; card <= total; card++) {
            // Cards run 0xC0DE01, 0xC0DE02 and so on; the two-digit hex bound checked below
            // assumes total stays under 0x100, e.g. 12 gives C0DE0C.
            link.device.addRecord(0xC0DE00 + card);
        }
        link.connect();
        // The connect sequence ends with the count query, so the count is reported before the
        // download starts.
        assertTrue(link.calls.calls.contains("OnOffData(" + total + ")"));
        link.helper.startOffLineData();
        assertTrue(PunchDevice.runUntil(() -> link.calls.got("OnOffComplete")));

        List<String> progress = new ArrayList<>();
        for (int cur = 1; cur <= total; cur++) {
            progress.add("OnOffProgress(" + total + ", " + cur + ")");
        }
        assertTrue(link.calls.calls.containsAll(progress));
        TreeSet<String> cards = new TreeSet<>();
        for (BTBean record : link.calls.offlineRecords) {
            cards.add(record.getCardNo());
            assertEquals(Link.MAC, record.getMac());
            // The key is the 14-digit time followed by the card number, e.g. 20240305140709
            // followed by C0DE01.
            assertEquals(record.getCardTime() + record.getCardNo(), record.getKey());
            assertEquals(14, record.getCardTime().length());
        }
        assertEquals(total, link.calls.offlineRecords.size());
        assertEquals("C0DE01", cards.first());
        assertEquals(String.format("C0DE%02X", total), cards.last());
        // No records left means the phone sent the type-3 clear command after reading, which
        // empties the device's list.
        assertEquals(0, link.device.recordCount());
        assertFalse(link.helper.isOffUpdata());

        List<String> requests = new ArrayList<>();
        for (byte[] request : link.device.received(2)) {
            // Bytes 3-4 and 5-6 of a type-2 request are the big-endian first and last index, so
            // bytes {0,6,0,10} read as "6-10".
            requests.add(((request[3] & 0xFF) << 8 | (request[4] & 0xFF)) + "-" + ((request[5] & 0xFF) << 8 | (request[6] & 0xFF)));
        }
        link.disconnect();
        return requests;
    }

    @Test
    public void oldFirmwareIsAskedOneRecordAtATime() throws Exception {
        Link link = new Link(new BleConfig(), true);
        // Firmware one lower in its last digit than the device default {0,1,20,17,8,24}; the
        // device treats a last index of 0 as the first, so each "n-0" request returns one record.
        link.device.setFirmware(0, 1, 20, 17, 8, 23);
        assertEquals(List.of("1-0", "2-0", "3-0"), readOffline(link, 3));
    }

    @Test
    public void newFirmwareIsAskedInGroupsOfFive() throws Exception {
        Link link = new Link(new BleConfig(), true);
        // Twelve records in groups of five: 1-5 and 6-10, then the remainder 11-12.
        assertEquals(List.of("1-5", "6-10", "11-12"), readOffline(link, 12));
    }

    @Test
    public void aRecordLostFromTheLastFullGroupIsAskedForWithItsGroup() throws Exception {
        Link link = new Link(new BleConfig(), true);
        // Record 7 is left out of the first answer that covers it, so 6-10 arrives with four
        // records; that range is asked for again before 11-13.
        link.device.loseOnce(7);
        assertEquals(List.of("1-5", "6-10", "6-10", "11-13"), readOffline(link, 13));
    }

    @Test
    public void newFirmwareWithFewerThanFiveRecords() throws Exception {
        Link link = new Link(new BleConfig(), true);
        assertEquals(List.of("1-3"), readOffline(link, 3));
    }

    @Test
    public void anOnlinePunchSentTwiceIsReportedOnceAndAcknowledged() throws Exception {
        Link link = new Link(new BleConfig(), true).connect();
        byte[] punch = link.device.punch(0x12AB34);
        link.device.sendFrame(punch);
        PunchDevice.runUntil(() -> link.device.received(6).size() == 1);
        // The second send repeats the same frame, card and time included, so only one OnPunch may
        // result.
        Thread.sleep(100);
        link.device.sendFrame(punch);
        // received(6) counts the type-6 frames the phone wrote, so two entries mean both copies
        // were acknowledged although only one was reported.
        PunchDevice.runUntil(() -> link.device.received(6).size() == 2);

        List<String> punches = new ArrayList<>();
        for (String call : link.calls.calls) {
            if (call.startsWith("OnPunch(")) {
                punches.add(call);
            }
        }
        assertEquals(1, punches.size());
        assertTrue(punches.get(0).contains("cardNo=12AB34"));
        byte[] ack = punch.clone();
        // The acknowledgement is the punch with byte 1 set to 0x55, as in frames the phone writes;
        // byte 19 is copied because the acknowledgement carries its own checksum.
        ack[1] = 0x55;
        ack[19] = link.device.received(6).get(0)[19];
        assertArrayEquals(ack, link.device.received(6).get(0));
        link.disconnect();
    }

    @Test
    public void framesWithABadChecksumAreIgnored() throws Exception {
        Link link = new Link(new BleConfig(), true).connect();
        byte[] corrupt = link.device.punch(0x12AB34);
        // Byte 3 changes after the checksum was filled, so the frame no longer adds up; its card
        // would read 7FAB34.
        corrupt[3] = 0x7F;
        link.device.sendFrame(corrupt);
        link.device.punch(0x12AB35);
        PunchDevice.runUntil(() -> link.device.received(6).size() == 2);
        PunchDevice.runUntil(() -> true);

        // Still two after the looper has drained, so the corrupt frame was never acknowledged.
        assertEquals(2, link.device.received(6).size());
        assertTrue(link.calls.calls.stream().noneMatch(call -> call.contains("7FAB34")));
        assertTrue(link.calls.calls.stream().anyMatch(call -> call.contains("12AB35")));
        link.disconnect();
    }
}
