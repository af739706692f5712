/*
 * Decodes packets built by PacpParserEncoder and passes results to a callback. An advertising
 * packet is 26 characters: a header character, then 25 base-85 characters that decode to 20 bytes,
 * optionally AES-decrypted, holding a sequence byte, a 6-byte address and 13 data bytes. Messages
 * split over several packets are joined per address in a Multipacket record and delivered when the
 * last part arrives. The constructor used decides which callback is set, and each receiving path
 * calls only its own.
 */
package com.alvevo.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PacpParserDecoder {
    PacpParserDecoderResponse callback;
    PacpParserDecoderGattResponse gattCallback;
    /**
     * Keyed by the 48-bit address value; an entry is kept after its message finishes and reused
     * for the next one.
     */
    private HashMap<Long, Multipacket> multipacketData = new HashMap<>();

    public PacpParserDecoder(PacpParserDecoderGattResponse gattCallback) {
        this.gattCallback = gattCallback;
        // Creates the static cipher that every encrypted packet's decryption reuses.
        CsiroAes128Encryption.set();
    }

    public PacpParserDecoder(PacpParserDecoderResponse callback) {
        this.callback = callback;
        CsiroAes128Encryption.set();
    }

    public boolean deconstructCSIROGattPacket(byte[] encryptedGattEncodedPacket) {
        boolean encrypted, productionKey;
        byte keyId;

        int payloadLength = encryptedGattEncodedPacket.length;

        // Same bit positions constructCSIROGattPacket sets in the flag byte.
        productionKey = ((encryptedGattEncodedPacket[0] >> 4) & 0x1) == 1;
        encrypted = ((encryptedGattEncodedPacket[0] >> 5) & 0x1) == 1;
        keyId = (byte)(encryptedGattEncodedPacket[0] & 0x07);

        byte[] payload;

        if (encrypted) {
            // Header: flags, plain length, 16-byte IV, CRC16 (little endian), then the encrypted data
            int gattEncodedInitPayloadLength = encryptedGattEncodedPacket[1] & 0xFF;
            byte[] initVector = new byte[16];
            System.arraycopy(encryptedGattEncodedPacket, 2 , initVector, 0, initVector.length);

            // CRC is stored little endian: bytes 0x34, 0x12 give 0x1234.
            int checksum = (encryptedGattEncodedPacket[18] & 0xFF | (encryptedGattEncodedPacket[19] & 0xFF) << 8);

            // Needs at least 20 bytes; shorter input gives a negative size and throws.
            byte[] encryptedPayload = new byte[payloadLength - 20];
            System.arraycopy(encryptedGattEncodedPacket, 20 , encryptedPayload, 0, encryptedPayload.length);

            byte[] decrypted = CsiroAes128Encryption.gattDecrypt(keyId, encryptedPayload, initVector);
            if (decrypted == null)
                return false;
            // Trimming to the sent length drops gattDecrypt's padding: 5 plain bytes decrypt to a
            // 16-byte block of which 5 are kept.
            byte [] enc = new byte[gattEncodedInitPayloadLength];
            System.arraycopy(decrypted, 0 , enc, 0, enc.length);

            // Must match the CRC the sender computed over the plaintext before encrypting.
            int computedChecksum = Crc16.crc16(enc, 0, enc.length);

            if (computedChecksum != checksum)
                return false;
            payload = enc;
        } else {
            byte[] enc = new byte[encryptedGattEncodedPacket.length - 1];
            System.arraycopy(encryptedGattEncodedPacket, 1 , enc, 0, enc.length);
            payload = enc;
        }

        gattCallback.response(payload, encrypted, productionKey, keyId);

        return true;
    }

    public boolean packetReceiver(Object o, String csiroEncodedPacket) {
        // Converts with the platform default charset; each character must become one byte for the
        // length check to pass.
        return packetReceiver(o, csiroEncodedPacket.getBytes());
    }

    public boolean packetReceiver(Object o, byte[] csiroEncodedPacket) {
        int keyId;

        // 1 header character plus 25 encoded characters (20 bytes × 5/4).
        if (csiroEncodedPacket.length != 26) {
            return false;
        }

        // Example: header character 0x41 gives hdr 0x20: top bits clear, encryption bit set, key
        // id 0.
        int hdr = (csiroEncodedPacket[0] & 0xFF) - 33;

        if (((hdr >> 6) & 0x3) != 0)
            return false;

        keyId = hdr & 0x7;
        hdr &= 0xF0;
        boolean encrypted = (hdr & 0x20) != 0;

        byte [] enc = new byte[csiroEncodedPacket.length - 1];
        System.arraycopy(csiroEncodedPacket, 1 , enc, 0, enc.length);

        UUID address;

        // Gives 20 bytes; decode also changes enc in place, which is a private copy.
        byte [] decodedData = Csiro85Encode.decode(enc);

        if (encrypted) {
            // Null if decryption fails or the prefix check rejects the result.
            decodedData = CsiroAes128Encryption.decrypt(keyId, decodedData);
            if (decodedData == null)
                return false;
        }

        // Bytes 7..19; a short last part arrives with its zero fill included.
        byte[] data = Arrays.copyOfRange(decodedData, 7, decodedData.length);

        // Bytes 1..6, little endian, as sendCsiroMultipacket writes them.
        address = new UUID(decodedData, 1);

        // High nibble: message sequence number, low nibble: multipacket info
        int sequence = decodedData[0] & 0xFF;

        int nextSeq = sequence >>> 4;
        int index = sequence & 0xF;

        // Index 0 is a one-packet message (last part 0, part 0), delivered at once without
        // touching reassembly state.
        if (index == 0) {
            callback.response(o, address, keyId, data);
            return true;
        }

        Multipacket multipacket = multipacketData.get(address.getValue());

        if (multipacket == null) {
            multipacket = new Multipacket();
            multipacketData.put(address.getValue(), multipacket);
        }

        // Bits 2-3 hold the last part number, bits 0-1 this part's number; index 9 (0b1001) is
        // part 1 of a message whose last part is 2.
        int sequenceMax = (index >>> 2) & 0x3;
        int mpSN = index & 0x3;

        long currPacketTime = System.currentTimeMillis();
        long elapsedTime = currPacketTime - multipacket.prevPacketTime;

        // A multipacket message is abandoned if the next part arrives more than 500 ms later
        if (multipacket.msgInProgress && elapsedTime > 500) {
            multipacket.msgInProgress = false;
        }

        multipacket.prevPacketTime = currPacketTime;

        // With no message in progress only part 0 can start one.
        if (!multipacket.msgInProgress) {
            if (mpSN != 0)
                return false;
        }

        if (multipacket.msgInProgress) {
            // A continuing part needs the same address, the same message number and an index one
            // above the last; after index 8 only 9 is accepted.
            if (!(address.equals(multipacket.prevAddress) && nextSeq == multipacket.prevSequence && index == multipacket.prevMultiPacket + 1))
                return false;
        }

        multipacket.prevAddress = address;
        multipacket.prevSequence = nextSeq;
        multipacket.prevMultiPacket = index;

        if (mpSN == 0) {
            // Starting a message discards bytes left by an earlier unfinished one.
            multipacket.multiPacketData = new ArrayList<>();
            multipacket.msgInProgress = true;
        }


        for(int i = 0; i < data.length; i++) {
            multipacket.multiPacketData.add(data[i]);
        }

        if (mpSN == sequenceMax) {
            // The message is complete, so the next packet from this address starts a new one
            multipacket.msgInProgress = false;
            // Unboxes the collected bytes; three parts give 39 bytes, zero fill included.
            Byte[] finalData = new Byte[multipacket.multiPacketData.size()];
            finalData = multipacket.multiPacketData.toArray(finalData);
            byte[] byteFinalData = new byte[finalData.length];

            for (int i = 0; i < finalData.length; i++) {
                byteFinalData[i] = finalData[i];
            }
            callback.response(o, address, keyId, byteFinalData);
            return true;
        }

        // A middle part is accepted without delivering anything yet.
        return true;
    }

    /**
     * One per address; msgInProgress and prevPacketTime decide whether the next packet continues a
     * message.
     */
    private class Multipacket {
        UUID prevAddress = new UUID(0);
        int prevSequence = 0;
        int prevMultiPacket = 0;
        long prevPacketTime = 0;
        List<Byte> multiPacketData = new ArrayList<>();
        boolean msgInProgress = false;
    }
}
