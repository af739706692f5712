package com.quarilix.bleat.interfaces.data;

import android.bluetooth.le.ScanResult;

import com.alvevo.parser.UUID;

/**
 * Implemented by the library's caller and added through BleScanner.addOtiListener: receives each
 * decoded OTI packet (packet type 1) with the scan result that carried it.
 */
public interface RawOtiListener {
  void newOtiPacket(UUID uuid, byte[] payload, int rssi, ScanResult scanResult);
}
