/*
 * Checks PacketUtils frame building and parsing. buildPacket copies a command template and puts
 * the low byte of the sum of bytes 0-18 into byte 19. A punch frame yields a hex card number from
 * bytes 3-5 and a 14-digit time from the seven bytes at offset 6.
 */
package com.drasano.bluetoothlibrary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PacketUtilsTest {

    @Test
    public void buildPacketFillsTheChecksumOfTheFirst19Bytes() {
        byte[] packet = PacketUtils.buildPacket(PacketUtils.BIND_CARD);
        // The result is a different array from the template, whose byte 19 is not relied on.
        assertNotSame(PacketUtils.BIND_CARD, packet);
        assertEquals(20, packet.length);
        // 0xAA + 0x55 + 7 + 1 = 0x107, one byte kept
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 7, 1}, java.util.Arrays.copyOf(packet, 4));
        assertEquals(0x07, packet[19]);
        assertEquals(packet[19], PacketUtils.checksum(packet));
        // Setting byte 10 to 1 raises the sum by one: 0x07 becomes 0x08, so checksum adds up the
        // array again instead of returning byte 19.
        packet[10] = 1;
        assertEquals(0x08, PacketUtils.checksum(packet));
        // Byte 2 holds the command type, and the clear command is type 3.
        assertEquals(3, PacketUtils.buildPacket(PacketUtils.CLEAR_OFFLINE_DATA)[2]);
    }

    @Test
    public void punchRecordsAreParsed() {
        byte[] frame = new byte[20];
        frame[3] = 0x0A;
        frame[4] = (byte) 0xBC;
        frame[5] = 0x01;
        byte[] time = {20, 24, 3, 5, 14, 7, 9};
        System.arraycopy(time, 0, frame, 6, 7);
        assertEquals("0ABC01", PacketUtils.parseCardNo(frame));
        // Each time byte becomes two decimal digits: {20,24,3,5,14,7,9} reads 20240305140709.
        assertEquals("20240305140709", PacketUtils.parseCardTime(frame));

        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2024, Calendar.MARCH, 5, 14, 7, 9);
        // The text is read in the default time zone, the same one as the cleared Calendar.
        assertEquals(expected.getTimeInMillis(), DataParser.parseDateMillis(PacketUtils.parseCardTime(frame)));
    }

    @Test
    public void theAppRunsInTheForeground() {
        // The Robolectric test application counts as being in the foreground.
        assertTrue(PacketUtils.isAppForeground(RuntimeEnvironment.getApplication()));
    }
}
