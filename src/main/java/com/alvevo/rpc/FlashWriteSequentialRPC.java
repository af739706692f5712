/*
 * Builds one flash write whose command and zero-padded buffer size follow the data length: up to
 * 16 bytes uses command 7 and a 16-byte buffer, 17 to 32 uses 0x06 and 32 bytes, and more uses 39
 * and 128 bytes. Parameters are a little-endian 32-bit address, one length byte and the buffer, so
 * 20 bytes of data give 4 + 1 + 32 = 37 bytes.
 */
package com.alvevo.rpc;

public class FlashWriteSequentialRPC extends RPC {
    public FlashWriteSequentialRPC(long uuid, int baseaddr, byte[] data) {
        super(uuid, (byte)0x00, null);
        command = 0x06;
        byte[] flashData;
        if(data.length > 32) {
            flashData = new byte[128];
            command = 39;
        } else if(data.length > 16) {
            flashData = new byte[32];
        } else {
            flashData = new byte[16];
            command = 7;
        }
        System.arraycopy(data, 0, flashData, 0, data.length);
        rpcParam = NvmWriteHelper.buildArrayFromStruct(new byte[][] {intTo32Bit(baseaddr), intTo8Bit(data.length), flashData});
    }

    /**
     * Int to 32 bit array, least significant byte first.
     */
    public static byte[] intTo32Bit(int value) {
        return new byte[] { (byte) (value & 0xff), (byte) (value >> 8 & 0xff), (byte) (value >> 16 & 0xff),
                (byte) (value >> 24 & 0xff) };
    }

    /**
     * Int to 8 bit array.
     */
    public static byte[] intTo8Bit(int value) {
        return new byte[] { (byte) (value & 0xff) };
    }


}
