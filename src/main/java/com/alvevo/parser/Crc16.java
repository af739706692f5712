/*
 * Computes a 16-bit CRC over a byte range: polynomial 0x1021, initial value 0xFFFF, most
 * significant bit first and no final XOR.
 */
package com.alvevo.parser;

public class Crc16 {
    public static int crc16(final byte[] buffer, final int offset, final int length) {
        // A null buffer or out-of-range bounds return 0.
        if (buffer == null || offset < 0 || offset > (buffer.length - 1) || (offset + length) > buffer.length) return 0x0000;

        int crc = 0xFFFF;

        for (int j = 0; j < length; j++) {
            crc = crc ^ (buffer[offset + j] << 8);
            for (int i = 0; i < 8; i++) {
                int topBit = crc & 0x8000;
                if (topBit > 0) {
                    crc = crc << 1 ^ 0x1021;
                }else crc = crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
