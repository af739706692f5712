/*
 * Builds a non-volatile write whose first parameter byte is the key, given as a Key or as a
 * number. A negative dataLength selects command 0x25 with only the data after the key. Otherwise
 * command 0x26 also carries data.length and dataLength as single bytes.
 */
package com.alvevo.rpc;

public class NvmWriteRPC extends RPC {

    /**
     * Keys go on the wire by ordinal, so reordering them changes what is sent; SCHEDULE_0 is sent
     * as 12.
     */
    public static enum Key {
        KEY, // 0
        RESET_COUNT, // 1
        GRENADE_COUNT, // 2
        WATCHDOG_COUNT, // 3
        APPLICATION_STRUCT, // 4
        DEVICE_ACTIVATED, // 5
        BLUETOOTH_TX_POWER, // 6
        BASECMD_INTERFACE_STATS, // 7
        CLIENT_KEY, // 8
        XTID, // 9
        SIGFOX_BLOCK, // 10
        SCHEDULE_CRC, // 11
        SCHEDULE_0, // 12
        SCHEDULE_1, // 13
        SCHEDULE_2, // 14
        SCHEDULE_3, // 15
        SCHEDULE_4, // 16
        SCHEDULE_5, // 17
        SCHEDULE_6, // 18
        SCHEDULE_7, // 19
        SCHEDULE_8, // 20
        SCHEDULE_9, // 21
        SCHEDULE_10, // 22
        SCHEDULE_11, // 23
        SCHEDULE_12, // 24
        SCHEDULE_13, // 25
        SCHEDULE_14; // 26
    }

    public NvmWriteRPC(long uuid, Key key, int dataLength, byte[] data) {
        this(uuid, key.ordinal(), dataLength, data);
    }

    public NvmWriteRPC(long uuid, int key, int dataLength, byte[] data) {
        super(uuid, (byte)0x00, null);

        byte[] uploadInfo = null;

        if (dataLength < 0) {
            this.command = 0x25;
            uploadInfo = new byte[data.length + 1];
            System.arraycopy(data, 0, uploadInfo, 1, data.length);
        } else {
            this.command = 0x26;
            uploadInfo = new byte[data.length + 3];

            // Lengths keep only their low byte; key 12, dataLength 40 and 8 data bytes give 0x0C,
            // 0x08, 0x28 and then the data, 11 bytes.
            uploadInfo[1] = (byte) data.length;
            uploadInfo[2] = (byte) dataLength;
            System.arraycopy(data, 0, uploadInfo, 3, data.length);
        }

        // Actually set the "key" of what we are about to upload.
        uploadInfo[0] = (byte) key;

        rpcParam = uploadInfo;
    }
}
