package com.quarilix.bleat.interfaces.data;

/**
 * Implemented by the library's caller and added through BleScanner.addRawDataListener. BleScanner
 * calls nothing on it; while one is added, scan results are decoded.
 */
public interface RawDataListener {
}
