/*
 * Base for identifier packets: location-type and packet-type codes plus default id, empty payload
 * and type 0, which VTI overrides with its decoded values.
 */
package com.alvevo.xti;

public abstract class XTI {
    public static final int XTI_LOCATION_TYPE_NONE = 0;
    public static final int XTI_LOCATION_TYPE_DELTA = 1;
    public static final int XTI_LOCATION_TYPE_XYZ  = 2;
    public static final int XTI_LOCATION_TYPE_GLOBAL_LLH = 3;

    public static final int XTI_TYPE_OTI_PACKET_IDENTIFIER = 1;
    public static final int XTI_TYPE_VTI_PACKET_IDENTIFIER = 2;

    public static final int TYPE = 0;

    /**
     * Indexed by the location-type codes 0 to 3, so adding a code needs a matching name here.
     */
    public static final String[] XTI_LOCATION_TYPE_STRINGS = new String[] {
            "XTI_LOCATION_TYPE_NONE",
            "XTI_LOCATION_TYPE_DELTA",
            "XTI_LOCATION_TYPE_XYZ",
            "XTI_LOCATION_TYPE_GLOBAL_LLH"
    };

    public long getXtid() {
        return 0;
    }

    public byte[] toRawPayload() {
        return new byte[0];
    }

    public int getType() {
        return TYPE;
    }
}
