/*
 * Checks the RPC request bytes, the way responses are matched and read, the request list that
 * Upload plans for a program, and the CRC it uses. Each request is the command byte, then a
 * sequence byte, then parameters with multi-byte values least significant first. The sequence
 * counter is static and shared by all RPCs, so it is reset before each test and the expected bytes
 * can count from 0.
 */
package com.alvevo.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RpcTest {
    private static final long NODE = 0xD89790123456L;

    @Before
    public void resetSequence() {
        // Without this the sequence bytes below would depend on which tests ran earlier.
        RPC.resetRpcSequence();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    private static byte[] filled(int length, int value) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) value);
        return data;
    }

    @Test
    public void requestBytes() {
        // Sequence bytes go 0, 1, 2 and so on, one per request, in the order the requests are
        // built below.
        assertArrayEquals(bytes(8, 0, 5), new LedRPC(NODE, (byte) 5).toRawPayload());
        assertArrayEquals(bytes(29, 1), new UptimeRPC(NODE).toRawPayload());
        // Address 0x10000 goes out as 00 00 01 00, and length 300 = 0x12C as 2C 01 00 00.
        assertArrayEquals(bytes(1, 2, 0, 0, 1, 0, 0x2C, 1, 0, 0), new FlashCrcRPC(NODE, 0x10000, 300).toRawPayload());
        assertArrayEquals(bytes(4, 3, 0x2C, 0xAD, 0xBE), new FlashToRomRPC(NODE, 300).toRawPayload());
        // Page offset 256 goes out as 00 01 00 00, and 1024 pages as 00 04 00 00.
        assertArrayEquals(bytes(2, 4, 0, 1, 0, 0, 0, 4, 0, 0), new FlashErasePagesRPC(NODE, 256, 1024).toRawPayload());

        // The address 0x10080 goes out as 80 00 01 00, then the data length 10, then the data
        // padded to 16 bytes. The command byte changes with the padded size: 7 for 16, 6 for 32
        // and 39 for 128.
        assertArrayEquals(concat(bytes(7, 5, 0x80, 0, 1, 0, 10), Arrays.copyOf(filled(10, 0xAA), 16)),
                new FlashWriteSequentialRPC(NODE, 0x10080, filled(10, 0xAA)).toRawPayload());
        assertArrayEquals(concat(bytes(6, 6, 0, 0, 0, 0, 20), Arrays.copyOf(filled(20, 0xAA), 32)),
                new FlashWriteSequentialRPC(NODE, 0, filled(20, 0xAA)).toRawPayload());
        assertArrayEquals(concat(bytes(39, 7, 0, 0, 0, 0, 0x80), filled(128, 0xAA)),
                new FlashWriteSequentialRPC(NODE, 0, filled(128, 0xAA)).toRawPayload());

        // With offset -1 the command is 0x25, followed only by the key and the data; an offset
        // gives 0x26 and adds the data length and the offset (10 and 20 here).
        assertArrayEquals(bytes(0x25, 8, 9, 1, 2, 3), new NvmWriteRPC(NODE, NvmWriteRPC.Key.XTID, -1, bytes(1, 2, 3)).toRawPayload());
        byte[] location = NvmWriteHelper.createLocationBytes(-33.5, 151.25, 123.45);
        assertArrayEquals(bytes(0xA0, 0xD4, 0x00, 0xFE, 0x50, 0xE4, 0x03, 0x09, 0xD3, 0x04), location);
        assertArrayEquals(concat(bytes(0x26, 9, 4, 10, 20), location),
                new NvmWriteRPC(NODE, NvmWriteRPC.Key.APPLICATION_STRUCT, 20, location).toRawPayload());
    }

    @Test
    public void responses() {
        UptimeRPC uptime = new UptimeRPC(NODE);
        byte[] request = uptime.toRawPayload();
        // Refused for the wrong node, the wrong command, the wrong sequence byte, and a response
        // too short to hold the uptime.
        assertFalse(uptime.processRpcResponse(NODE + 1, bytes(29, request[1], 0)));
        assertFalse(uptime.processRpcResponse(NODE, bytes(28, request[1], 0)));
        assertFalse(uptime.processRpcResponse(NODE, bytes(29, request[1] + 1, 0)));
        assertFalse(uptime.processRpcResponse(NODE, bytes(29, request[1])));
        // Status 0 is SUCCESS, and 10 27 00 00 read least significant first is 0x2710 = 10000.
        assertTrue(uptime.processRpcResponse(NODE, bytes(29, request[1], 0, 0x10, 0x27, 0, 0)));
        assertEquals(RPC.ResponseStatus.SUCCESS, uptime.getResponseStatus());
        assertEquals(10000, uptime.getResponseUpTime());

        // Any status other than these three codes maps to UNKNOWN_RESPONSE, and the response is
        // still accepted.
        int[] statuses = {0xFF, 0xFE, 0xFD, 0x05};
        RPC.ResponseStatus[] expected = {RPC.ResponseStatus.ERROR, RPC.ResponseStatus.CRC_FAIL,
                RPC.ResponseStatus.NO_SUCH_COMMAND, RPC.ResponseStatus.UNKNOWN_RESPONSE};
        for (int i = 0; i < statuses.length; i++) {
            LedRPC led = new LedRPC(NODE, (byte) 1);
            assertTrue(led.processRpcResponse(NODE, bytes(8, led.toRawPayload()[1], statuses[i])));
            assertEquals(expected[i], led.getResponseStatus());
        }

        // Past the 128th request the sequence byte reads negative
        for (int i = 0; i < 200; i++) new LedRPC(NODE, (byte) 1).toRawPayload();
        FlashCrcRPC crc = new FlashCrcRPC(NODE, 0, 16);
        // The sequence byte has wrapped past 127 and is negative as a Java byte, yet the match
        // still holds; 34 12 gives CRC 0x1234.
        assertTrue(crc.processRpcResponse(NODE, bytes(1, crc.toRawPayload()[1], 0, 0x34, 0x12)));
        assertEquals(0x1234, crc.getResponseCrc());
    }

    @Test
    public void uploadPlan() {
        // 394 bytes: three full 128-byte chunks plus 10, and the second chunk is all 0xFF.
        byte[] program = new byte[3 * 128 + 10];
        for (int i = 0; i < program.length; i++) program[i] = (byte) i;
        Arrays.fill(program, 128, 256, (byte) 0xFF);

        List<RPC> rpcs = new Upload().start(NODE, program, 256, Upload.CHUNK_TYPE.PAGE_WRITE, null);
        // An erase, three writes and a CRC request: the all-0xFF chunk at 0x10080 gets no write.
        assertEquals(5, rpcs.size());
        // 64 KiB erased as 512 pages of 128 bytes, from page offset 256
        assertArrayEquals(bytes(2, 0, 0, 1, 0, 0, 0, 2, 0, 0), rpcs.get(0).toRawPayload());
        // Page offset 256 in 256-byte units is address 256 × 256 = 0x10000, so the chunks land at
        // 0x10000, 0x10100 and 0x10180.
        int[] addresses = {0x10000, 0x10100, 0x10180};
        for (int i = 0; i < 3; i++) {
            byte[] write = rpcs.get(1 + i).toRawPayload();
            assertEquals(39, write[0]);
            assertArrayEquals(FlashCrcRPC.intTo32Bit(addresses[i]), Arrays.copyOfRange(write, 2, 6));
            byte[] chunk = Arrays.copyOfRange(write, 7, 135);
            int start = addresses[i] - 0x10000;
            int end = Math.min(start + 128, program.length);
            assertArrayEquals(Arrays.copyOfRange(program, start, end), Arrays.copyOf(chunk, end - start));
            // The 10-byte last chunk is padded with 0xFF up to 128 bytes.
            assertArrayEquals(filled(128 - (end - start), 0xFF), Arrays.copyOfRange(chunk, end - start, 128));
        }
        byte[] crcRequest = rpcs.get(4).toRawPayload();
        assertEquals(1, crcRequest[0]);
        // The CRC request covers all 394 program bytes, starting at 0x10000.
        assertArrayEquals(concat(FlashCrcRPC.intTo32Bit(0x10000), FlashCrcRPC.intTo32Bit(program.length)),
                Arrays.copyOfRange(crcRequest, 2, 10));

        try {
            // An offset of 100 gets an IllegalArgumentException where 256 was taken.
            new Upload().start(NODE, program, 100, Upload.CHUNK_TYPE.PAGE_WRITE, null);
            throw new AssertionError("a page offset off 256 was taken");
        } catch (IllegalArgumentException expectedRefusal) {
        }
    }

    @Test
    public void crcAsUploadBuildsIt() {
        CRCCCITT crc = new CRCCCITT(null, CRCCCITT.Endian.LITTLE_ENDIAN);
        // 0x29B1 is the well-known CRC-CCITT check value for the ASCII digits 1 to 9.
        assertEquals(0x29B1, crc.calculate("123456789".getBytes(StandardCharsets.US_ASCII)));
        // BIG_ENDIAN folds each byte in with its bits reversed: 0x80 as 0x01, 0xC1 as 0x83
        assertEquals(crc.calculate(new byte[] {0x01, (byte) 0x83}),
                new CRCCCITT(null, CRCCCITT.Endian.BIG_ENDIAN).calculate(new byte[] {(byte) 0x80, (byte) 0xC1}));
    }
}
