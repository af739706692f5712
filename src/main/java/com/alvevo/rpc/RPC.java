package com.alvevo.rpc;

import java.util.Arrays;

/**
 * A request is sent as command, sequence and parameters. A response is matched on uuid, command
 * and sequence.
 */
public class RPC {
    /**
     * Shared by every RPC instance. Each toRawPayload call advances it for all of them.
     */
    private static int rpcSequence = 0;
    public static final int TYPE = 3;
    public static final int RESPONSE_TYPE = 4;

    long uuid;
    byte command;
    byte[] rpcParam;
    byte[] responseArray;
    Byte responseStatus;

    public static enum ResponseStatus {
        SUCCESS, ERROR, CRC_FAIL, NO_SUCH_COMMAND, UNKNOWN_RESPONSE
    }

    /**
     * Subclasses set rpcParam after this call. It must be non-null before toRawPayload runs.
     */
    public RPC(long uuid, byte command, byte[] rpcParam) {
        this.command = command;
        this.rpcParam = rpcParam;
        this.uuid = uuid;
    }

    /**
     * Generate a "raw" payload to push into the RPC pipeline.
     */
    public byte[] toRawPayload() {
        // The layout is [command, sequence, params...]. The sequence byte is the low 8 bits of the
        // counter.
        byte[] payload = new byte[rpcParam.length + 2];

        payload[0] = command;
        payload[1] = (byte) rpcSequence;
        rpcSequence++;

        System.arraycopy(rpcParam, 0, payload, 2, rpcParam.length);

        return payload;
    }

    /**
     * Validate and process payload.
     */
    public final boolean processRpcResponse(long uuid, byte[] rpcResponse) {
        if (rpcResponse.length < 3)
            return false;
        if (this.uuid != uuid)
            return false;
        if (this.command != rpcResponse[0])
            return false;
        // Only the most recently generated payload's sequence is accepted, compared on the low 8
        // bits that toRawPayload sent, so building another payload before the reply arrives
        // rejects the earlier one.
        if ((byte) (rpcSequence - 1) != rpcResponse[1])
            return false;
        this.responseStatus = rpcResponse[2];

        this.responseArray = Arrays.copyOfRange(rpcResponse, 3, rpcResponse.length);

        return parseRpcResponse(this.responseArray);
    }

    /**
     * Reset the RPC sequence.
     */
    public static void resetRpcSequence() {
        rpcSequence = 0;
    }

    /**
     * Overridden by subclasses that want to do something with the response.
     */
    public boolean parseRpcResponse(byte[] array) {
        return true;
    }

    /**
     * Get status.
     */
    public ResponseStatus getResponseStatus() {
        // The status is a signed byte, so 0xFF reads as -1 (ERROR). Before any response is
        // processed, responseStatus is null and unboxing throws.
        switch (this.responseStatus) {
        case 0x00:
            return ResponseStatus.SUCCESS;
        case -1:
            return ResponseStatus.ERROR;
        case -2:
            return ResponseStatus.CRC_FAIL;
        case -3:
            return ResponseStatus.NO_SUCH_COMMAND;
        default:
            return ResponseStatus.UNKNOWN_RESPONSE;
        }

    }

    /**
     * Get response params.
     */
    public byte[] getResponseParams() {
        return this.responseArray;
    }

    public long getUuid() {
        return this.uuid;
    }
}
