package com.alvevo.rpc;

/**
 * Asks the device to erase pageCount 128-byte pages, starting at pageOffset (counted in 256-byte
 * units, as Upload passes it).
 */
public class FlashErasePagesRPC extends RPC {

    /**
     * The parameter is 8 bytes: the page offset, then the page count, each 32-bit least
     * significant first.
     */
    public FlashErasePagesRPC(long uuid, int pageOffset, int pageCount) {
        super(uuid, (byte)0x00, null);
        rpcParam = NvmWriteHelper.buildArrayFromStruct(new byte[][] {FlashCrcRPC.intTo32Bit(pageOffset), FlashCrcRPC.intTo32Bit(pageCount)});
        command = 0x2;
    }

}
