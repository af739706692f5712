package com.quarilix.bleat.interfaces.data;

import com.alvevo.parser.UUID;

/**
 * Implemented by the library's caller and added through BleScanner.addTdf3Listener: receives each
 * decoded TDF3 packet (packet type 0).
 */
public interface RawTdf3Listener {
  void newTdfPacket(UUID uuid, byte[] payload, int rssi);
}
