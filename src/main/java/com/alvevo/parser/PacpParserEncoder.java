/*
 * Builds outgoing packets in two forms. constructCSIROGattPacket returns one GATT packet: a flag
 * byte, then either the plain payload or the plain length, a random IV, a CRC16 of the plaintext
 * and the padded ciphertext. advertiseCSIROPacket splits data into 13-byte parts, puts each with a
 * sequence byte and the address into a 20-byte block, optionally encrypts its last 16 bytes,
 * base-85 encodes it behind a header character and passes each packet to the callback. A static
 * counter shared by all callers numbers the messages.
 */
package com.alvevo.parser;

public class PacpParserEncoder {
    /**
     * Only its low 4 bits reach the packet, so receivers see it repeat every 16 messages.
     */
    private static int sequenceNum = 0;

    public static void resetSequenceNum() {
        sequenceNum = 0;
    }

    public static byte[] constructCSIROGattPacket(byte keyId, byte[] unencryptedPayload, boolean productionKey, boolean encryptionActive) {
        byte[] encodedData = null;
        byte[] gattHeader = null;

        byte[] initVector = null;
        // Bits 0-2: key id, bit 4: production key, bit 5: encryption
        byte hdr = (byte)((keyId & 0x7) |
                    ((productionKey?1:0) & 0x1) << 4 |
                    ((encryptionActive?1:0) & 0x1) << 5);

        if (encryptionActive) {
            CsiroAes128Encryption c = new CsiroAes128Encryption();
            CsiroAes128Encryption.GattEncryptResponse e = c.gattEncrypt(keyId, unencryptedPayload);
            initVector = e.initVector;
            encodedData = e.encryptedPayload;
            // Room for the flag, the plain length, the 16-byte IV and the 2-byte CRC.
            gattHeader = new byte[20];
        } else {
            encodedData = unencryptedPayload;
            gattHeader = new byte[1];
        }

        gattHeader[0] = hdr;

        if (encodedData == null || gattHeader == null || (encryptionActive && initVector == null)) {
            return null;
        }

        if (encryptionActive) {
            // One byte, so the receiver recovers the exact length only for payloads up to 255
            // bytes.
            gattHeader[1] = (byte)unencryptedPayload.length;

            System.arraycopy(initVector, 0, gattHeader, 2, 16);

            // Stored little endian: 0x1234 becomes 0x34, 0x12.
            int checksum = Crc16.crc16(unencryptedPayload, 0, unencryptedPayload.length);
            gattHeader[18] = (byte)checksum;
            gattHeader[19] = (byte)(checksum >>> 8);
        }

        byte[] gattEncodedPacket = new byte[gattHeader.length + encodedData.length];

        System.arraycopy(gattHeader, 0 ,  gattEncodedPacket, 0, gattHeader.length);
        System.arraycopy(encodedData, 0 ,  gattEncodedPacket, gattHeader.length, encodedData.length);

        return gattEncodedPacket;
    }

    public static void advertiseCSIROPacket(final UUID address, int index, final byte[] unencodedData, boolean privacy, boolean encryptionActive, PacpParserEncoderResponse responseCallback) {

        // Each advertisement carries up to 13 bytes of payload
        int numPackets;
        // Ceiling of length / 13: 13 bytes give 1 packet, 14 and 26 give 2, and 0 give none.
        if (unencodedData.length % 13 != 0) {
            numPackets = unencodedData.length / 13;
            numPackets++;
        } else {
            numPackets = unencodedData.length / 13;
        }

        // Adding 0x21 makes the header a printable character that the receiver undoes by
        // subtracting 33; index 2 with encryption gives 0x21 + 0x22 = 0x43.
        final int hdr =  0x21 + ((index & 0x7) |
                        ((privacy?1:0) & 0x1) << 4 |
                        ((encryptionActive?1:0) & 0x1) << 5);

        sendCsiroMultipacket(address.getValue(), index, numPackets, (byte) (hdr & 0xFF), unencodedData, encryptionActive, responseCallback);
    }

    private static void sendCsiroMultipacket(long address, int index, int numPackets, byte hdr, byte[] unencodedData, boolean encryptionOn, PacpParserEncoderResponse responseCallback) {

        for (int i = 0; i < numPackets; i++) {
            final byte[] pt = new byte[20];
            // Address goes into bytes 1..6 little endian, low byte first.
            pt[1] = (byte)(address >>> 0);
            pt[2] = (byte)(address >>> 8);
            pt[3] = (byte)(address >>> 16);
            pt[4] = (byte)(address >>> 24);
            pt[5] = (byte)(address >>> 32);
            pt[6] = (byte)(address >>> 40);

            // Bits 4-7 message number, bits 2-3 last part number, bits 0-1 part number, two bits
            // each covering parts 0 to 3; three parts of message 5 give 0x58, 0x59, 0x5A.
            pt[0] = (byte)((sequenceNum << 4) | ((numPackets - 1) << 2 & 0xc) | (i & 0x3));
            int start = i * 13;
            // The last part may be shorter; the rest of its 13 bytes stays zero.
            System.arraycopy(unencodedData, start, pt, 7, Math.min(unencodedData.length - start, 13));

            byte [] encrypted;

            if (encryptionOn) {
                // On failure the remaining parts are not sent and the counter does not advance.
                encrypted = CsiroAes128Encryption.encrypt(index, pt);
                if (encrypted == null) {
                    return;
                }
            } else {
                encrypted = pt;
            }

            // 20 bytes become 25 characters.
            final byte encoded[] = Csiro85Encode.encode(encrypted);

            final byte packet[] = new byte[encoded.length + 1];
            packet[0] =  hdr;
            System.arraycopy(encoded,0, packet, 1, encoded.length);
            responseCallback.response(packet);
        }
        // Advances once per message, after all its parts.
        sequenceNum++;
    }
}
