/*
 * Static byte-packing helpers for RPC parameters: big-endian integer splitters, a little-endian
 * long splitter, fixed-point location encoding, and a concatenator that the RPC subclasses use to
 * join fields.
 */
package com.alvevo.rpc;

public class NvmWriteHelper {
    /**
     * Create Location Bytes.
     */
    public static byte[] createLocationBytes(double lat, double lon, double alt) {
        byte[] latInt = locDoubleToCsiroInt(lat);
        byte[] lonInt = locDoubleToCsiroInt(lon);
        byte[] altInt = locDoubleToCsiroHeight(alt);
        // Reversing the big-endian parts gives 10 bytes, each value low byte first. Latitude 1.5
        // becomes 1500000 = 0x0016E360 and is sent as 0x60, 0xE3, 0x16, 0x00. Altitude 12.3
        // becomes 123 and is sent as 0x7B, 0x00.
        byte[] retval = new byte[] { latInt[3], latInt[2], latInt[1], latInt[0], lonInt[3], lonInt[2], lonInt[1],
                lonInt[0], altInt[1], altInt[0] };
        return retval;
    }

    /**
     * Long to 64 bit array.
     */
    public static byte[] longTo64Bit(long longUuid) {
        // Most significant byte first, so 0x0102030405060708 gives 0x01 through 0x08 in order.
        byte[] retVal = new byte[8];
        retVal[0] = (byte) (longUuid >> 56 & 0xff);
        retVal[1] = (byte) (longUuid >> 48 & 0xff);
        retVal[2] = (byte) (longUuid >> 40 & 0xff);
        retVal[3] = (byte) (longUuid >> 32 & 0xff);
        retVal[4] = (byte) (longUuid >> 24 & 0xff);
        retVal[5] = (byte) (longUuid >> 16 & 0xff);
        retVal[6] = (byte) (longUuid >> 8 & 0xff);
        retVal[7] = (byte) (longUuid & 0xff);
        return retVal;
    }

    /**
     * long to 64 bit rev.
     */
    public static byte[] longTo64BitRev(long longUuid) {
        byte[] retVal = new byte[8];
        retVal[0] = (byte) (longUuid & 0xff);
        retVal[1] = (byte) (longUuid >> 8 & 0xff);
        retVal[2] = (byte) (longUuid >> 16 & 0xff);
        retVal[3] = (byte) (longUuid >> 24 & 0xff);
        retVal[4] = (byte) (longUuid >> 32 & 0xff);
        retVal[5] = (byte) (longUuid >> 40 & 0xff);
        retVal[6] = (byte) (longUuid >> 48 & 0xff);
        retVal[7] = (byte) (longUuid >> 56 & 0xff);
        return retVal;
    }

    /**
     * Int to 32 bit array.
     */
    public static byte[] intTo32Bit(int value) {
        // Big-endian, unlike the little-endian intTo32Bit in FlashCrcRPC and
        // FlashWriteSequentialRPC.
        return new byte[] { (byte) (value >> (3 * 8) & 0xff), (byte) (value >> (2 * 8) & 0xff),
                (byte) (value >> (1 * 8) & 0xff), (byte) (value >> (0 * 8) & 0xff) };
    }

    /**
     * Int to 16 bit array.
     */
    public static byte[] intTo16Bit(int value) {
        // Keeps only the low 16 bits, most significant first, so larger values lose their high
        // part.
        return new byte[] { (byte) (value >> (1 * 8) & 0xff), (byte) (value >> (0 * 8) & 0xff) };
    }

    /**
     * Int to 8 bit array.
     */
    public static byte[] intTo8Bit(int value) {
        return new byte[] { (byte) (value >> (0 * 8) & 0xff) };
    }

    /**
     * Csiro shift for location.
     */
    private static byte[] locDoubleToCsiroInt(double loc) {
        // Degrees are scaled by one million and rounded, keeping six decimal places.
        return intTo32Bit((int) Math.round(loc * Math.pow(10, 6)));
    }

    /**
     * Csiro shift for height.
     */
    private static byte[] locDoubleToCsiroHeight(double height) {
        // Height is scaled by ten and rounded, so it is carried in tenths.
        return intTo16Bit((int) Math.round(height * 10));
    }

    /**
     * build an array from a struct of byte arrays.
     */
    static byte[] buildArrayFromStruct(byte arrayToBuild[][]) {
        // Sums the part lengths, then copies the parts in array order; an empty outer array gives
        // an empty result.
        int totalBytes = 0;
        int currentIndex = 0;
        for (int i = 0; i < arrayToBuild.length; i++) {
            totalBytes += arrayToBuild[i].length;
        }
        byte[] retval = new byte[totalBytes];
        for (int i = 0; i < arrayToBuild.length; i++) {
            System.arraycopy(arrayToBuild[i], 0, retval, currentIndex, arrayToBuild[i].length);
            currentIndex += arrayToBuild[i].length;
        }
        return retval;
    }

}
