/*
 * Checks the encoding rules of IcsData without a screen or a link. A shared helper walks each
 * index table through every 1-based index and one past the end. The reverse-timer test sweeps five
 * kinds by ten indexes to show how the RF mode follows. The block tests rebuild the ST and TH byte
 * blocks, recompute their checksums and decode them into a fresh IcsData through setIcsData.
 */
package jp.elverix.evo2.ics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screen and the links rest on: index tables, reverse timers, the byte blocks. */
@RunWith(RobolectricTestRunner.class)
public class IcsDataTest {

    /** Index i sets table[i - 1] and reads back as i; other indexes set the fallback. */
    private static void table(IntConsumer setIndex, IntSupplier getIndex, IntSupplier value, int fallback, int... table) {
        // Indexes are 1-based, so index i reads table[i - 1]; with the five-entry power-L table,
        // index 3 gives 30.
        for (int i = 1; i <= table.length; i++) {
            setIndex.accept(i);
            assertEquals(table[i - 1], value.getAsInt());
            assertEquals(i, getIndex.getAsInt());
        }
        // One past the end is out of range. In most calls below the fallback differs from the last
        // entry, so the check shows that the setter writes the fallback rather than keeping the
        // previous value.
        setIndex.accept(table.length + 1);
        assertEquals(fallback, value.getAsInt());
    }

    @Test
    public void indexTablesMapBothWaysAndMissesReadAsMinusOne() {
        IcsData d = new IcsData();
        // The values after the fallback form the table in index order.
        table(d::setStPowerLIndex, d::getStPowerLIndex, d::getStPowerL, 30, 10, 20, 30, 40, 50);
        table(d::setStPowerHIndex, d::getStPowerHIndex, d::getStPowerH, 200, 10, 50, 100, 200, 255);
        table(d::setStSpeedIndex, d::getStSpeedIndex, d::getStSpeed, 255, 10, 20, 30, 40, 255);
        table(d::setDumpIndex, d::getDumpIndex, d::getDump, 50, 255, 50, 40);
        table(d::setNeutralBrakeIndex, d::getNeutralBrakeIndex, d::getNeutralBrake, 20, 0, 10, 20, 40, 60);
        table(d::setMotorConstIndex, d::getMotorConstIndex, d::getMotorConst, 20, 10, 15, 20, 25, 30);
        table(d::setThPunchIndex, d::getThPunchIndex, d::getThPunch, 4, 0, 2, 4, 6, 8, 10);
        table(d::setThMaxRevolutionIndex, d::getThMaxRevolutionIndex, d::getThMaxRevolution, 14, 19, 14, 11, 34, 29, 24);
        table(d::setNeutralRangeIndex, d::getNeutralRangeIndex, d::getThNeutralRange, 4, 2, 4, 8);
        // These two have no value getter, so the raw TH block bytes 6 and 4 are read and masked to
        // 0..255.
        table(d::setCurveControlIndex, d::getCurveControlIndex, () -> d.getIcsThData(null)[6] & 0xff, 245, 245, 0, 10);
        table(d::setBatterySaveIndex, d::getBatterySaveIndex, () -> d.getIcsThData(null)[4] & 0xff, 10, 160, 130);

        // 240 is not in the dump table, yet it reads back as index 1.
        d.setDump(240);
        assertEquals(1, d.getDumpIndex());
        IntConsumer[] set = {d::setStPowerL, d::setStPowerH, d::setStSpeed, d::setDump, d::setNeutralBrake,
            d::setMotorConst, d::setThPunch, d::setThMaxRevolution, d::setThNeutralRange};
        IntSupplier[] index = {d::getStPowerLIndex, d::getStPowerHIndex, d::getStSpeedIndex, d::getDumpIndex,
            d::getNeutralBrakeIndex, d::getMotorConstIndex, d::getThPunchIndex, d::getThMaxRevolutionIndex,
            d::getNeutralRangeIndex};
        // The two arrays are parallel. 7 is in none of the nine tables, so every index getter must
        // report -1.
        for (int k = 0; k < set.length; k++) {
            set[k].accept(7);
            assertEquals(-1, index[k].getAsInt());
        }
    }

    @Test
    public void reverseTimerTablesPerRfMode() {
        IcsData d = new IcsData();
        for (int kind = 0; kind <= 4; kind++) {
            for (int i = 1; i <= 10; i++) {
                d.setBaktimIndex(kind, i);
                // For kind 3, indexes 7 and up read back as 7 with RF mode 2. Index 1 gives RF
                // mode 0 for every kind, and all other cases keep the kind as the mode. For
                // example, kind 3 at index 9 reads 7 with mode 2, while kind 4 at index 5 reads 5
                // with mode 4.
                boolean rfTop = kind == 3 && i >= 7;
                assertEquals(rfTop ? 7 : i, d.getBaktimIndex(kind));
                assertEquals(i == 1 ? 0 : rfTop ? 2 : kind, d.getRfMode());
            }
        }
        // Index 0 lies outside the 1 to 10 range swept above and writes 60 into TH byte 2.
        d.setBaktimIndex(2, 0);
        assertEquals(60, d.getIcsThData(null)[2] & 0xff);
    }

    /**
     * Sums the unsigned bytes 1 through last, skipping byte 0, and keeps the low byte of the
     * complement. A sum of 300 gives ~300 & 0xff = 211.
     */
    private static int checksum(byte[] block, int last) {
        int sum = 0;
        for (int i = 1; i <= last; i++) {
            sum += block[i] & 0xff;
        }
        return ~sum & 0xff;
    }

    @Test
    public void blocksCarryTheirChecksumAndDecodeBack() {
        IcsData a = new IcsData();
        a.setStPowerL(44);
        a.setStNutralOffset(140);
        a.setStParamU(50000);
        a.setJrSt(60);
        a.setJrTh(20);
        a.setThPunch(7);
        a.setMotoerType(2);
        a.setMotorTiming(5);
        a.setBackNG(true);
        a.setThBackPos(90);
        byte[] st = a.getIcsStData(null);
        byte[] th = a.getIcsThData(null);
        // The ST checksum sits in byte 20 and covers bytes 1 to 19; the TH checksum sits in byte
        // 16 and covers bytes 1 to 15.
        assertEquals(checksum(st, 19), st[20] & 0xff);
        assertEquals(checksum(th, 15), th[16] & 0xff);
        assertEquals(0x52, th[8]);

        IcsData b = new IcsData();
        b.setIcsData(new byte[11], st, th);
        // The 11-byte first argument is the version reply. Re-encoding what was decoded must
        // reproduce both blocks byte for byte.
        assertArrayEquals(st, b.getIcsStData(null));
        assertArrayEquals(th, b.getIcsThData(null));
        assertEquals(60, b.getJrSt());
        assertEquals(7, b.getThPunch());
        // Gyro 0 goes out as 128, above the range of a signed byte.
        a.setJrSt(0);
        a.setJrTh(0);
        b.setIcsData(new byte[11], a.getIcsStData(null), a.getIcsThData(null));
        assertEquals(0, b.getJrSt());
        assertEquals(0, b.getJrTh());

        // A base block from the unit keeps the bytes that the screen does not edit.
        byte[] base = new byte[20];
        base[9] = 9;
        base[4] = 4;
        base[12] = 12;
        // Each base byte comes out at the same index in the encoded block.
        assertEquals(9, a.getIcsStData(base)[9]);
        assertEquals(12, a.getIcsStData(base)[12]);
        assertEquals(4, a.getIcsThData(base)[4]);

        // Version 1 keeps the max speed in byte 8.
        b.setIcsData(null, st, th);
        assertEquals(1, b.getEvoVersion());
        assertEquals(0x52, b.getThMaxRevolution());
    }

    @Test
    public void thChecksumNeverReads198Or199() {
        IcsData d = new IcsData();
        int moved = 0;
        for (int pos = 0; pos < 256; pos++) {
            d.setThNutralPos(pos);
            byte[] th = d.getIcsThData(null);
            int sum = th[16] & 0xff;
            // The checksum byte still obeys the sum rule, so the encoder keeps away from 198 and
            // 199 by changing the block's content, not the checksum.
            assertNotEquals(198, sum);
            assertNotEquals(199, sum);
            assertEquals(checksum(th, 15), sum);
            // For positions whose block has bit 7 of TH byte 1 set, decoding must still return the
            // same ESC mode and neutral position.
            if ((th[1] & 0x80) != 0) {
                moved++;
                IcsData back = new IcsData();
                back.setIcsData(new byte[11], d.getIcsStData(null), th);
                assertEquals(d.getEscMode(), back.getEscMode());
                assertEquals(pos, back.getThNutralPos());
            }
        }
        // Across all 256 positions, exactly two blocks have that bit set.
        assertEquals(2, moved);
    }
}
