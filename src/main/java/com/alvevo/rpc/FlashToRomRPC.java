/*
 * Builds command 0x4 with a 3-byte parameter: the low byte of pageOffset, then the constant 0xbead
 * low byte first, as 0xAD, 0xBE.
 */
package com.alvevo.rpc;

public class FlashToRomRPC extends RPC  {

    public FlashToRomRPC(long uuid, int pageOffset) {
        super(uuid, (byte)0x00, null);

        rpcParam = NvmWriteHelper.buildArrayFromStruct(new byte[][] {intTo8Bit(pageOffset), intTo16Bit(0xbead)});
        command = 0x4;
    }

    /**
     * Int to 8 bit array.
     */
    public static byte[] intTo8Bit(int value) {
        return new byte[] { (byte) (value & 0xff) };
    }

    /**
     * Int to 16 bit array, least significant byte first.
     */
    public static byte[] intTo16Bit(int value) {
        return new byte[] { (byte) (value & 0xff), (byte) (value >> 8 & 0xff) };
    }

}
