/*
 * Represents one TDF3 sensor record: the 12-bit ID and flag nibble decoded by TDF3Parser, optional
 * timing and array fields, dictionary details and the raw payload. setPhenomenaValues cuts that
 * payload into consecutive slices, one per phenomenon in list order. Phenomena must therefore be
 * added, as TDF3JSONMapper does, before values are set.
 */
package com.alvevo.tdf;

import java.util.ArrayList;
import java.util.List;

public class TDF3Sensor  {

    /**
     * Flags are the top nibble of the 16-bit ID word: raw 0x8003 gives flags 0x8 (a milliseconds
     * offset) and ID 3.
     */
    public static final int FLAG_BITS_POS = 12;
    public static final int FLAG_MASK = 0xF000; // 4 bits for flags
    public static final int ID_MASK = 0x00000FFF; // 12 bits for id
    /**
     * The time mask equals FLAG_TIMESTAMP, so a timestamp means both timing bits are set; 1000 and
     * 0100 are the single-bit cases.
     */
    public static final int FLAG_TIME_MASK = Integer.parseInt("1100", 2);
    public static final int FLAG_SEC_OFFSET = Integer.parseInt("0100", 2);
    public static final int FLAG_MS_OFFSET = Integer.parseInt("1000", 2);
    public static final int FLAG_TIMESTAMP = Integer.parseInt("1100", 2);
    public final static int FLAG_ARRAY_MASK = Integer.parseInt("0011", 2);
    public static final int FLAG_TEMPORAL_ARRAY = Integer.parseInt("0010", 2);
    public static final int FLAG_SPATIAL_ARRAY = Integer.parseInt("0001", 2);

    /**
     * Holds the raw word until the parser masks it to 0-4095.
     */
    private long Id;
    private int Flags;
    private String Name;
    /**
     * The parser copies exactly this many payload bytes.
     */
    private int ValueLength;
    private byte[] Value;
    private List<TDF3Phenomenon> Phenomena;
    /**
     * FosTime and the offset fields stay 0 when their flag is absent or the buffer was too short.
     */
    private int FosTime;
    private int MillisecondsOffset;
    private int SecondsOffset;
    private int TemporalOffset;
    private int TemporalArraySize;
    private int SpatialArraySize;

    public TDF3Sensor() {
        Phenomena = new ArrayList<>();
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public int getFlags() { return Flags; }

    public void setFlags(int flags) { Flags = flags; }

    public String getName() {
        return Name;
    }

    public void setName(String sensorType) {
        Name = sensorType;
    }

    public int getValueLength() {
        return ValueLength;
    }

    public void setValueLength(int valueLength) {
        this.ValueLength = valueLength;
    }

    public byte[] getValue() {
        return Value;
    }

    public void setValue(byte[] value) {
        this.Value = value;
    }

    public void setValueAndPhenomenaValues(byte[] sensorValue) throws TDF3Exception {
        // The sensor keeps the given array itself, while each phenomenon gets its own copied
        // slice.
        setValue(sensorValue);
        setPhenomenaValues(sensorValue);
    }

    /**
     * This loops through all of the phenomena for the sensor and assigns the phenomenon
     * value from the given sensorValue parameter (usually originated from TDF3Sensor.Value)
     * @param sensorValue the raw sensor value holding the phenomena values in order
     * @throws TDF3Exception when a phenomenon value can't be copied
     */
    public void setPhenomenaValues(byte[] sensorValue) throws TDF3Exception {
        // Phenomena with lengths 2 and 4 take bytes 0-1 and 2-5. Payload bytes beyond the sum are
        // ignored.
        int nextPhenomenonIndex = 0;
        for (TDF3Phenomenon phenomenon : getPhenomena()) {
            try {
                byte[] data = new byte[phenomenon.getValueLength()];
                System.arraycopy(sensorValue, nextPhenomenonIndex, data, 0, phenomenon.getValueLength());
                phenomenon.setValue(data);
                phenomenon.setSensor(this);
            } catch (Exception e) {
                throw new TDF3Exception("Error setting phenomenon values: " + e.getMessage());
            }
            nextPhenomenonIndex += phenomenon.getValueLength();
        }
    }

    public List<TDF3Phenomenon> getPhenomena() {
        return Phenomena;
    }

    /**
     * There is no duplicate check, so adding the same phenomenon twice gives it two slices.
     */
    public void addPhenomenon(TDF3Phenomenon phenom) {
        this.Phenomena.add(phenom);
    }

    public int getFosTime() {
        return FosTime;
    }

    public void setFosTime(int fosTime) {
        FosTime = fosTime;
    }

    public int getSecondsOffset() {
        return SecondsOffset;
    }

    public void setSecondsOffset(int secondsOffset) {
        SecondsOffset = secondsOffset;
    }

    public int getMillisecondsOffset() {
        return MillisecondsOffset;
    }

    public void setMillisecondsOffset(int millisecondsOffset) {
        MillisecondsOffset = millisecondsOffset;
    }

    public int getTemporalOffset() {
        return TemporalOffset;
    }

    public void setTemporalOffset(int temporalOffset) { TemporalOffset = temporalOffset; }

    public int getTemporalArraySize() {
        return TemporalArraySize;
    }

    public void setTemporalArraySize(int temporalArraySize) {
        TemporalArraySize = temporalArraySize;
    }

    public int getSpatialArraySize() {
        return SpatialArraySize;
    }

    public void setSpatialArraySize(int spatialArraySize) {
        SpatialArraySize = spatialArraySize;
    }

}
