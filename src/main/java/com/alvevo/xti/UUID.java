/*
 * Holds a 48-bit MAC-style identifier as a long, built from a number, from six payload bytes read
 * least significant first, or from a hex string with optional ':' or '-' separators. Equality and
 * hashing use only that number, which lets DeviceApiXti match table entries by it. toString prints
 * it as six colon-separated hex pairs, most significant first.
 */
package com.alvevo.xti;

public class UUID {

    private long value;

    public UUID(long value) {
        this.value = value;
    }

    public UUID(String mac){

        byte[] macBytes = hexStringToByteArray(mac
                .replace(":","")
                .replace("-",""));

        // At least twelve hex digits are needed; with more, only the last twelve count.
        this.value = arrayToValue(macBytes, 0);

    }

    public UUID(byte[] payload, int offset){
        this.value = arrayToValue(payload, offset);
    }

    /**
     * Byte offset+0 becomes bits 0-7 and offset+5 bits 40-47, so the array needs six bytes from
     * the offset.
     */
    public long arrayToValue(byte[] payload, int offset) {
        long lo;

        lo = (payload[offset + 5] & 0xFFl) << 40
                | ((payload[offset + 4] & 0xFFl) << 40) >>> 8
                | ((payload[offset + 3] & 0xFFl) << 40) >>> 16
                | ((payload[offset + 2] & 0xFFl) << 40) >>> 24
                | ((payload[offset + 1] & 0xFFl) << 40) >>> 32
                | ((payload[offset + 0] & 0xFFl) << 40) >>> 40;

        return lo;
    }

    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];


        for (int i = 0; i < len; i += 2) {

            // Pairs are read from the end of the string, so data[0] holds the last pair and
            // becomes the lowest byte; "01:02:03:04:05:06" gives 0x010203040506, which toString
            // prints back unchanged.
            int i2 = len - 2 - i;
            data[i / 2] = (byte) ((Character.digit(s.charAt(i2), 16) << 4)
                    + Character.digit(s.charAt(i2+1), 16));
        }

        return data;
    }

    public long getValue() {
        return value;
    }

    public boolean equals(Object obj) {
       if (obj instanceof UUID) {
           UUID inputMac = (UUID) obj;
           return inputMac.value == this.value;
       }

       return false;

    }

    public int hashCode() {
        return Long.hashCode(value);
    }

    public String toString() {
        byte[] byteArray = new byte[6];

        byteArray[5] = (byte) (value >>> 0);
        byteArray[4] = (byte) (value >>> 8);
        byteArray[3] = (byte) (value >>> 16);
        byteArray[2] = (byte) (value >>> 24);
        byteArray[1] = (byte) (value >>> 32);
        byteArray[0] = (byte) (value >>> 40);


        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++) {
            // Formatting a negative byte with %X adds 256, so 0xFF prints as FF.
            sb.append(String.format("%02X%s", byteArray[i], (i < byteArray.length - 1) ? ":" : ""));
        }
        return sb.toString();
    }

}
