package com.alvevo.tdf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * A decoded packet: sequence, type, and its sensors in the order they were parsed.
 */
public class TDF3Packet {

    public static final int TDF3_PACKET_IDENTIFIER = 0x0000;
    public static final int HEADER_LENGTH = 7;

    private int Sequence;
    private int Type;
    private List<TDF3Sensor> Sensors;

    public TDF3Packet() {
        Sensors = new ArrayList<>();
    }

    public int getSequence() {
        return Sequence;
    }

    public void setSequence(int sequence) {
        Sequence = sequence;
    }

    public void addSensorData(TDF3Sensor sensorData) {
        Sensors.add(sensorData);
    }

    public List<TDF3Sensor> getSensorData() {
        return Sensors;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    /**
     * Prints one "sensor_phenomenon=value" line per phenomenon. Each phenomenon must already have
     * its value set, because getConvertedValue reads those bytes.
     */
    @Override
    public String toString() {

        String packetString = "[" + getSequence() + "]:\n";

        for (TDF3Sensor sensor : getSensorData()) {
            for (TDF3Phenomenon phenom : sensor.getPhenomena()) {
                packetString += sensor.getName() + "_" + phenom.getName() +
                                "=" + getConvertedValue(phenom, phenom.getValue()) + "\n";
            }
        }
        return packetString;
    }

    /**
     * Takes in a byte array and converts it to the appropriate data type determined by
     * the given phenomenon. It will also use the conversion equation to convert the
     * converted data value from the byte array.
     * @param phenomenon - the phenomenon used to determine the data type
     * @param value - the byte array with the actual value
     * @return the converted value
     */
    public static double getConvertedValue(TDF3Phenomenon phenomenon, byte [] value) {
        
        // BigInteger reads the bytes as big-endian two's complement, and an empty array throws
        // NumberFormatException. Only int8 uses bigValue.
        BigInteger bigValue = new BigInteger(value);
        long tmpValue = 0;
        double convertedValue;

        // A data type not listed here leaves tmpValue at 0. A null data type throws
        // NullPointerException from the string switch.
        switch(phenomenon.getValueDataType()) {
            case "int8":
                tmpValue = bigValue.intValue();
                break;
            case "uint8":
                tmpValue = value[0] & 0xFF;
                break;
            case "int16":
                // Little-endian like the rest of the packet; the short cast keeps the sign
                tmpValue = (short) ((value[0] & 0xFF) | (value[1] << 8));
                break;
            case "uint16":
                // & binds tighter than |, so the 0xFFFF mask removes sign extension from the
                // shifted high byte. Bytes {0x34, 0x12} give 0x1234 = 4660.
                tmpValue = (value[0] & 0xFF) | (value[1] << 8) & 0xFFFF;
                break;
            case "int32":
                tmpValue = (value[0] & 0xFF) |
                        (value[1] & 0xFF) << 8 |
                        (value[2] & 0xFF) << 16 |
                        value[3] << 24;
                break;
            case "uint32":
                tmpValue = (value[0] & 0xFF) |
                        (value[1] << 8) & 0xFFFF |
                        (value[2] << 16) & 0xFFFFFF |
                        (value[3] << 24) & 0xFFFFFFFFL;
                break;
            case "float":
                // Not decoded; the value stays 0
                break;
        }

        convertedValue = tmpValue;

        // If no conversion is necessary, just return the long value
        if (phenomenon.getConversionEquation() == null || phenomenon.getConversionEquation().equals("null") ||
                phenomenon.getConversionEquation().equals("x")) {
            return convertedValue;
        }

        try {
            String conversionEquation = phenomenon.getConversionEquation();
            // Any equation containing "struct." swaps the two low bytes of the integer, and the
            // rest of the equation is not used.
            if (conversionEquation.contains("struct.")) {
                convertedValue = rearrangeValue(tmpValue);
            } else if (conversionEquation.startsWith("max")) {
                convertedValue = checkMax(tmpValue, conversionEquation);
            } else {
                // Create an Expression
                Expression calculateValue = new ExpressionBuilder(conversionEquation)
                        .variables("x")
                        .build()
                        .setVariable("x", convertedValue);

                // Calculate the result and return it
                convertedValue = calculateValue.evaluate();
            }
        } catch (IllegalArgumentException iae) {
            // The parsing of the conversion equation failed, so just return the long value
        }

        return convertedValue;
    }

    /**
     * Expects the form "max(<min>, (<expr>))". For "max(0, (x*2))" the minimum is "0" and the
     * expression is "x*2". The result is clamped from below, so x = -3 gives -6, which becomes 0.
     */
    private static double checkMax(long value, String conversionEquation) {
        String substring = conversionEquation.substring(4, conversionEquation.length());
        String min = substring.split(", ")[0];
        String expression = substring.split(", ")[1];
        // Drops the first character and the last two, which are the expression's "(" and the
        // closing "))".
        expression = expression.substring(1, expression.length()-2);

        // Create an Expression
        Expression calculateValue = new ExpressionBuilder(expression)
                .variables("x")
                .build()
                .setVariable("x", value);

        // Calculate the result
        double convertedValue = calculateValue.evaluate();

        if (convertedValue < Double.parseDouble(min)) {
            convertedValue = Double.parseDouble(min);
        }

        return convertedValue;
    }

    /**
     * For example, 0x1234 becomes 0x3412 = 13330. Bits above the low 16 are dropped.
     */
    private static double rearrangeValue(long value) {
        // Swaps the two low bytes of value
        return ((0x00FFL & value) << 8) | ((0xFF00L & value) >> 8);
    }

}
