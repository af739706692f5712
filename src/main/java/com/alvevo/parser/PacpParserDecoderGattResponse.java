/*
 * Receives a decoded GATT payload with its header flags and key id.
 */
package com.alvevo.parser;

public interface PacpParserDecoderGattResponse {
    void response(final byte[] data, final boolean encryption, boolean productionKey, byte index);
}
