/*
 * Represents one OTI record (a 30-bit id, latitude, longitude, height, a location type and
 * trailing state bytes) and converts it to and from a byte payload. The two parsing constructors
 * read the two layouts that toRawPayload writes. The global layout packs a 28-bit latitude and a
 * 29-bit longitude in millionths of a degree and a 15-bit height in tenths, with states from byte
 * 13. The XYZ layout keeps only the low 16 bits of each, with states from byte 10. For XYZ the
 * caller passes a reference latitude and longitude from which the dropped high bits are restored,
 * and getLocationTypeFromRawPayload reads the two type bits that tell which constructor fits.
 */
package com.alvevo.xti;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTI extends XTI {

    public static final int TYPE = 0x01;
    /**
     * Width of the id field, held in bytes 0-2 and the low six bits of byte 3; DeviceApiXti shifts
     * ids by this width when matching leading bits.
     */
    public static final int OTID_NUM_BITS = 30;

    private UUID uuid;

    private long otid = 0;
    private double lat = 0, lon = 0, height = 0;
    private int locationType = 0;
    /**
     * Bytes after the location fields, kept as the array passed in or copied from the payload;
     * toRawPayload needs it non-null.
     */
    private byte[] states;

    /**
     * Coordinates travel as whole millionths of a degree, e.g. 45.5 becomes 45500000.
     */
    private final double LOCATION_DIVISOR = (Math.pow(10, 6));
    /**
     * Height travels in tenths, e.g. 12.3 becomes 123.
     */
    private final double HEIGHT_DIVISOR = 10;

    public OTI(UUID uuid, long otid, double lat, double lon, double height, int locationType, byte[] states) {
        this.uuid = uuid;
        this.locationType = locationType;
        this.otid = otid;
        this.lat = lat;
        this.lon = lon;
        this.height = height;
        this.states = states;
    }

    /*
     * Parses a payload that carries a full latitude/longitude
     */
    public OTI(UUID uuid, byte[] payload) {

        // The type comes from the chosen constructor, not from the type bits of byte 3.
        this.locationType = XTI_LOCATION_TYPE_GLOBAL_LLH;

        this.uuid = uuid;
        this.otid = extractOtid(payload);
        this.lat = extractFullLatitude(payload);
        this.lon = extractFullLongitude(payload);
        this.height = extractFullHeight(payload);
        // The payload must hold at least 13 bytes; exactly 13 leaves no states.
        this.states = Arrays.copyOfRange(payload, 13, payload.length);

    }

    /*
     * Parses a payload whose location is relative, disambiguated with the given latitude/longitude
     */
    public OTI(UUID uuid, byte[] payload, double latUvti, double lonUvti) {

        this.locationType = XTI_LOCATION_TYPE_XYZ;

        this.uuid = uuid;

        // Reference coordinates scaled to millionths, truncated toward zero by the cast.
        long latUvti64Scaled = (long) (latUvti * LOCATION_DIVISOR);
        long lonUvti64Scaled = (long) (lonUvti * LOCATION_DIVISOR);

        // The mask keeps only the 16 transmitted bits, dropping the sign extension that
        // twoBytesToInt added.
        long latRelative64Scaled = ((long) (extractRelativeLatitude(payload) * LOCATION_DIVISOR) & 0xFFFF);
        // The candidate joins these low bits to the reference's high bits, and getMostPlausibleLoc
        // moves it by 65536 if that lands nearer. With reference 1000000 and low bits 0xFFF0, the
        // candidate 1048560 is 48560 away but 983024 is only 16976 away, giving 0.983024 degrees.
        // The true value is recovered whenever it lies within 32768 millionths of the reference.
        long lonRelative64Scaled = ((long) (extractRelativeLongitude(payload) * LOCATION_DIVISOR) & 0xFFFF);

        /* Remove the 2 right most bytes from the  vti location */
        long latXtiAbsolute = getMostPlausibleLoc(latRelative64Scaled | (latUvti64Scaled & (~0xFFFFl)), latUvti64Scaled);

        this.lat = ((double) latXtiAbsolute) / LOCATION_DIVISOR;

        long lonXtiAbsolute = getMostPlausibleLoc(lonRelative64Scaled | (lonUvti64Scaled & (~0xFFFFl)), lonUvti64Scaled);

        this.lon = ((double) lonXtiAbsolute) / LOCATION_DIVISOR;

        this.otid = extractOtid(payload);
        this.height = extractRelativeHeight(payload);
        // States start right after the 10-byte XYZ header.
        this.states = Arrays.copyOfRange(payload, 10, payload.length);
    }

    /**
     * @return The location type as specified in the payload
     */
    public static int getLocationTypeFromRawPayload(byte[] payload) {
        // Adding 256 and taking the remainder turns the signed byte into 0 to 255; the shift keeps
        // the top two bits, so the result is 0 to 3.
        return ((payload[3] + 256) % 256) >>> 6;
    }

    /**
     * Picks whichever of the input, the input plus 65536 and the input minus 65536
     * lies closest to the guess.
     * @param fullInputVar Variable to calculate the most likely
     * @param fullGuessVar What the variable is expected to be.
     * @return - most likely estimate of state
     */
    private long getMostPlausibleLoc(long fullInputVar, long fullGuessVar){

        long varX = fullInputVar;
        long varX1 = varX + 65536;
        long varX2 = varX - 65536;

        long delVarX = Math.abs(varX - fullGuessVar);
        long delVarX1 = Math.abs(varX1 - fullGuessVar);
        long delVarX2 = Math.abs(varX2 - fullGuessVar);

        // The map is keyed by distance, so on an exact tie the candidate put later wins: the
        // plus-65536 or minus-65536 one over the input.
        HashMap<Long, Long> map = new HashMap<>();

        map.put(delVarX, varX);
        map.put(delVarX1, varX1);
        map.put(delVarX2, varX2);

        /* Find the minimum difference */
        long[] varXsArray = new long[]{delVarX, delVarX1, delVarX2};
        // After sorting, the first element is the smallest distance.
        Arrays.sort(varXsArray);

        return map.get(varXsArray[0]);


    }


    /**
     * Extracts the 30 bit OTID as specified in the payload
     * @param payload The generated payload to extract the otid from
     * @return the 30 bit otid
     */
    private int extractOtid(byte[] payload) {

        // Each shift pair, such as <<24 then >>>24, strips the sign extension of a byte; the low
        // six bits of byte 3 supply bits 24 to 29, its top two bits being the location type.
        return (((payload[0] << 24) >>> 24) | ((payload[1] << 24) >>> 16) | ((payload[2] << 24) >>> 8))
                | (((payload[3]  & 0x3F) << 24));

    }

    private double extractFullLatitude(byte[] payload) {


        // Byte 4 gives bits 0-7, bytes 5 and 6 the next two bytes, and the low nibble of byte 7
        // bits 24-27, making a 28-bit value.
        int latInt = ((payload[7] & 0xF) << 24)
                | ((payload[6]) << 24) >>> 8
                | ((payload[5]) << 24) >>> 16
                | ((payload[4]) << 24) >>> 24;

        // Bit 27 is the sign; filling the top four bits makes the int negative, e.g. a raw
        // 0x0FFFFFFF becomes -1.
        long signInt = (0x08000000l) & latInt;

        if (signInt != 0) {
            latInt = 0xF0000000 | latInt;
        }

        return ((double) latInt) / LOCATION_DIVISOR;

    }

    private double extractFullLongitude(byte[] payload) {

        // The 29-bit longitude runs from the high nibble of byte 7 (bits 0-3) through bytes 8 to
        // 10 up to bit 0 of byte 11 (bit 28).
        long lonLong = ((payload[11] & 1l) << 32) >>> 4
                | ((payload[10] & 0xFFl) << 32) >>> 12
                | ((payload[9] & 0xFFl) << 32) >>> 20
                | ((payload[8] & 0xFFl) << 32) >>> 28       //Byte 8 goes to second
                | ((payload[7] & 0xF0l) << 32) >>> 36;      //Byte 7 goes to first

        // Bit 28 is the sign, extended across the upper bits of the long.
        long signLong = (0x010000000l) & lonLong;

        if (signLong != 0) {
            lonLong = 0xFFFFFFFFF0000000l | lonLong;
        }

        return ((double) lonLong) / LOCATION_DIVISOR;

    }

    private double extractFullHeight(byte[] payload) {

        // Height takes bits 1-7 of byte 11 as its low seven bits and byte 12 as bits 7-14, a
        // 15-bit value whose sign is bit 14.
        int heightInt = ((payload[12] & 0xFF) << 7) | ((payload[11] & 0xFE) >> 1);
        int signHeight = (0x4000 & heightInt);

        if (signHeight != 0) {
            heightInt |= 0xFFFF8000;
        }

        return ((double) heightInt) / HEIGHT_DIVISOR;
    }

    private double extractRelativeLatitude(byte[] payload) {
        // Relative fields are signed 16-bit little-endian values at bytes 4-5, 6-7 and 8-9.
        double num = twoBytesToInt(payload, 4);
        return num / LOCATION_DIVISOR;
    }

    private double extractRelativeLongitude(byte[] payload) {
        double num = twoBytesToInt(payload, 6);
        return num / LOCATION_DIVISOR;
    }

    private double extractRelativeHeight(byte[] payload) {
        double height = twoBytesToInt(payload, 8);
        return height / HEIGHT_DIVISOR;
    }

    /**
     * Converts two little endian bytes into an integer. Handles the sign as well
     */
    private int twoBytesToInt(byte[] payload, int byteOffset) {
        byte msb = payload[byteOffset + 1];
        byte lsb = payload[byteOffset + 0];

        int num = ((msb & 0xFF) << 8) | (lsb & 0xFF);
        int signInt = 0x8000 & num;

        // E.g. bytes 0x30 then 0xFF give 0xFF30, which the sign fill turns into -208.
        if (signInt != 0) {
            num |= 0xFFFF0000;
        }

        return num;

    }

    /**
     * Returns the OTID of this OTI
     */
    public long getXtid() {
        return otid;
    }

    /**
     * Returns the raw payload based on the set locations
     */
    public byte[] toRawPayload() {

        // An unknown location type keeps this 13-byte array with only the id header filled and no
        // states.
        byte[] payload = new byte[13];

        switch (locationType) {
            case XTI_LOCATION_TYPE_GLOBAL_LLH:
                payload = new byte[13 + states.length];
                break;
            case XTI_LOCATION_TYPE_XYZ:
                payload = new byte[10 + states.length];
                break;
            default:
                break;
        }

        payload[0] = (byte) (otid & 0xff);
        payload[1] = (byte) ((otid >>> 8) & 0xff);
        payload[2] = (byte) ((otid >>> 16) & 0xff);
        // The two type bits sit above the six high id bits, as getLocationTypeFromRawPayload and
        // extractOtid expect.
        payload[3] = (byte) (locationType << 6 | (otid >>> 24) & 0x3f);

        if (locationType == XTI_LOCATION_TYPE_XYZ) {

            // Only the low 16 bits of each scaled absolute value are sent; a reader restores the
            // rest from its own reference position.
            int latTemp = (int) (lat * LOCATION_DIVISOR);

            payload[4] = (byte) (latTemp);
            payload[5] = (byte) (latTemp >>> 8);

            int lonTemp = (int) (lon * LOCATION_DIVISOR);

            payload[6] = (byte) (lonTemp);
            payload[7] = (byte) (lonTemp >>> 8);

            int heightTemp = (int) (height * HEIGHT_DIVISOR);

            payload[8] = (byte) (heightTemp);
            payload[9] = (byte) (heightTemp >>> 8);

            System.arraycopy(states, 0, payload, 10, states.length);


        } else if (locationType == XTI_LOCATION_TYPE_GLOBAL_LLH) {

            // Scaling truncates toward zero; bits above 27 are masked off in byte 7.
            int latTemp = (int) (lat * LOCATION_DIVISOR);

            payload[4] = (byte) (latTemp);
            payload[5] = (byte) (latTemp >>> 8);
            payload[6] = (byte) (latTemp >>> 16);
            payload[7] = (byte) (((latTemp >>> 24) & 0xF));

            int lonTemp = (int) (lon * LOCATION_DIVISOR);

            // The byte cast keeps the low four longitude bits, which fill the high nibble of byte
            // 7 beside the latitude nibble.
            payload[7] |= (byte) (lonTemp << 4);
            payload[8] = (byte) (lonTemp >>> 4);
            payload[9] = (byte) (lonTemp >>> 12);
            payload[10] = (byte) (lonTemp >>> 20);
            // Only longitude bit 28 goes into bit 0 of byte 11.
            payload[11] = (byte) (((lonTemp >>> 28) & 1));

            int heightTemp = (int) (height * HEIGHT_DIVISOR);

            // Height bits 0-6 fill bits 1-7 of byte 11 and bits 7-14 go to byte 12; e.g. 12.3
            // gives 123, so byte 11 gains 246 in its upper seven bits and byte 12 is 0.
            payload[11] |= (byte) (heightTemp << 1);
            payload[12] = (byte) (heightTemp >>> 7);

            System.arraycopy(states, 0, payload, 13, states.length);

        }


        return payload;
    }

    public String toJson() {

        JSONObject json = null;

        try {

            json = new JSONObject()
                    .put("Type", "OTI")
                    .put("Latitude", getLat())
                    .put("Longitude", getLon())
                    .put("Height", getHeight())
                    .put("States", new JSONArray(getStates()))
                    .put("Xtid", getXtid())
                    .put("UUID", uuid.toString())
                    .put("Location Type", XTI_LOCATION_TYPE_STRINGS[locationType]);

            return json.toString();

        } catch (JSONException e) {
            // Passes the JSONException on unchanged as an unchecked throw; the throw keyword only
            // tells the compiler the method ends here.
            throw sneakyThrow(e);
        }

    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getHeight() {
        return height;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setXtid(long otid) {

        this.otid = otid;

    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public void setStates(byte[] states) {
        this.states = states;
    }

    public byte[] getStates() {
        return states;
    }


    @Override
    public int getType() {
        return TYPE;
    }

    /*
     * Rethrows a checked exception unchanged without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the exception is thrown as is, with no wrapping or cast check.
        throw (T) thrown;
    }
}
