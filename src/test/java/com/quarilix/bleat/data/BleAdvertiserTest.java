/*
 * Robolectric tests of BleAdvertiser, which encodes a message into packets and puts each one in
 * turn into the Bluetooth adapter's name, about once a second, in advertising data that includes
 * the device name. The tests poll the adapter name from the test thread while the advertiser
 * switches it in the background. They check that the names decode back to the message, that a
 * second message takes the place of the first, and that a failed advertisement still waits its
 * turn.
 */
package com.quarilix.bleat.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alvevo.parser.PacpParserDecoder;
import com.alvevo.parser.PacpParserDecoderResponse;
import com.alvevo.parser.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BleAdvertiserTest {

    private static final UUID NODE = new UUID("D8:97:90:12:34:56");

    @Test
    public void namesDecodeBackToTheMessage() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The name before advertising starts is skipped, so only packet names are counted.
        String before = adapter.getName();
        byte[] message = "two packets of payload".getBytes();
        BleAdvertiser advertiser = new BleAdvertiser(RuntimeEnvironment.getApplication());
        // By the header check below, this call gives an encrypted, not private, message.
        advertiser.advertiseCSIROPacket(NODE, 1, message, true, false);

        // Each packet in turn becomes the adapter's name, about once a second, round after round
        List<String> names = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 10000;
        // Records each change of name until three are seen: a 22-byte message takes two packets,
        // so the third name repeats the first once the cycle wraps.
        while (names.size() < 3 && System.currentTimeMillis() < deadline) {
            String name = adapter.getName();
            if (!name.equals(before) && (names.isEmpty() || !name.equals(names.get(names.size() - 1)))) names.add(name);
            Thread.sleep(5);
        }
        advertiser.stopAdvertise();
        assertEquals(3, names.size());
        assertEquals(names.get(0), names.get(2));
        // The packet reaches the air through the device name, so the advertising data must include
        // it.
        assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getIncludeDeviceName());

        List<byte[]> received = new ArrayList<>();
        PacpParserDecoder decoder = new PacpParserDecoder((PacpParserDecoderResponse) (o, address, type, data) -> {
            assertEquals("D8:97:90:12:34:56", address.toString());
            assertEquals(1, type);
            received.add(data);
        });
        for (String name : names.subList(0, 2)) {
            // The first character minus 33 gives the header byte; of its 0x30 bits, 0x20 means
            // encrypted.
            int header = name.charAt(0) - 33;
            assertEquals("encrypted, not private", 0x20, header & 0x30);
            // The decoder takes the name string directly; the two 13-byte packets join into 26
            // bytes, the message padded with zeros.
            assertTrue(decoder.packetReceiver(null, name));
        }
        assertArrayEquals(Arrays.copyOf(message, 26), received.get(0));
    }

    @Test
    public void aSecondMessageReplacesTheFirst() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String before = adapter.getName();
        BleAdvertiser advertiser = new BleAdvertiser(RuntimeEnvironment.getApplication());
        advertiser.advertiseCSIROPacket(NODE, 1, "the first message, two packets".getBytes(), false, false);
        // Gives the first message time to start before the second call replaces it.
        Thread.sleep(500);
        advertiser.advertiseCSIROPacket(NODE, 2, "the second message, two packets".getBytes(), false, false);

        // From here on only the second message's packets (key id 2) are advertised
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            String name = adapter.getName();
            // The low three header bits must read 2, the second message's type, on every name
            // seen.
            if (!name.equals(before)) assertEquals(name, 2, (name.charAt(0) - 33) & 0x7);
            Thread.sleep(5);
        }
        advertiser.stopAdvertise();
    }

    @Test
    public void failedPacketsStillWaitTheirSecond() throws Exception {
        // Bluetooth is off: there is no advertiser
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        BleAdvertiser advertiser = new BleAdvertiser(RuntimeEnvironment.getApplication());
        ShadowLog.clear();
        advertiser.advertiseCSIROPacket(NODE, 1, "one".getBytes(), false, false);
        // In 1.5 seconds, with each packet waiting its second even after a failure, only one or
        // two failures can be logged.
        Thread.sleep(1500);
        advertiser.stopAdvertise();
        // Failures are counted from the "Bleat" log tag.
        long failures = ShadowLog.getLogsForTag("Bleat").stream().filter(log -> log.msg.startsWith("Advertising failed")).count();
        assertTrue("failures logged: " + failures, failures >= 1 && failures <= 2);
    }
}
