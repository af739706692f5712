/*
 * Checks that what PacpParserEncoder builds, PacpParserDecoder reads back. Advertising messages
 * are split into packets that one decoder joins into a single callback, while GATT packets are
 * read in one call, with a type byte and optional encryption. The key set through
 * CsiroAes128Encryption is shared static state, so any test that changes it restores the default
 * in a finally block. A packet with a foreign address, a wrong length, a flipped bit, a cut-off
 * cipher block or the wrong key is refused.
 */
package com.alvevo.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacpParserTest {
    // Its top three bytes are an accepted OUI (90 97 D8 on the air)
    private static final UUID NODE = new UUID("D8:97:90:12:34:56");

    /**
     * The fourth argument stays false in every test here, and the last one picks encryption; the
     * encoder passes each packet to the callback, which collects them in order.
     */
    private static List<byte[]> advertise(UUID address, int type, byte[] message, boolean encrypted) {
        List<byte[]> packets = new ArrayList<>();
        PacpParserEncoder.advertiseCSIROPacket(address, type, message, false, encrypted, packets::add);
        return packets;
    }

    /** Feeds the packets to one decoder; returns what it handed on, or null for a refused packet. */
    private static byte[] receive(List<byte[]> packets, int expectedType) {
        // A fresh decoder on each call, so no half-joined message from an earlier call can mix in.
        List<byte[]> received = new ArrayList<>();
        PacpParserDecoder decoder = new PacpParserDecoder((PacpParserDecoderResponse) (o, address, type, data) -> {
            assertEquals(NODE, address);
            assertEquals(expectedType, type);
            received.add(data);
        });
        for (byte[] packet : packets) {
            // Stops at the first refused packet, which is how a refusal shows up as a null result.
            if (!decoder.packetReceiver(null, packet)) return null;
        }
        // Exactly one message must come out once all its packets are in, never one per packet.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private static byte[] message(int length) {
        byte[] message = new byte[length];
        // Letters cycle a to z, so a shifted, cut or padded copy fails the comparison.
        for (int i = 0; i < length; i++) message[i] = (byte) ('a' + i % 26);
        return message;
    }

    @Test
    public void advertisingPacketsDecodeBackToTheMessage() {
        for (boolean encrypted : new boolean[] {false, true}) {
            byte[] one = message(13);
            List<byte[]> packets = advertise(NODE, 1, one, encrypted);
            assertEquals(1, packets.size());
            // Each packet carries 13 message bytes and is 26 bytes long, so 13 bytes fit in one
            // packet.
            assertEquals(26, packets.get(0).length);
            assertArrayEquals(one, receive(packets, 1));

            byte[] several = message(40);
            // A 40-byte message needs ceil(40 / 13) = 4 packets, which carry 4 × 13 = 52 bytes.
            packets = advertise(NODE, 4, several, encrypted);
            assertEquals(4, packets.size());
            // The last packet is filled up with zeros
            assertArrayEquals(Arrays.copyOf(several, 52), receive(packets, 4));

            // The same address sends the message again at once: it is read a second time
            List<byte[]> received = new ArrayList<>();
            PacpParserDecoder decoder = new PacpParserDecoder((PacpParserDecoderResponse) (o, address, type, data) -> received.add(data));
            packets.addAll(advertise(NODE, 4, several, encrypted));
            for (byte[] packet : packets) assertTrue(decoder.packetReceiver(null, packet));
            assertEquals(2, received.size());
        }
    }

    @Test
    public void advertisingPacketsRefused() {
        UUID foreign = new UUID("11:22:33:44:55:66");
        // This address has no accepted OUI, so its packet is refused even when encrypted.
        assertEquals(null, receive(advertise(foreign, 0, message(5), true), 0));

        byte[] packet = advertise(NODE, 0, message(5), false).get(0);
        // One byte short of the 26-byte packet is enough for a refusal.
        assertEquals(null, receive(List.of(Arrays.copyOf(packet, 25)), 0));
    }

    private static byte[] readGatt(byte[] packet, boolean expectEncrypted) {
        List<byte[]> received = new ArrayList<>();
        boolean read = new PacpParserDecoder((PacpParserDecoderGattResponse) (data, encrypted, productionKey, keyId) -> {
            assertEquals(expectEncrypted, encrypted);
            assertEquals(3, keyId);
            received.add(data);
        }).deconstructCSIROGattPacket(packet);
        return read ? received.get(0) : null;
    }

    @Test
    public void gattPacketsReadBack() {
        // 135 is the largest RPC payload in RpcTest: a 7-byte write header plus 128 bytes of data.
        for (int length : new int[] {4, 135}) {
            byte[] payload = message(length);
            byte[] plain = PacpParserEncoder.constructCSIROGattPacket((byte) 3, payload, false, false);
            // In plain form the packet is the payload behind a single type byte.
            assertEquals(length + 1, plain.length);
            assertArrayEquals(payload, readGatt(plain, false));

            byte[] encrypted = PacpParserEncoder.constructCSIROGattPacket((byte) 3, payload, false, true);
            // The type 3 in the low bits, with 0x20 set to mark encryption.
            assertEquals(0x23, encrypted[0]);
            assertArrayEquals(payload, readGatt(encrypted, true));

            // A flipped bit of the IV flips the same bit of the first plain block: the CRC refuses it
            encrypted[2] ^= 0x01;
            assertEquals(null, readGatt(encrypted, true));

            // Cut short inside a cipher block, it can't be decrypted
            assertEquals(null, readGatt(Arrays.copyOf(encrypted, encrypted.length - 1), true));
        }
    }

    @Test
    public void packetsFollowTheKeyThatIsSet() {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0x5A);
        // The key lives in static state, so the finally block below resets it for the tests that
        // follow.
        CsiroAes128Encryption.setKey(2, key);
        try {
            List<byte[]> packets = advertise(NODE, 2, message(10), true);
            // 10 message bytes come back padded with zeros to a whole 13-byte packet.
            assertArrayEquals(Arrays.copyOf(message(10), 13), receive(packets, 2));

            CsiroAes128Encryption.resetKeyToDefault(2);
            // Packets built with the new key can't be read once the default key is back in place.
            assertEquals(null, receive(packets, 2));

            CsiroAes128Encryption.setKey(2, key);
            assertArrayEquals(Arrays.copyOf(message(10), 13), receive(packets, 2));
        } finally {
            CsiroAes128Encryption.resetKeyToDefault(2);
        }
    }
}
