/*
 * Builds command 0x1, whose 8 parameter bytes are the start offset and the byte count as
 * little-endian 32-bit words, and reads a 16-bit CRC back.
 */
package com.alvevo.rpc;

public class FlashCrcRPC extends RPC {

    private int responseCrc;

    public FlashCrcRPC(long uuid, int pageOffset, int byteCount) {
        super(uuid, (byte)0x00, null);
        rpcParam = NvmWriteHelper.buildArrayFromStruct(new byte[][] {intTo32Bit(pageOffset), intTo32Bit(byteCount)});
        command = 0x1;
    }

    /**
     * Int to 32 bit array, least significant byte first.
     */
    public static byte[] intTo32Bit(int value) {
        return new byte[] { (byte) (value & 0xff), (byte) (value >> 8 & 0xff), (byte) (value >> 16 & 0xff),
                (byte) (value >> 24 & 0xff) };
    }

    @Override
    public boolean parseRpcResponse(byte []responseArray) {
        // The body follows the command, sequence and status bytes, and its first two bytes are low
        // byte first, so 0x34, 0x12 gives 0x1234.
        responseCrc = (responseArray[0] & 0xFF) | ((responseArray[1] & 0xFF)<<8);
        return true;
    }

    public int getResponseCrc() {
        return responseCrc;
    }


}
