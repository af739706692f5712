/*
 * Builds command 0x08 whose single parameter byte is the mask.
 */
package com.alvevo.rpc;

public class LedRPC extends RPC {

    public LedRPC(long uuid, Byte mask) {
        super(uuid, (byte) 0x00, null);
        rpcParam = new byte[] { mask };
        command = 0x08;
    }

}
