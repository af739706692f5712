/*
 * Computes a 16-bit CRC with polynomial 0x1021 from a 256-entry table built once in the
 * constructor. The version only sets the register's starting value, and a null version means
 * 0xFFFF. calculate feeds each byte through the table most significant bit first. When BIG_ENDIAN
 * is chosen, it first reverses each byte's bits with charSwap. In LITTLE_ENDIAN mode, "123456789"
 * gives the well-known check values 0x31C3, 0x29B1 and 0xE5CC for the three versions.
 */
package com.alvevo.rpc;

import java.util.ArrayList;
import java.util.List;

public class CRCCCITT {
    public enum Version {
        VERSION_XModem, VERSION_FFFF, VERSION_1D0F,
    }

    public enum Endian {
        BIG_ENDIAN,
        LITTLE_ENDIAN
    }

    List<Integer> crcCcittTab = new ArrayList<Integer>();
    int crcCcittConstant = 0x1021;
    int startingValue;
    Endian endian;

    public CRCCCITT(Version version, Endian endian) {
        this.endian = endian;
        if (version == null) {
            version = Version.VERSION_FFFF;
        }
        switch (version) {
        case VERSION_XModem:
            startingValue = 0x0000;
            break;
        case VERSION_FFFF:
            startingValue = 0xFFFF;
            break;
        case VERSION_1D0F:
            startingValue = 0x1D0F;
            break;
        default:
            throw new IllegalArgumentException("Invalid version");
        }
        initCrcCcitt();
    }

    private void initCrcCcitt() {
        // Build the lookup table for the CCITT polynomial.
        for (int i = 0; i < 256; i++) {
            int crc = 0;
            // Each entry shifts the byte through the top of a zeroed register eight times; for i =
            // 1 the set bit reaches 0x8000 on the last step, so the entry is 0x1021.
            int c = i << 8 & 0xFFFF;
            for (int j = 0; j < 8; j++) {
                if (((crc ^ c) & 0x8000) != 0)
                    crc = crc << 1 & 0xFFFF ^ crcCcittConstant;
                else
                    crc = crc << 1;

                crc = crc & 0xFFFF;
                c <<= 1 & 0xFFFF;
            }
            crcCcittTab.add(crc);
        }
    }

    /**
     * Calculate CRC.
     */
    public int calculate(byte[] buffer) {
        // Loop through all the bytes in the buffer.
        int crc = startingValue;

        for (int b = 0; b < buffer.length; b++) {
            byte targetByte = buffer[b];

            if (endian == Endian.BIG_ENDIAN) {
                targetByte = charSwap(targetByte);
            }

            int byteValue = (targetByte & 0xFF) & 0xFFFF;
            int crcHighByte = ((crc >>> 8) & 0xFFFF);
            // The byte is XORed with the register's high byte to choose an entry, then the
            // register moves up one byte and takes in that entry.
            int tableIndex = ((byteValue ^ crcHighByte) & 0xFFFF);

            if (tableIndex >= 0 && tableIndex < crcCcittTab.size()) {
                crc = (crc << 8) & 0xFFFF;
                crc ^= (crcCcittTab.get(tableIndex) & 0xFFFF);
            }
            else {
                crc = (crc << 8) & 0xFFFF;
            }
            crc = crc & 0xffff;
        }

        return crc;
    }

    /**
     * Bit swap of a byte.
     */
    public byte charSwap(byte b) {
        // At step i, bit 7 - i of b is placed in bit 7 and is later shifted down to bit i, so 0x01
        // becomes 0x80.
        byte tmp = 0;
        for (int i = 0; i < 8; i++) {
            tmp |= b << i & 0x80;

            if (i < 7)
                tmp = (byte) ((tmp & 0xFF) >>> 1);
        }
        return tmp;
    }
}
