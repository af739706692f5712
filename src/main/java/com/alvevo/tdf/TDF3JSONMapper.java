package com.alvevo.tdf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies PacketDictionary JSON entries onto sensor and phenomenon objects. Every key read here is
 * required, so one missing or mistyped key fails the whole mapping.
 */
public class TDF3JSONMapper {
    // Sensor keys
    public final static String JSON_SENSOR_TYPE_KEY = "sensor";
    public final static String JSON_BYTES_KEY = "bytes";
    public final static String JSON_PHENOMENA_KEY = "phenomena";

    // Phenomenon keys
    public final static String JSON_PHENOMENON_NAME_KEY = "phenomenon";
    public final static String JSON_PHENOMENON_BYTES_KEY = "bytes";
    public final static String JSON_PHENOMENON_DATA_TYPE_KEY = "ctype";
    public final static String JSON_PHENOMENON_CONVERSION_EQ_KEY = "conversionEq";
    public final static String JSON_PHENOMENON_FORMAT_KEY = "formatStr";

    /**
     * Given a JSONObject of the sensor data (from the PacketDictionary), populate the given TDF3Sensor.
     * Will also create a new TDF3Phenomenon for each phenomenon and add these to the sensor
     *
     * @param sensorData - the TDF3Sensor to populate
     * @param sensorJSON - the JSONObject from the PacketDictionary with the dictionary details for the sensor
     * @return TDF3Sensor - the given TDF3Sensor with the details from the PacketDictionary
     * @throws TDF3Exception - thrown when an error occurs when parsing the sensor data
     */
    public static TDF3Sensor mapJsonToSensorData(TDF3Sensor sensorData, JSONObject sensorJSON) throws TDF3Exception {

        // Any JSONException is rethrown as TDF3Exception carrying only its message. Name and
        // length may already be set on sensorData when this happens.
        try {
            sensorData.setName(sensorJSON.getString(JSON_SENSOR_TYPE_KEY));
            sensorData.setValueLength(sensorJSON.getInt(JSON_BYTES_KEY));

            JSONArray phenomenaArray = sensorJSON.getJSONArray(JSON_PHENOMENA_KEY);

            // Phenomena are added in dictionary array order. setPhenomenaValues later slices the
            // sensor value in this same order, so reordering the array changes which bytes each
            // phenomenon receives.
            for (int i = 0; i < phenomenaArray.length(); i++) {

                TDF3Phenomenon phenomenon = mapJsonToPhenomenon(phenomenaArray.getJSONObject(i));
                sensorData.addPhenomenon(phenomenon);
            }
        } catch (JSONException e) {
            throw new TDF3Exception("Error mapping JSON dictionary info to the TDF3Sensor: " + e.getMessage());
        }

        return sensorData;
    }

    public static TDF3Phenomenon mapJsonToPhenomenon(JSONObject phenomenonJSON) throws TDF3Exception {
        return mapJsonToPhenomenon(new TDF3Phenomenon(), phenomenonJSON);
    }

    /**
     * Fills the given phenomenon in place and returns that same object. Fields set before a
     * failing key keep their values.
     */
    public static TDF3Phenomenon mapJsonToPhenomenon(TDF3Phenomenon phenomenon, JSONObject phenomenonJSON) throws TDF3Exception {
        try {
            phenomenon.setName(phenomenonJSON.getString(JSON_PHENOMENON_NAME_KEY));
            phenomenon.setValueLength(phenomenonJSON.getInt(JSON_PHENOMENON_BYTES_KEY));
            phenomenon.setConversionEquation(phenomenonJSON.getString(JSON_PHENOMENON_CONVERSION_EQ_KEY));
            phenomenon.setValueDataType(phenomenonJSON.getString(JSON_PHENOMENON_DATA_TYPE_KEY));
            phenomenon.setStringFormat(phenomenonJSON.getString(JSON_PHENOMENON_FORMAT_KEY));
        } catch (JSONException e) {
            throw new TDF3Exception("Error mapping JSON dictionary info to the TDF3Phenomenon: " + e.getMessage());
        }

        return phenomenon;
    }
}
