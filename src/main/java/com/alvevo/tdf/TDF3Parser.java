/*
 * Decodes a raw TDF3 byte buffer into a TDF3Packet, one sensor record at a time, using a JSON
 * packet dictionary given to the constructor. Each record starts with a little-endian 16-bit word
 * whose top four bits are flags and low twelve bits the sensor ID. Optional timing and array
 * fields follow, as the flags select. The ID is looked up in the dictionary, TDF3JSONMapper fills
 * in the sensor's details, and the payload is copied and split across its phenomena.
 */
package com.alvevo.tdf;

import org.json.JSONException;
import org.json.JSONObject;

public class TDF3Parser {

    private final int JSON_DICT_FILE_TIMEOUT = (24 * 60 * 60 * 1000);
    private final String FILE_TIME_FORMAT = "yyyy-MM-dd kk:mm:ss.SSS";
    private final String DEFAULT_JSON_FILE_NAME = "PacketDictionary.json";
    private final String DEFAULT_JSON_SERVER_URL = "http://203.0.113.10/tdf/";
    /**
     * Keyed by the sensor ID as a decimal string, e.g. "5".
     */
    private JSONObject PacketDict;

    public TDF3Parser(String jsonDict) {
        // A parse error is rethrown unchanged through sneakyThrow, so no parser is built from
        // malformed JSON.
        try {
            PacketDict = new JSONObject(jsonDict);
        } catch (JSONException e) {
            // Propagate the parse error without declaring it
            throw sneakyThrow(e);
        }
    }

    /**
     * Sensors are added in buffer order. When an ID is absent from the dictionary, only its header
     * bytes are consumed, so the next pass reads on from where a payload would begin. An empty
     * buffer gives an empty packet.
     */
    public TDF3Packet parsePacket(byte [] tdf3Packet) throws TDF3Exception {

        TDF3Packet packet;

        int tdf3PacketLength = tdf3Packet.length;
        int index = 0;

        packet = new TDF3Packet();

        // Runs only while at least three bytes remain from index, so the last two bytes never
        // start a record. For a 9-byte buffer the last start is index 6.
        while (index < tdf3PacketLength - 2) {
            // The TDF 3 Packet identifier is 0x00 0x00, if it's not zero, then move on
            if ((tdf3Packet[index] != 0x00) || (tdf3Packet[index + 1] != 0x00)) {
                // Store the sensor information for each loop through the packet
                TDF3Sensor sensorData = new TDF3Sensor();

                // Read in the sensor ID
                sensorData.setId((byteToUint(tdf3Packet[index++]) |
                        (byteToUint(tdf3Packet[index++]) << 8)));

                // Get the sensor flags
                int flags = (int) ((sensorData.getId() & TDF3Sensor.FLAG_MASK) >> TDF3Sensor.FLAG_BITS_POS);
                sensorData.setFlags(flags);
                // Bits 3-2 select timing: 1100 is a timestamp, 1000 a milliseconds offset and 0100
                // a seconds offset.
                int timingFlags = (sensorData.getFlags() & TDF3Sensor.FLAG_TIME_MASK);
                // Bits 1-0 select the array layout: 10 is temporal and 01 is spatial.
                int arrayFlags = (sensorData.getFlags() & TDF3Sensor.FLAG_ARRAY_MASK);
                // Masking comes after flag extraction, because getId holds the raw word until
                // here. Bytes 0x05 0xC0 give 0xC005, so the flags are 0xC (a timestamp) and the ID
                // becomes 5.
                sensorData.setId(sensorData.getId() & TDF3Sensor.ID_MASK);

                if (timingFlags > 0) {
                    // Check the timing type
                    if (timingFlags == TDF3Sensor.FLAG_TIMESTAMP) {
                        // A timestamp needs six bytes: a 32-bit FOS time, then a 16-bit
                        // millisecond offset. If fewer remain, the fields stay 0 and index does
                        // not move.
                        if (tdf3PacketLength >= index + 6) {
                            int fosTime = byteToUint(tdf3Packet[index++]) |
                                    (byteToUint(tdf3Packet[index++]) << 8) |
                                    (byteToUint(tdf3Packet[index++]) << 16) |
                                    (byteToUint(tdf3Packet[index++]) << 24);

                            sensorData.setFosTime(fosTime);
                            sensorData.setMillisecondsOffset(byteToUint(tdf3Packet[index++]) |
                                 (byteToUint(tdf3Packet[index++]) << 8));
                        }
                    } else if (timingFlags == TDF3Sensor.FLAG_MS_OFFSET) {
                        // Each offset field is two little-endian bytes, 0 to 65535. It is skipped
                        // when the buffer is too short.
                        if (tdf3PacketLength >= index + 2) {
                            sensorData.setMillisecondsOffset(byteToUint(tdf3Packet[index++]) |
                                    (byteToUint(tdf3Packet[index++]) << 8));
                        }
                    } else if (timingFlags == TDF3Sensor.FLAG_SEC_OFFSET) {
                        if (tdf3PacketLength >= index + 2) {
                            sensorData.setSecondsOffset(byteToUint(tdf3Packet[index++]) |
                                    (byteToUint(tdf3Packet[index++]) << 8));
                        }
                    }
                }

                if (arrayFlags > 0) {
                    // First, check for a temporal array
                    if (arrayFlags == TDF3Sensor.FLAG_TEMPORAL_ARRAY) {
                        if (tdf3PacketLength >= index + 3) {
                            sensorData.setTemporalOffset(byteToUint(tdf3Packet[index++]) |
                                (byteToUint(tdf3Packet[index++]) << 8));

                            sensorData.setTemporalArraySize(byteToUint(tdf3Packet[index++]));
                        }
                    }

                    // Then, if applicable get the spatial array count
                    if (arrayFlags == TDF3Sensor.FLAG_SPATIAL_ARRAY && tdf3PacketLength >= index + 1) {
                        sensorData.setSpatialArraySize(byteToUint(tdf3Packet[index++]));
                    }
                }

                // Parse the sensor data
                if (PacketDict.has(String.valueOf(sensorData.getId()))) {

                    try {
                        // Fills the existing object, so the ID, flags and timing read above are
                        // kept and the dictionary's phenomena are appended.
                        sensorData = TDF3JSONMapper.mapJsonToSensorData(sensorData, PacketDict.getJSONObject(String.valueOf(sensorData.getId())));
                        int payloadLength = sensorData.getValueLength();

                        int next = index + payloadLength;
                        // A 4-byte payload at index 10 needs a buffer of at least 14 bytes. After
                        // the copy, index moves to 14.
                        if (next <= tdf3PacketLength) {
                            byte[] value = new byte[payloadLength];
                            System.arraycopy(tdf3Packet, index, value, 0, payloadLength);
                            sensorData.setValue(value);
                            sensorData.setPhenomenaValues(value);
                            packet.addSensorData(sensorData);

                            index = next;
                        } else {
                            // Not caught by the JSONException handler, so one overlong record ends
                            // the whole parse and no packet is returned.
                            throw new TDF3Exception("Sensor packet exceeds length of TDF packet.");
                        }

                    } catch (JSONException je) {
                        // Skip a sensor whose dictionary entry can't be read
                    }
                }

            } else {
                // A zero byte pair is stepped over one byte at a time until a nonzero byte can
                // start a record.
                index++;
            }
        }

        return packet;
    }

    /**
     * Widens a byte to 0-255 so that ORing shifted bytes does not sign-extend; 0xC0 becomes 192,
     * not -64.
     */
    private int byteToUint(byte b) {
        return b & 0xFF;
    }

    /**
     * Generic erasure makes the cast to T unchecked at runtime, so any Throwable escapes
     * undeclared. The return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
