package com.alvevo.xti;

import java.util.Arrays;

/**
 * A parsed VTI packet: a 30-bit OTID and a 2-bit location type. Depending on the type, it may also
 * carry a position and trailing state.
 */
public class VTI extends XTI {
    public static final int VTID_NUM_BITS = 62;
    public static final int TYPE = 2;

    /**
     * Positions are sent as integers in millionths, so 12.345678 is sent as 12345678.
     */
    private double LOCATION_DIVISOR = Math.pow(10, 6);
    /**
     * Heights are sent as integers in tenths, so 12.3 is sent as 123.
     */
    private double HEIGHT_DIVISOR = 10;
    private double lat = 0;
    private double lon = 0;
    private double height = 0;
    private long otid = 0;
    private int locationType = 0;
    /**
     * The byte constructor sets this only for type XYZ. toRawPayload reads its length for XYZ, so
     * an XYZ instance needs it non-null.
     */
    private byte[] state;


    /**
     * Values are stored unchecked, and the state array is kept by reference rather than copied.
     */
    public VTI(long otid, double lat, double lon, double height, int locationType, byte[] state) {
        this.locationType = locationType;
        this.otid = otid;
        this.lat = lat;
        this.lon = lon;
        this.height = height;
        this.state = state;
    }

    /**
     * The 4 header bytes are always required. Type XYZ needs at least 10 bytes and GLOBAL_LLH
     * needs 13.
     */
    public VTI(byte[] data) {
        requireLength(data, 4);
        this.otid = extractOtid(data);
        // The top two bits of byte 3 give a type from 0 to 3, so every possible value has a case
        // below.
        this.locationType = (data[3] & 0xFF) >>> 6;

        // Now extract lat/lon & other data based on location type if there is any
        switch(this.locationType) {
            case XTI.XTI_LOCATION_TYPE_NONE:
                // Do nothing, there's no data to extract
                break;
            case XTI.XTI_LOCATION_TYPE_DELTA:
                // Nothing is extracted for this type
                break;
            case XTI.XTI_LOCATION_TYPE_XYZ:
                requireLength(data, 10);
                this.lat = extractRelativeLatitude(data);
                this.lon = extractRelativeLongitude(data);
                this.height = extractRelativeHeight(data);
                // Everything after the 10 header bytes is state. A payload of exactly 10 bytes
                // yields an empty array.
                this.state = Arrays.copyOfRange(data, 10, data.length);
                break;
            case XTI.XTI_LOCATION_TYPE_GLOBAL_LLH:
                requireLength(data, 13);
                this.lat = extractFullLatitude(data);
                this.lon = extractFullLongitude(data);
                this.height = extractFullHeight(data);
                break;
        }
    }

    private static void requireLength(byte[] data, int length) {
        if (data.length < length) {
            throw new IllegalArgumentException("VTI payload too short: " + data.length
                    + " bytes, expected at least " + length);
        }
    }

    /**
     * Bytes 0 to 2 are little-endian, plus the low 6 bits of byte 3. That makes 30 bits, so the
     * result is never negative.
     */
    private int extractOtid(byte[] data) {
        int otid = 0;

        // byte 0
        otid |= (data[0] << 24) >>> 24;
        // byte 1
        otid |= (data[1] << 24) >>> (16);
        // byte 2
        otid |= (data[2] << 24) >>> (8);
        // byte 3, 6 bits for OTID
        int b3 = data[3] & 0x3F;
        // These land in bits 24 to 29. The top two bits of byte 3 hold the location type and are
        // masked off above.
        otid |= b3 << 24;

        return otid;
    }

    /**
     * The 28-bit latitude is byte 4 (lowest), then bytes 5 and 6, then the low nibble of byte 7 as
     * bits 24 to 27.
     */
    private double extractFullLatitude(byte[] data) {
        // Latitude
        int latsb = 0;
        latsb |= (data[7] & 0x0F) << 24;
        latsb |= (data[6] & 0xFF) << 24 >>> 8;
        latsb |= (data[5] & 0xFF) << 24 >>> 16;
        latsb |= (data[4] & 0xFF) << 24 >>> 24;
        // If the most significant sign bit is set, flip ON all the leftover bits
        if((latsb & (1<<27)) != 0) {
            // Bit 27 is the sign. For example, 0x0FFFFFFF becomes -1, i.e. -0.000001. The field
            // spans about ±134.2.
            latsb |= (0xF << 28);
        }
        return latsb / LOCATION_DIVISOR;
    }

    /**
     * The 29-bit longitude is the high nibble of byte 7 (bits 0 to 3), bytes 8 to 10 (bits 4 to
     * 27), and bit 0 of byte 11 (bit 28). It spans about ±268.4.
     */
    private double extractFullLongitude(byte[] data) {
        long lonsb = 0;
        lonsb |= ((data[11] & 0xFFL) & 0x01L) << 32 >>> 4;
        lonsb |= (data[10] & 0xFFL) << 32 >>> 12;
        lonsb |= (data[9] & 0xFFL) << 32 >>> 20;
        lonsb |= (data[8] & 0xFFL) << 32 >>> 28;
        lonsb |= ((data[7] & 0xFFL) & 0xF0L) << 32 >>> 36;

        // Sign-extend the 29-bit value
        if((lonsb & (1<<28)) != 0) {
            // Bit 28 is the sign. Filling bits 28 to 63 makes the long negative, so 0x1FFFFFFF
            // becomes -1.
            lonsb |= 0xFFFFFFFFF0000000L;
        }
        return lonsb / LOCATION_DIVISOR;
    }

    /**
     * The 15-bit height uses the upper seven bits of byte 11 as bits 0 to 6 and byte 12 as bits 7
     * to 14. Bit 0 of byte 11 belongs to longitude.
     */
    private double extractFullHeight(byte[] data) {
        int height = 0;
        height |= (data[12] & 0xFF) << 7;
        height |= (data[11] & 0xFE) >> 1;

        // Check for 2s complement (signed integer, sign at bit 14) and read it as such
        if((height & 0x4000) != 0) {
            return (height - 32768) / HEIGHT_DIVISOR;
        } else {
            return height / HEIGHT_DIVISOR;
        }
    }


    // Extracts the latitude from the two bytes at offset 4
    private double extractRelativeLatitude(byte[] data) {
        double lat = twoBytesToInt(data, 4);
        return lat / this.LOCATION_DIVISOR;
    }

    // Extracts the longitude from the two bytes at offset 6
    private double extractRelativeLongitude(byte[] data) {
        double lon = twoBytesToInt(data, 6);
        return lon / this.LOCATION_DIVISOR;
    }

    // Extracts the height from the two bytes at offset 8
    private double extractRelativeHeight(byte[] data) {
        double height = twoBytesToInt(data, 8);
        return height / this.HEIGHT_DIVISOR;
    }

    // Converts 2 little-endian bytes into a signed integer
    private int twoBytesToInt(byte[] data, int offset) {
        int newInt = 0;
        // The byte at offset is the low byte. For example, 0x10, 0x27 gives 0x2710 = 10000, a
        // relative latitude of 0.01.
        newInt |= (data[offset+1] & 0xFF) << 8;
        newInt |= (data[offset] & 0xFF);
        if(newInt >= 32768) { // Check for 2s complement (signed integer)
            return newInt - 65536;
        }
        return newInt;
    }

    @Override
    public long getXtid() {
        return this.otid;
    }

    @Override
    public byte[] toRawPayload() {
        // Types NONE and DELTA keep this 13-byte array with only the header filled, so bytes 4 to
        // 12 stay zero.
        byte[] payload = new byte[13];

        // Serialize lat/lon based on location type

        // Depending on the location type we'll have a different number of values stored. Initialize
        // the proper sized byte array based on what the location type was initialized with.
        switch(locationType) {
            case XTI.XTI_LOCATION_TYPE_DELTA:
                break;
            case XTI.XTI_LOCATION_TYPE_XYZ:
                // 10 header bytes followed by the state
                payload = new byte[10 + state.length];
                break;
            case XTI.XTI_LOCATION_TYPE_GLOBAL_LLH:
                payload = new byte[13];
                break;
            case XTI.XTI_LOCATION_TYPE_NONE:
                break;
        }

        // The first 30 bits hold the OTID
        payload[0] = (byte) (otid & 0xFF);
        payload[1] = (byte) ((otid >>> 8) & 0xFF);
        payload[2] = (byte) ((otid >>> 16) & 0xFF);

        // The top two bits of byte 3 contain the location type
        payload[3] = (byte) ((otid >>> 24) & 0x3F);
        // locationType must be 0 to 3. A larger value shifts past bit 7 and is lost in the byte
        // cast.
        payload[3] = (byte) (payload[3] | (locationType << 6));

        switch (locationType) {
            case XTI.XTI_LOCATION_TYPE_XYZ: {
                // lat
                int latsb = (int)(lat * LOCATION_DIVISOR);
                payload[4] = (byte)(latsb & 0xFF);
                payload[5] = (byte)((latsb >>> 8) & 0xFF);

                // lon
                int lonsb = (int)(lon * LOCATION_DIVISOR);
                payload[6] = (byte)(lonsb & 0xFF);
                payload[7] = (byte)((lonsb >>> 8) & 0xFF);

                // Height
                int height = (int)(this.height * this.HEIGHT_DIVISOR);
                payload[8] = (byte)(height & 0xFF);
                payload[9] = (byte)((height >>> 8) & 0xFF);

                // Insert any state if there is any
                System.arraycopy(this.state, 0, payload, 10, this.state.length);
                break;
            }
            case XTI.XTI_LOCATION_TYPE_GLOBAL_LLH: {
                // lat
                int latsb = (int)(lat * LOCATION_DIVISOR);
                // The cast truncates toward zero. For example, -33.8688 becomes -33868800, and its
                // low 28 bits fill bytes 4 to 6 plus the low nibble of byte 7.
                payload[4] = (byte)(latsb & 0xFF);
                payload[5] = (byte)((latsb >>> 8) & 0xFF);
                payload[6] = (byte)((latsb >>> 16) & 0xFF);
                // This plain assignment must precede the longitude nibble being ORed into byte 7.
                payload[7] = (byte)((latsb >>> 24) & 0x0F);

                // lon
                int lonsb = (int)(lon * LOCATION_DIVISOR);
                // Longitude's low nibble shares byte 7 with latitude's top nibble.
                payload[7] |= (byte)((lonsb & 0x0F) << 4);
                payload[8] = (byte)((lonsb >>> 4) & 0xFF);
                payload[9] = (byte)((lonsb >>> 12) & 0xFF);
                payload[10] = (byte)((lonsb >>> 20) & 0xFF);
                // This sets byte 11 to longitude bit 28 alone. Height is ORed in afterwards, so
                // this order must stay.
                payload[11] = (byte)((lonsb >>> 28) & 0x01);

                // Height
                int height = (int)(this.height * this.HEIGHT_DIVISOR);
                // The byte cast puts height bits 0 to 6 into bits 1 to 7, leaving bit 0 for
                // longitude. For example, height 12.3 is sent as 123.
                payload[11] |= (byte)(height << 1);
                payload[12] = (byte)((height >>> 7) & 0xFF);
                break;
            }
            case XTI.XTI_LOCATION_TYPE_NONE:
                break;
        }
        return payload;
    }

    public double getLat() {
        return this.lat;
    }

    public double getLon() {
        return this.lon;
    }

    public double getHeight() {
        return this.height;
    }

    public int getLocationType() { return this.locationType; }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * This returns the stored array itself, so changes by the caller appear in later payloads.
     */
    public byte[] getState() {
        return this.state;
    }

    public int getType() {
        return VTI.TYPE;
    }
}
