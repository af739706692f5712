/*
 * Receives each encoded advertising packet, one call per packet.
 */
package com.alvevo.parser;

public interface PacpParserEncoderResponse {
    void response(final byte [] data);
}
