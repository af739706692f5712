package com.quarilix.bleat.interfaces.data;

import com.quarilix.bleat.data.BleGattDriver;

/**
 * Implemented by the library's caller and handed to BleGattDriver.startTransmit: receives each RPC
 * response of the session and DONE when the driver gives up connecting.
 */
public interface BleGattListener {
  void response(BleGattDriver.ResponseType type, byte[] payload);
}
