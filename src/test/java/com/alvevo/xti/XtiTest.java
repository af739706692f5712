/*
 * Checks that DeviceApiXti turns its XTID, state bytes and a position into OTI and VTI payloads
 * that OTI and VTI read back. It also checks the neighbour tables of XtiEntry, which are held per
 * payload type and keyed by MAC. The device() helper sets up the same XTID and states each time,
 * so every payload test starts from the same device. The table test covers reuse of a slot for a
 * known MAC, replacement when the table is full, and the lookups by UUID, by index and by the top
 * bits of an XTID.
 */
package com.alvevo.xti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class XtiTest {
    /**
     * DELTA is the tolerance, in degrees or metres, for coordinates that pass through the
     * fixed-point payload.
     */
    private static final double LAT = -33.868812, LON = 151.209295, DELTA = 1e-6;
    private static final byte[] STATES = {9, 8, 0, 0, 7};
    private static final UUID MAC = new UUID("D8:97:90:12:34:56");

    private static DeviceApiXti device() {
        DeviceApiXti device = new DeviceApiXti(2, 2);
        // 2^30 is refused as an XTID, while 123456 is taken.
        assertFalse(device.setXtid(1L << 30));
        assertTrue(device.setXtid(123456));
        // 65 state bytes are refused.
        assertFalse(device.setXtiState(new byte[65]));
        assertTrue(device.setXtiState(new byte[] {9, 8}));
        // Writing {7} at index 4 fills the gap with zeros, giving {9, 8, 0, 0, 7}.
        assertTrue(device.setXtiStateField(new byte[] {7}, 4));
        assertArrayEquals(STATES, device.getStates());
        return device;
    }

    @Test
    public void otiPayloadsReadBack() throws Exception {
        byte[] full = device().generateXtiPayload(OTI.TYPE, 3, LAT, LON, -430.5);
        // The location type can be read from the raw bytes without building an OTI.
        assertEquals(3, OTI.getLocationTypeFromRawPayload(full));
        OTI oti = new OTI(MAC, full);
        assertEquals(123456, oti.getXtid());
        assertEquals(LAT, oti.getLat(), DELTA);
        assertEquals(LON, oti.getLon(), DELTA);
        assertEquals(-430.5, oti.getHeight(), DELTA);
        assertArrayEquals(STATES, oti.getStates());

        byte[] relative = device().generateXtiPayload(OTI.TYPE, 2, LAT, LON, 58.3);
        assertEquals(2, OTI.getLocationTypeFromRawPayload(relative));
        // A type 2 payload only reads back with a reference position; -33.87, 151.21 is near the
        // true one, and the full coordinates still come back within DELTA.
        oti = new OTI(MAC, relative, -33.87, 151.21);
        assertEquals(123456, oti.getXtid());
        assertEquals(LAT, oti.getLat(), DELTA);
        assertEquals(LON, oti.getLon(), DELTA);
        assertEquals(58.3, oti.getHeight(), DELTA);
        assertArrayEquals(STATES, oti.getStates());

        JSONObject json = new JSONObject(oti.toJson());
        assertEquals("D8:97:90:12:34:56", json.getString("UUID"));
        assertEquals("XTI_LOCATION_TYPE_XYZ", json.getString("Location Type"));
        assertEquals(new JSONArray("[9, 8, 0, 0, 7]").toString(), json.getJSONArray("States").toString());
    }

    @Test
    public void vtiPayloadsReadBack() {
        // XYZ keeps only the low 16 bits of each coordinate, signed, so LAT and LON come back as
        // small numbers rather than the originals.
        VTI xyz = new VTI(device().generateXtiPayload(VTI.TYPE, XTI.XTI_LOCATION_TYPE_XYZ, LAT, LON, 58.3));
        assertEquals(XTI.XTI_LOCATION_TYPE_XYZ, xyz.getLocationType());
        assertEquals(123456, xyz.getXtid());
        // The low 16 bits of each coordinate, signed
        assertEquals(0.013300, xyz.getLat(), DELTA);
        assertEquals(0.017743, xyz.getLon(), DELTA);
        assertEquals(58.3, xyz.getHeight(), DELTA);
        assertArrayEquals(STATES, xyz.getState());

        byte[] llhPayload = device().generateXtiPayload(VTI.TYPE, XTI.XTI_LOCATION_TYPE_GLOBAL_LLH, LAT, LON, -430.5);
        VTI llh = new VTI(llhPayload);
        assertEquals(XTI.XTI_LOCATION_TYPE_GLOBAL_LLH, llh.getLocationType());
        // GLOBAL_LLH carries the full coordinates and a negative height.
        assertEquals(LAT, llh.getLat(), DELTA);
        assertEquals(LON, llh.getLon(), DELTA);
        assertEquals(-430.5, llh.getHeight(), DELTA);

        VTI none = new VTI(device().generateXtiPayload(VTI.TYPE, XTI.XTI_LOCATION_TYPE_NONE, LAT, LON, 0));
        assertEquals(XTI.XTI_LOCATION_TYPE_NONE, none.getLocationType());
        assertEquals(123456, none.getXtid());

        try {
            // A GLOBAL_LLH payload cut to 12 bytes is too short to read and throws
            // IllegalArgumentException.
            new VTI(Arrays.copyOf(llhPayload, 12));
            throw new AssertionError("a short GLOBAL_LLH payload was read");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void neighbourTables() {
        // With (2, 2), the OTI table here is full after two MACs.
        DeviceApiXti device = new DeviceApiXti(2, 2);
        UUID first = new UUID(1), second = new UUID(2), third = new UUID(3);
        // The returned entry records the slot it went into, so the first two MACs get slots 0 and
        // 1.
        XtiEntry firstEntry = device.insertXtiPayload(first, -40, 1000, new OTI(first, 0x3F000001, 0, 0, 0, 3, STATES));
        XtiEntry secondEntry = device.insertXtiPayload(second, -50, 2000, new OTI(second, 0x3F000002, 0, 0, 0, 3, STATES));
        assertEquals(0, firstEntry.xtiIndex);
        assertEquals(1, secondEntry.xtiIndex);

        // A MAC already held keeps its slot
        assertSame(secondEntry, device.insertXtiPayload(second, -60, 3000, new OTI(second, 0x3F000003, 0, 0, 0, 3, STATES)));
        // The entry for the known MAC is updated in place and keeps slot 1.
        assertEquals(-60, secondEntry.rssi);

        // The table is full: the oldest slot goes to the new MAC
        XtiEntry thirdEntry = device.insertXtiPayload(third, -70, 4000, new OTI(third, 0x01000000, 0, 0, 0, 3, STATES));
        assertEquals(0, thirdEntry.xtiIndex);
        assertNull(device.getXtiEntryByUuid(OTI.TYPE, first));
        assertSame(secondEntry, device.getXtiEntryByUuid(OTI.TYPE, second));
        assertSame(thirdEntry, device.getXtiEntryByIndex(OTI.TYPE, 0));

        // The top 6 of 30 bits matched, then the search resumed past the match
        assertSame(secondEntry, device.getXtiEntryByXtid(OTI.TYPE, 0x3F000000, 6, 0));
        assertNull(device.getXtiEntryByXtid(OTI.TYPE, 0x3F000000, 6, 2));
        assertSame(thirdEntry, device.getXtiEntryByXtid(OTI.TYPE, 0x01000000, 30, 0));
        // Bit counts of 0 and 31 both find nothing, even for an exact XTID.
        assertNull(device.getXtiEntryByXtid(OTI.TYPE, 0x01000000, 0, 0));
        assertNull(device.getXtiEntryByXtid(OTI.TYPE, 0x01000000, 31, 0));

        XtiEntry vtiEntry = new XtiEntry();
        vtiEntry.uuid = first;
        vtiEntry.xti = new VTI(77, 0, 0, 0, XTI.XTI_LOCATION_TYPE_NONE, new byte[0]);
        // A VTI entry goes to the VTI table, so the OTI table still holds no entry for the first
        // MAC.
        device.insertXtiEntry(vtiEntry);
        assertEquals(77, device.getXtiEntryByIndex(VTI.TYPE, 0).xti.getXtid());
        assertNull(device.getXtiEntryByUuid(OTI.TYPE, first));
    }
}
