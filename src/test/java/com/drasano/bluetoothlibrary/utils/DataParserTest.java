/*
 * Covers DataParser's battery percentage, worked out by one of three formulas, and its reading of
 * the seven time bytes at offset 6 of a frame into milliseconds and relative-time text. The
 * battery cases pin values at and near the ends of each formula's range. The time cases build a
 * frame from a clock two minutes back, then check all-zero and short frames.
 */
package com.drasano.bluetoothlibrary.utils;

import static org.junit.Assert.assertEquals;

import com.drasano.bluetoothlibrary.BleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

    @Test
    public void batteryFormulas() {
        // Each pair is the high and low byte of one raw reading, as the PunchDevice sends it:
        // 0x02A0 = 672 gives 43, 0x02D9 = 729 already gives 100.
        assertEquals(43, DataParser.getElectricLevelHex((byte) 0x02, (byte) 0xA0));
        assertEquals(100, DataParser.getElectricLevelHex((byte) 0x02, (byte) 0xD9));
        assertEquals(7, DataParser.getElectricLevelHex((byte) 0x02, (byte) 0x7A));
        assertEquals(1, DataParser.getElectricLevelHex((byte) 0x02, (byte) 0x42));

        // CAIJIKA pairs are volts and hundredths, as the PunchDevice encodes them: 7 and 20 is
        // 7.20 V, giving 76, while 6.52 V gives 8 and 7.44 V gives 100.
        assertEquals(76, DataParser.getElectricLevelCaijika((byte) 7, (byte) 20));
        assertEquals(8, DataParser.getElectricLevelCaijika((byte) 6, (byte) 52));
        assertEquals(100, DataParser.getElectricLevelCaijika((byte) 7, (byte) 44));
        assertEquals(2, DataParser.getElectricLevelCaijika((byte) 5, (byte) 84));

        assertEquals(10, DataParser.getElectricLevelLinear((byte) 23, (byte) 0));
        assertEquals(1, DataParser.getElectricLevelLinear((byte) 22, (byte) 28));
        assertEquals(100, DataParser.getElectricLevelLinear((byte) 30, (byte) 20));
    }

    @Test
    public void theFormulaFollowsTheDeviceType() {
        // Before any scan record is set, the helper's device is NORMAL, so getElectricLevel uses
        // the same formula as getElectricLevelHex.
        BleHelper helper = BleHelper.initialize();
        assertEquals(43, DataParser.getElectricLevel((byte) 0x02, (byte) 0xA0));
        // Manufacturer byte 0x01 makes the device CAIJIKA, so the same call now reads volts and
        // hundredths.
        helper.getDevice().setScanRecord(new byte[]{2, 0x01, 0x06, 2, (byte) 0xFF, 0x01});
        assertEquals(76, DataParser.getElectricLevel((byte) 7, (byte) 20));
    }

    @Test
    public void timeFramesAreReadAndDescribed() {
        Calendar ago = Calendar.getInstance();
        ago.add(Calendar.MINUTE, -2);
        byte[] frame = new byte[20];
        // Century, year within the century, month from 1, day, hour, minute and second, one byte
        // each, copied to offset 6.
        byte[] time = {(byte) (ago.get(Calendar.YEAR) / 100), (byte) (ago.get(Calendar.YEAR) % 100),
                (byte) (ago.get(Calendar.MONTH) + 1), (byte) ago.get(Calendar.DAY_OF_MONTH),
                (byte) ago.get(Calendar.HOUR_OF_DAY), (byte) ago.get(Calendar.MINUTE), (byte) ago.get(Calendar.SECOND)};
        System.arraycopy(time, 0, frame, 6, 7);
        // Compared in whole seconds, since the frame carries no milliseconds.
        assertEquals(ago.getTimeInMillis() / 1000, DataParser.readTimestampMillis(frame) / 1000);
        assertEquals("2分钟前", DataParser.describeTimeAgo(frame));

        // An all-zero frame reads as 0 ms and describes as empty text, as does a 12-byte frame too
        // short to hold the seven bytes at offset 6.
        assertEquals(0, DataParser.readTimestampMillis(new byte[20]));
        assertEquals("", DataParser.describeTimeAgo(new byte[20]));
        assertEquals("", DataParser.describeTimeAgo(new byte[12]));

        long now = System.currentTimeMillis();
        // Zero means no time and gives empty text; the hour and day cases go one second past the
        // boundary so the larger unit is chosen, e.g. 3 h plus 1 s gives 3小时前.
        assertEquals("", DataParser.formatTimeAgo(0));
        assertEquals("30秒前", DataParser.formatTimeAgo(now - 30_000));
        assertEquals("3小时前", DataParser.formatTimeAgo(now - 3 * 3600_000 - 1000));
        assertEquals("2天前", DataParser.formatTimeAgo(now - 2 * 86400_000L - 1000));
    }
}
