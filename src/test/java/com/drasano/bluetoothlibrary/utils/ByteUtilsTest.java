/*
 * Checks ByteUtils' hex conversions, including odd lengths, bad digits, empty input and null
 * input.
 */
package com.drasano.bluetoothlibrary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void hexTextBecomesBytes() {
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x01, (byte) 0xFF}, ByteUtils.hexToBytes("ab01Ff"));
        // A trailing odd digit is dropped: "ABC" gives the single byte 0xAB.
        assertArrayEquals(new byte[]{(byte) 0xAB}, ByteUtils.hexToBytes("ABC"));
        // A non-hex digit, empty text or null give null, not an empty array.
        assertNull(ByteUtils.hexToBytes("AG"));
        assertNull(ByteUtils.hexToBytes(""));
        assertNull(ByteUtils.hexToBytes(null));
    }

    @Test
    public void bytesBecomeUpperCaseHex() {
        byte[] bytes = {(byte) 0xA5, 0x00, 0x7F};
        assertEquals("A5007F", ByteUtils.bytesToHex(bytes));
        assertEquals("", ByteUtils.bytesToHex(null));
        assertEquals("A5007F", ByteUtils.bytesToHexString(bytes));
        // With no arguments the varargs form gives null, while bytesToHex(null) gives an empty
        // string.
        assertNull(ByteUtils.bytesToHexString());
        assertEquals("F0", ByteUtils.byteToHex((byte) 0xF0));
    }
}
