/*
 * Holds one measured quantity inside a sensor payload. Its name, byte length, data type,
 * conversion equation and format come from the dictionary through TDF3JSONMapper.
 * TDF3Sensor.setPhenomenaValues sets its raw byte slice and the link back to its sensor.
 * TDF3Packet.getConvertedValue reads the data type and equation to turn Value into a number.
 */
package com.alvevo.tdf;

public class TDF3Phenomenon {
    private String Name;
    /**
     * A value of null, "null" or "x" means the decoded integer is used as is.
     */
    private String ConversionEquation;
    private int ValueLength;
    private byte [] Value;
    private String StringFormat;
    private String ValueDataType;
    private TDF3Sensor Sensor;
    private long Id = 0;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getConversionEquation() {
        return ConversionEquation;
    }

    public void setConversionEquation(String conversionEquation) {
        ConversionEquation = conversionEquation;
    }

    public int getValueLength() {
        return ValueLength;
    }

    public void setValueLength(int valueLength) {
        ValueLength = valueLength;
    }

    public byte [] getValue() {
        return Value;
    }

    public void setValue(byte [] value) {
        Value = value;
    }

    public String getStringFormat() {
        return StringFormat;
    }

    public void setStringFormat(String stringFormat) {
        StringFormat = stringFormat;
    }

    public String getValueDataType() {
        return ValueDataType;
    }

    public void setValueDataType(String valueDataType) {
        ValueDataType = valueDataType;
    }

    public TDF3Sensor getSensor() {
        return Sensor;
    }

    public void setSensor(TDF3Sensor sensor) {
        Sensor = sensor;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }
}
