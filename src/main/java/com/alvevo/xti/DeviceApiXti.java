package com.alvevo.xti;

import java.util.ArrayList;

/**
 * Keeps one fixed-size table per XTI type (OTI.TYPE and VTI.TYPE), plus this device's own xtid and
 * state bytes, which generateXtiPayload uses for outgoing payloads.
 */
public class DeviceApiXti {

    private XtiTable otiTable;
    private XtiTable vtiTable;

    private long xtid;
    private ArrayList<Byte> states;

    private static final int XTI_STATES_LENGTH_MAX = 64;
    private static final int XTI_XTID_MASK = 0x3fffffff;

    public DeviceApiXti(int otiCapacity, int vtiCapacity) {
        //Init the otiTable and vtiTable with their set capacity
        otiTable = new XtiTable(otiCapacity);
        vtiTable = new XtiTable(vtiCapacity);
    }

    /**
     * The type must be OTI.TYPE or VTI.TYPE, since other types give a null table that
     * getAvailableEntry cannot use. A MAC already in the table reuses its slot, so the returned
     * object is the same instance handed out before and is overwritten in place.
     */
    public XtiEntry insertXtiPayload(UUID mac, int rssi, long epochTimeMs, XTI xti) {

        XtiTable table = getXtiTable(xti.getType());
        int index = getAvailableEntry(table, mac);

        XtiEntry entry = table.xtiEntries[index];
        entry.xtiIndex = index;
        // Resetting the age marks the slot newest, so it is evicted last.
        table.entryAges[index] = 0;

        entry.xti = xti;
        entry.epochTimeMs = epochTimeMs;
        entry.rssi = rssi;
        entry.uuid = mac;

        return entry;

    }

    public boolean setXtid(long xtid){
        // Only 0 to 2^30-1 is accepted. The complement of the int mask sign-extends, so any bit
        // from 30 up, including a negative long, is rejected and the old xtid is kept.
        if ((xtid & (~XTI_XTID_MASK)) != 0)
            return false;

        this.xtid = xtid;
        return true;
    }

    public long getXtid(){
        return this.xtid;
    }

    /**
     * Needs setXtiState or setXtiStateField to have run first.
     */
    public byte[] getStates() {
        byte[] stateBytes = new byte[states.size()];
        for (int i = 0; i < states.size(); i++) {
            stateBytes[i] = states.get(i);
        }
        return stateBytes;

    }

    /**
     * Replaces all state bytes. Over 64 bytes returns false and keeps the old ones.
     */
    public boolean setXtiState(byte[] states){
        if (states.length > XTI_STATES_LENGTH_MAX)
            return false;

        this.states = new ArrayList<Byte>();
        for (int i = 0; i < states.length; i++)
            this.states.add(states[i]);

        return true;
    }

    public boolean setXtiStateField(byte[] states, int startingIndex){

        if ((startingIndex + states.length) > XTI_STATES_LENGTH_MAX)
            return false;

        if (this.states == null)
            this.states = new ArrayList<Byte>();

        // Bytes between the old end and startingIndex become zero. Example: with 2 bytes held,
        // writing 3 at index 4 grows the list to 7, with indices 2 and 3 zeroed.
        if ((startingIndex + states.length) > this.states.size()){
            for (int i = this.states.size(); i < (startingIndex + states.length); i ++)
                this.states.add((byte) 0);
        }

        for(int i = 0; i < states.length; i ++)
            this.states.set(startingIndex + i, states[i]);

        return true;
    }



    /*
     * Finds a relevant entry in the XTI table that contains a given XTID.
     *
     * @return the entry, otherwise null if not found.
     */
    public XtiEntry getXtiEntryByXtid(int xtiType, long xtid, int bitsToMatch, int startingIndex) {

        XtiTable table = getXtiTable(xtiType);

        if (table == null)
            return null;

        int maxBitMask;

        switch (xtiType) {
            case VTI.TYPE:
                maxBitMask = VTI.VTID_NUM_BITS;
                break;
            case OTI.TYPE:
                maxBitMask = OTI.OTID_NUM_BITS;
                break;
            default:
                maxBitMask = 0;
                break;
        }

        // This is the shift that leaves only the top bitsToMatch bits of the id width (62 bits for
        // type 2, 30 for OTI). Example: an OTI with bitsToMatch 10 shifts by 20 and compares 10
        // bits. Zero bits, or more bits than the width, return null.
        maxBitMask = maxBitMask - bitsToMatch;

        if ((bitsToMatch <= 0) || ((maxBitMask < 0)))
            return null;

        long xtidToMatch = xtid >> (maxBitMask);

        // Passing a found entry's xtiIndex + 1 resumes the search after that match.
        for (int i = startingIndex; i < table.maxEntries; i++) {

            if (table.xtiEntries[i] == null)
                continue;

            if ((table.xtiEntries[i].xti.getXtid() >>> (maxBitMask)) == xtidToMatch)
                return table.xtiEntries[i];

        }

        return null;
    }

    /* Finds an existing entry of the given XTI type that has the given MAC/UUID
     *
     * @return the entry, otherwise null if was not found.
     */
    public XtiEntry getXtiEntryByUuid(int xtiType, UUID uuid) {

        XtiTable table = getXtiTable(xtiType);

        if (table == null)
            return null;

        for (int i = 0; i < table.maxEntries; i++) {

            if (table.xtiEntries[i] == null)
                continue;

            if (table.xtiEntries[i].uuid.equals(uuid))
                return table.xtiEntries[i];

        }

        return null;
    }

    /**
     * index must lie in 0..capacity-1. An empty slot returns null.
     */
    public XtiEntry getXtiEntryByIndex(int xtiType, int index) {

        XtiTable table = getXtiTable(xtiType);

        if (table == null)
            return null;

        return table.xtiEntries[index];
    }

    /**
     * rssi is not copied, so a reused slot keeps its earlier rssi.
     */
    public void insertXtiEntry(XtiEntry entryToInsert) {

        XtiTable table = getXtiTable(entryToInsert.xti.getType());

        int index = getAvailableEntry(table, entryToInsert.uuid);

        XtiEntry entry = table.xtiEntries[index];
        entry.xtiIndex = index;
        table.entryAges[index] = 0;

        entry.xti = entryToInsert.xti;
        entry.uuid = entryToInsert.uuid;
        entry.epochTimeMs = entryToInsert.epochTimeMs;

    }

    public byte[] generateXtiPayload(int xtiType, int locationType, double lat, double lon, double height) {

        XTI xti;
        byte[] stateBytes = {};

        // Copied so the new XTI holds a snapshot. With no states set it gets an empty array.
        if (states != null)
            stateBytes = getStates();


        switch (xtiType) {
            case OTI.TYPE:
                xti = new OTI(null, xtid, lat, lon, height, locationType, stateBytes);
                break;
            case VTI.TYPE:
                xti = new VTI(xtid, lat, lon, height, locationType, stateBytes);
                break;
            default:
                return null;
        }

        return xti.toRawPayload();
    }

    private XtiTable getXtiTable(int xtiType){

        XtiTable table;

        switch (xtiType){
            case OTI.TYPE:
                table = otiTable;
                break;
            case VTI.TYPE:
                table = vtiTable;
                break;
            default:
                table = null;
        }

        return table;
    }

    /**
     * Ties go to the lowest index, and all-zero ages pick slot 0. Example: a fresh table gives
     * slot 0 first; ages are then [0,1,1,...], so the next call takes slot 1. Slots therefore fill
     * in order before any eviction.
     */
    private int getAvailableEntry(XtiTable table, UUID uuidOfEntryToLookFor) {
        int targetIndex = 0;
        long maxAge = 0;

        // Check if the uuid is already in one of the entries
        for (int i = 0; i < table.maxEntries; i++) {
            // A match returns before any age changes, so updating a known UUID does not age the
            // others.
            if (table.xtiEntries[i] != null && table.xtiEntries[i].uuid.equals(uuidOfEntryToLookFor))
                return i;

        }

        // Determine the oldest entry
        for (int i = 0; i < table.maxEntries; i++) {

            if (table.entryAges[i] > maxAge) {
                maxAge = table.entryAges[i];
                targetIndex = i;
            }

            table.entryAges[i]++;
        }

        // Create the entry if the slot is still empty
        if (table.xtiEntries[targetIndex] == null) {
            table.xtiEntries[targetIndex] = new XtiEntry();
        }

        return targetIndex;

    }

    class XtiTable {

        public XtiEntry[] xtiEntries;
        public long[] entryAges;

        public int maxEntries;

        public XtiTable(int maxEntries) {
            this.maxEntries = maxEntries;
            xtiEntries = new XtiEntry[maxEntries];
            entryAges = new long[maxEntries];
        }
    }


}
