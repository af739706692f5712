package com.alvevo.xti;

// Records an XTI together with the time it was seen, its RSSI and the UUID it was advertised from.

public class XtiEntry {
    /**
     * Plain public fields; nothing here sets or checks them.
     */
    public UUID uuid;
    public XTI xti;
    public long epochTimeMs;
    public int rssi;
    public long xtiIndex;
}
