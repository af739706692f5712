/*
 * Checks that TDF3Parser reads sensor blocks by the JSON dictionary, which maps each sensor id to
 * its phenomena, their byte widths and C types, and a conversion equation. Each block starts with
 * a 16-bit little-endian header: the sensor id sits in the low bits, and the high bits flag a
 * timestamp or a temporal or spatial array. The tests cover printing, signed types, array headers,
 * and refusals for a packet cut short or a malformed dictionary.
 */
package com.alvevo.tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;

public class TDF3ParserTest {
    /**
     * Sensor 291 reads its bytes big-endian through struct.unpack, unlike the others; "-x" and the
     * max(...) form test the short equations.
     */
    private static final String DICTIONARY = "{"
            + "\"5\": {\"sensor\": \"ambient\", \"bytes\": 4, \"phenomena\": ["
            + "{\"phenomenon\": \"temperature\", \"bytes\": 2, \"ctype\": \"uint16\", \"conversionEq\": \"x/100\", \"formatStr\": \"%.2f\"},"
            + "{\"phenomenon\": \"offset\", \"bytes\": 1, \"ctype\": \"int8\", \"conversionEq\": \"max(0, (x*2))\", \"formatStr\": \"%.1f\"},"
            + "{\"phenomenon\": \"humidity\", \"bytes\": 1, \"ctype\": \"uint8\", \"conversionEq\": \"x\", \"formatStr\": \"%d\"}]},"
            + "\"291\": {\"sensor\": \"battery\", \"bytes\": 2, \"phenomena\": ["
            + "{\"phenomenon\": \"voltage\", \"bytes\": 2, \"ctype\": \"uint16\", \"conversionEq\": \"struct.unpack('>H', x)\", \"formatStr\": \"%d\"}]},"
            + "\"7\": {\"sensor\": \"tilt\", \"bytes\": 6, \"phenomena\": ["
            + "{\"phenomenon\": \"angle\", \"bytes\": 2, \"ctype\": \"int16\", \"conversionEq\": \"-x\", \"formatStr\": \"%.1f\"},"
            + "{\"phenomenon\": \"count\", \"bytes\": 4, \"ctype\": \"int32\", \"conversionEq\": \"x\", \"formatStr\": \"%d\"}]}}";

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void packetParsedAndPrinted() throws TDF3Exception {
        // 05 C0 is sensor 5 with the timestamp flag; 10 00 00 00 gives time 16 and 2C 01 gives 300
        // ms. Then 34 08 = 2100, /100 gives 21.0; FD is -3 as int8, doubled to -6 and raised to 0
        // by max; 41 = 65. Then 23 01 is sensor 291, and 0C E4 read big-endian gives 3300.
        TDF3Packet packet = new TDF3Parser(DICTIONARY).parsePacket(bytes(
                0x05, 0xC0, 0x10, 0x00, 0x00, 0x00, 0x2C, 0x01, 0x34, 0x08, 0xFD, 0x41,
                0x23, 0x01, 0x0C, 0xE4));

        assertEquals(2, packet.getSensorData().size());
        TDF3Sensor ambient = packet.getSensorData().get(0);
        assertEquals(5, ambient.getId());
        assertEquals(TDF3Sensor.FLAG_TIMESTAMP, ambient.getFlags());
        assertEquals(16, ambient.getFosTime());
        assertEquals(300, ambient.getMillisecondsOffset());
        assertEquals(291, packet.getSensorData().get(1).getId());
        // Values print as doubles whatever the formatStr says, so humidity shows 65.0 despite its
        // %d.
        assertEquals("[0]:\n"
                + "ambient_temperature=21.0\n"
                + "ambient_offset=0.0\n"
                + "ambient_humidity=65.0\n"
                + "battery_voltage=3300.0\n", packet.toString());
    }

    @Test
    public void signedValuesAndShortEquation() throws TDF3Exception {
        // -100 as int16 and -100000 as int32, little-endian like the rest of the packet
        TDF3Packet packet = new TDF3Parser(DICTIONARY).parsePacket(bytes(0x07, 0x00, 0x9C, 0xFF, 0x60, 0x79, 0xFE, 0xFF));
        // "-x" turns the -100 angle into 100.0, and the int32 keeps its sign.
        assertEquals("[0]:\ntilt_angle=100.0\ntilt_count=-100000.0\n", packet.toString());
    }

    @Test
    public void arrayFieldsRead() throws TDF3Exception {
        // Sensor 291 as a temporal array (offset 10, 4 samples), then as a spatial array (3 points)
        TDF3Parser parser = new TDF3Parser(DICTIONARY);
        // Header 0x2123 is id 291 with the temporal-array flag, followed by the 16-bit offset 0A
        // 00 = 10 and the size 4.
        TDF3Sensor temporal = parser.parsePacket(bytes(0x23, 0x21, 0x0A, 0x00, 0x04, 0x0C, 0xE4)).getSensorData().get(0);
        assertEquals(10, temporal.getTemporalOffset());
        assertEquals(4, temporal.getTemporalArraySize());
        // Header 0x1123 is id 291 with the spatial-array flag, followed by a one-byte size of 3.
        TDF3Sensor spatial = parser.parsePacket(bytes(0x23, 0x11, 0x03, 0x0C, 0xE4)).getSensorData().get(0);
        assertEquals(3, spatial.getSpatialArraySize());
        assertEquals(291, spatial.getId());
    }

    @Test
    public void shortPacketAndBadDictionaryRefused() {
        try {
            // Sensor 291 needs 2 data bytes but only one follows its header, so parsePacket throws
            // TDF3Exception.
            new TDF3Parser(DICTIONARY).parsePacket(bytes(0x23, 0x01, 0x0C));
            throw new AssertionError("a sensor past the packet's end was read");
        } catch (TDF3Exception expected) {
        }
        try {
            // A malformed dictionary fails in the constructor with the JSON library's exception,
            // not TDF3Exception.
            new TDF3Parser("{\"5\": ");
            throw new AssertionError("a malformed dictionary was taken");
        } catch (Exception expected) {
            assertTrue(expected instanceof JSONException);
        }
    }
}
