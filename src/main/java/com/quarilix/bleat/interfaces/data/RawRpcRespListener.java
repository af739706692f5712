package com.quarilix.bleat.interfaces.data;

import com.alvevo.parser.UUID;

/**
 * Implemented by the library's caller and added through BleScanner.addRpcRespListener: receives
 * each decoded RPC response packet (packet type 4).
 */
public interface RawRpcRespListener {
  void newRpcResp(UUID uuid, byte[] payload);
}
