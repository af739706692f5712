/*
 * Holds a 6-byte device address as a 48-bit long, built from packet bytes, a raw value or a hex
 * string with optional ':' or '-' separators. Equality and hashing use only that value, and
 * toString prints the bytes most significant first with colons between them.
 */
package com.alvevo.parser;

public class UUID {
    private long value;

    public UUID(byte[] data, int offset) {
        value = arrayToValue(data, offset);
    }

    public UUID(long value) {
        this.value = value;
    }

    /**
     * Example: "01:02:03:04:05:06" is reversed to bytes 06 05 04 03 02 01, giving value
     * 0x010203040506, so toString returns the same text.
     */
    public UUID(String addressStr) {
        addressStr = addressStr.replace(":","");
        addressStr = addressStr.replace("-","");

        byte [] data = hexStringToByteArray(addressStr);
        value = arrayToValue(data, 0);
    }

    // Reads 6 bytes (little endian) into a 48-bit value
    public long arrayToValue(byte[] data, int offset) {
        long value;
        // Each byte is placed at bits 40-47 and then shifted down, so data[offset] ends in bits
        // 0-7 and data[offset+5] in bits 40-47.
        value = ((data[offset + 5] & 0xFFL) << 40L);
        value |= ((data[offset + 4] & 0xFFL) << 40L) >>> 8;
        value |= ((data[offset + 3] & 0xFFL) << 40L) >>> 16;
        value |= ((data[offset + 2] & 0xFFL) << 40L) >>> 24;
        value |= ((data[offset + 1] & 0xFFL) << 40L) >>> 32;
        value |= ((data[offset + 0] & 0xFFL) << 40L) >>> 40;
        return value;
    }

    // Parses the hex string from its end, so the resulting bytes are in reverse order
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(len - 2 - i), 16) << 4)
                    + Character.digit(s.charAt(len - 2 - i + 1), 16));
        }
        return data;
    }

    public long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if ( o instanceof UUID ) {
            if ( ((UUID) o).value == this.value ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        byte data[] = new byte[6];
        data[5] = (byte)(value >>> 0);
        data[4] = (byte)(value >>> 8);
        data[3] = (byte)(value >>> 16);
        data[2] = (byte)(value >>> 24);
        data[1] = (byte)(value >>> 32);
        data[0] = (byte)(value >>> 40);

        StringBuilder sb = new StringBuilder();
        for (int i=0; i < data.length; i++) {
            // A negative byte prints as its two unsigned hex digits, so (byte)0xAB gives AB.
            sb.append(String.format("%02X%s", data[i], (i < data.length - 1) ?  ":" : ""));
        }
        return sb.toString();
    }
}
