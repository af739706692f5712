/*
 * Receives a completed advertising message with its sender address and key id.
 */
package com.alvevo.parser;

public interface PacpParserDecoderResponse {
    void response(Object o, final UUID address, int index, final byte[] data);
}
