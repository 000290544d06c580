package com.zallemex.android.bluetooth.responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Decoding of the adapter's replies, as they arrive after the setup (no echo, no spaces). */
@RunWith(RobolectricTestRunner.class)
public class ObdResponsesTest {

    private static byte[] reply(String lines) {
        return (lines + "\r\r>").getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void modeOneRepliesDecodeIntoTheUploadedUnits() {
        assertEquals(1000, new RpmResponse(reply("410C0FA0")).getRpm());
        assertEquals(49.71, new SpeedResponse(reply("410D50")).getSpeed(), 0.005);
        assertEquals(14.4f, new VoltageResponse(reply("41423840")).getVoltage(), 0.0001f);
        assertEquals(25.1f, new FuelResponse(reply("412F40")).getFuelPercentage(), 0.01f);
        // 2000.0 km, uploaded in whole miles.
        assertEquals(1242, new OdometerResponse(reply("41A600004E20")).getOdometer());
        // An ECU that does not answer (ignition off) leaves the value at 0.
        assertEquals(0, new RpmResponse(reply("NO DATA")).getRpm());
    }

    @Test
    public void vinAndIgnitionRepliesDecode() {
        // Legacy protocols: five messages of four bytes, the first padded with zeros.
        assertEquals("WP0ZZZ99ZTS392124", new VinResponse(reply(
                "49020100000057\r49020250305A5A\r4902035A39395A\r49020454533339\r49020532313234")).getVin());
        // CAN: a byte count, then numbered frames.
        assertEquals("WP0ZZZ99ZTS392124", new VinResponse(reply(
                "014\r0:490201575030\r1:5A5A5A39395A54\r2:53333932313234")).getVin());
        // CAN without the byte count: the first cut takes too much, the second one holds.
        assertEquals("WP0ZZZ99ZTS392124", new VinResponse(reply(
                "0:490201575030\r1:5A5A5A39395A54\r2:53333932313234")).getVin());
        assertTrue(new IgnitionResponse(reply("ON")).isIgnitionOn());
        assertFalse(new IgnitionResponse(reply("OFF")).isIgnitionOn());
    }

    @Test
    public void troubleCodeRepliesDecodeEachSystemAcrossMessages() {
        assertEquals("P0133,C0300,B0123,U0145",
                new GenericTcResponse(reply("43013343008123\r43C14500000000")).getFormattedResult());
        assertEquals("", new GenericTcResponse(reply("43000000000000")).getFormattedResult());
    }
}
