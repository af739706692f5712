/*
 * Turns a program image into an ordered list of RPCs for the caller to send. The list starts with
 * one erase request, then has a 128-byte FlashWriteSequentialRPC for each chunk that is not all
 * 0xFF. It ends with a FlashCrcRPC over the unpadded length. Chunks are addressed at pageOffset *
 * 256 plus their offset in the image.
 */
package com.alvevo.rpc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Upload {
    public static enum CHUNK_TYPE {
        CHUNK_16_BYTE, PAGE_WRITE
    }

    public Upload() {

    }

    CRCCCITT crcObj;

    /**
     * Split the program into rpcs using the parameters.
     */
    public List<RPC> start(long uuid, byte[] programData, int pageOffset, CHUNK_TYPE chunkSize, Integer byteOffset) {
        List<RPC> retVal = new ArrayList<RPC>();
        if (byteOffset == null) {
            byteOffset = 0;
        }

        if ((pageOffset % 256) != 0) {
            throw new IllegalArgumentException("page_offset must be a multiple of 256 (64kb)");
        }

        crcObj = new CRCCCITT(null, CRCCCITT.Endian.LITTLE_ENDIAN);
        int i = 0;

        int proLen = programData.length;
        // The length is rounded up to whole 65536-byte blocks and the erase count is that over
        // 128, so 70000 bytes round to 131072 and erase 1024.
        int roundedUpProlen = (int) (Math.ceil(((double) proLen) / (256 * 256)) * (256 * 256));
        int pageAddr = pageOffset * 256;

        int pagesToErase = (roundedUpProlen / 128);
        System.out.println("Erasing " + pagesToErase + " pages (" + roundedUpProlen + " bytes)");
        retVal.add(new FlashErasePagesRPC(uuid, pageOffset, pagesToErase));
        System.out.println("Uploading (" + proLen + " bytes)");
        while (i < proLen) {
            int endIndex = i + 128;
            // subArray's end is inclusive, hence the minus one; 300 bytes split as 0-127, 128-255
            // and 256-299, the last padded with 84 bytes of 0xFF.
            byte[] chunk = subArray(programData, i, Math.min(endIndex, proLen) - 1);
            // Pad a short final chunk with 0xFF.
            if (chunk.length != 128) {
                byte[] newChunk128 = new byte[128];
                for (int j = 0; j < 128; j++) {
                    newChunk128[j] = (byte) 0xFF;
                }
                System.arraycopy(chunk, 0, newChunk128, 0, chunk.length);
                chunk = newChunk128;
            }

            // Chunks that are entirely 0xFF are left as erased flash.
            if (!isAll0xFF(chunk)) {
                retVal.add(new FlashWriteSequentialRPC(uuid, pageAddr + i, chunk));
            }
            i = endIndex;
        }
        retVal.add(new FlashCrcRPC(uuid, pageAddr, proLen));
        return retVal;
    }

    private boolean isAll0xFF(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    private byte[] subArray(byte[] array, int startIndex, int endIndex) {
        return Arrays.copyOfRange(array, startIndex, endIndex + 1);
    }

    byte[] programData;
}
