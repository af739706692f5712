package com.quarilix.bleat.interfaces.data;

import com.alvevo.parser.UUID;

/**
 * Implemented by the library's caller and added through BleScanner.addRawDataListener: receives
 * every decoded packet, whatever its packet type.
 */
public interface RawDataListener {
  void newRawData(UUID uuid, int packetType, byte[] payload, int rssi);
}
