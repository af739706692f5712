/*
 * Sends command 29 with no parameters and reads the response body as a little-endian count, so
 * 0x10, 0x27 gives 10000.
 */
package com.alvevo.rpc;

public class UptimeRPC extends RPC {

    public UptimeRPC(long uuid) {
        super(uuid, (byte) 0x00, null);
        rpcParam = new byte[] {};
        command = 29;
    }

    long responseUpTime = 0;

    @Override
    public boolean parseRpcResponse(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            responseUpTime |= ((long) (array[i] & 0xff)) << (i * 8);
        }
        return true;
    }

    public long getResponseUpTime() {
        return this.responseUpTime;
    }

}
