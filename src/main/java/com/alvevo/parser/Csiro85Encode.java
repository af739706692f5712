/*
 * Converts between bytes and a printable base-85 form. Each 4-byte group is read big endian and
 * written as 5 digits, most significant first, each offset by 33 into a character; decode reverses
 * encode group by group. Callers pass whole groups: 20 bytes to encode and 25 to decode.
 */
package com.alvevo.parser;

class Csiro85Encode {
    private static final long ENCODING_OFFSET = 33L;
    private static final long ENCODING_BASE = 85L;

    public static byte[] encode(byte[] data) {
        int dataLen = data.length;
        // Example: 20 bytes give 25 characters; the 5/4 ratio is exact only for multiples of 4.
        int encodedDataLen = dataLen * 5 / 4;

        int srcPos = dataLen - 4;
        int dstPos = encodedDataLen - 5;
        int loopCount = dataLen / 4;
        byte[] output = new byte[encodedDataLen];

        // Each 4-byte group becomes 5 base-85 digits, processed from the end of the buffer
        for (int i = 0; i < loopCount; i++) {
            // Masking keeps the group non-negative in the long, so % and / treat it as unsigned.
            long c = (((data[srcPos + 0] & 0xFFL) << 24) |
                    ((data[srcPos + 1] & 0xFFL) << 16) |
                    ((data[srcPos + 2] & 0xFFL) << 8) |
                    (data[srcPos + 3] & 0xFFL)) & 0xFFFFFFFFL;

            output[dstPos + 4] = (byte)(ENCODING_OFFSET + (c % ENCODING_BASE));
            c /= ENCODING_BASE;
            output[dstPos + 3] = (byte)(ENCODING_OFFSET + (c % ENCODING_BASE));
            c /= ENCODING_BASE;
            output[dstPos + 2] = (byte)(ENCODING_OFFSET + (c % ENCODING_BASE));
            c /= ENCODING_BASE;
            output[dstPos + 1] = (byte)(ENCODING_OFFSET + (c % ENCODING_BASE));
            c /= ENCODING_BASE;
            // After four divisions c is below 85 for any 32-bit value: 0xFFFFFFFF leaves 82,
            // written as character 115, so no modulus is needed.
            output[dstPos + 0] = (byte)(ENCODING_OFFSET + c);

            dstPos -= 5;
            srcPos -= 4;
        }

        return output;
    }

    public static byte[] decode(byte[] data) {
        int dataLen = data.length;

        int decodedDataLen = dataLen * 4 / 5;
        int loopCount = dataLen / 5;
        byte[] output = new byte[decodedDataLen];
        int srcPos = 0;
        int dstPos = 0;
        for (int i = 0; i < loopCount; i++) {

            // Removes the offset in place; the input buffer is modified
            data[srcPos + 0] -= ENCODING_OFFSET;
            data[srcPos + 1] -= ENCODING_OFFSET;
            data[srcPos + 2] -= ENCODING_OFFSET;
            data[srcPos + 3] -= ENCODING_OFFSET;
            data[srcPos + 4] -= ENCODING_OFFSET;
            // Digits lie in 0..84 for characters 33..117; their weighted sum fits easily in a
            // long, and only its low 32 bits are kept below.
            long c = ENCODING_BASE * ENCODING_BASE * ENCODING_BASE * ENCODING_BASE * data[srcPos + 0]
                    + ENCODING_BASE * ENCODING_BASE * ENCODING_BASE * data[srcPos + 1]
                    + ENCODING_BASE * ENCODING_BASE * data[srcPos + 2]
                    + ENCODING_BASE * data[srcPos + 3]
                    + data[srcPos + 4];

            // Written big endian, the same order encode reads each group in.
            output[dstPos + 0] = (byte)((c >> 24) & 0xFF);
            output[dstPos + 1] = (byte)((c >> 16) & 0xFF);
            output[dstPos + 2] = (byte)((c >> 8) & 0xFF);
            output[dstPos + 3] = (byte)((c >> 0) & 0xFF);

            srcPos += 5;
            dstPos += 4;
        }

        return output;
    }
}
