/*
 * Encrypts and decrypts with AES-128 in CBC mode, choosing the key and IV per index: an entry set
 * through setKey or setInitVector is used if present, otherwise a built-in key and a
 * packet-derived IV. Advertising packets are 20 bytes whose first 4 stay clear and last 16 form
 * one AES block, so no padding is used. GATT payloads use PKCS5 padding and a random IV that
 * travels with the data. set() must run before gattDecrypt or decrypt, which both reuse the static
 * cipher it creates.
 */
package com.alvevo.parser;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CsiroAes128Encryption {
    // Placeholder for the default AES-128 key
    private static final byte[] defaultKey = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    /**
     * Three-byte prefixes; decrypt accepts a packet only if its bytes 4..6 equal one of them.
     */
    static byte [][] validDecryptOUIs = new byte[][] {new byte[] {(byte)0x90, (byte)0x97, (byte)0xd8}, new byte [] { 0x3f, 0x23, (byte)0xac} };

    /**
     * Static per-index overrides, so a setting applies to every caller in the process.
     */
    static HashMap<Integer, byte[]> customKeys = new HashMap<>();
    static HashMap<Integer, byte[]> customInitVectors = new HashMap<>();

    /**
     * Stays null until set() runs; gattDecrypt and decrypt then fail inside their try and return
     * null.
     */
    static Cipher cipher;
    public static void set() {
        try {
            cipher = Cipher.getInstance("AES/CBC/NOPADDING");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts a payload of any length under the index's key with a fresh random 16-byte IV and
     * PKCS5 padding, returning both; output rounds up to the next multiple of 16, so 5 bytes give
     * 16 and 16 give 32. On any exception it prints the trace and returns null.
     */
    public GattEncryptResponse gattEncrypt(byte index, byte unencryptedPayload []) {
        GattEncryptResponse response;
        try {
            SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] initVector = new byte[c.getBlockSize()];
            rand.nextBytes(initVector);
            IvParameterSpec iv = new IvParameterSpec(initVector);

            SecretKeySpec skeySpec = new SecretKeySpec(getKey(index),"AES");
            c.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte [] encryptedPayload = c.doFinal(unencryptedPayload);
            response = new GattEncryptResponse();
            response.initVector = initVector;
            response.encryptedPayload = encryptedPayload;
            return response;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * An inner class, so creating one needs an enclosing instance.
     */
    public class GattEncryptResponse {
        byte[] initVector;
        byte[] encryptedPayload;
    }

    /**
     * The shared cipher has no padding, so the result keeps gattEncrypt's PKCS5 padding bytes; the
     * caller trims to the plain length it was sent.
     */
    public static byte[] gattDecrypt(byte index, byte [] encryptedPayload, byte[] initVector) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector);
            SecretKeySpec skeySpec = new SecretKeySpec(getKey(index),"AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(encryptedPayload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] encrypt(int index, byte packet[]) {

        // Exactly 20 bytes, so the encrypted part is one 16-byte block as NoPadding requires.
        if (packet.length != 20)
            return null;

        // The first 4 bytes stay in clear text, the remaining 16 are encrypted
        byte[] pt = Arrays.copyOfRange(packet, 4, 20);
        // Bytes 1..3 stay in clear text, so the receiver can rebuild the same IV.
        byte[] initVector = getInitVector(index, packet);

        try {
            IvParameterSpec iv = new IvParameterSpec(initVector);
            SecretKeySpec skeySpec = new SecretKeySpec(getKey(index),"AES");
            Cipher c = Cipher.getInstance("AES/CBC/NOPADDING");
            c.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte [] output = c.doFinal(pt);

            byte [] fullRet = new byte[packet.length];
            System.arraycopy(packet, 0, fullRet, 0, 4);
            System.arraycopy(output, 0, fullRet, 4, 16);
            return fullRet;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decrypt(int index, byte [] packet) {
        if (packet.length != 20) {
            return null;
        }

        byte[] ct = Arrays.copyOfRange(packet, 4, 20);
        byte[] initVector = getInitVector(index, packet);

        try {
            IvParameterSpec iv = new IvParameterSpec(initVector);
            SecretKeySpec skeySpec = new SecretKeySpec(getKey(index),"AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte [] output = cipher.doFinal(ct);
            byte [] fullRet = new byte[packet.length];
            System.arraycopy(packet, 0, fullRet, 0, 4);
            System.arraycopy(output, 0, fullRet, 4, 16);

            // CBC without padding decrypts any block without error, so this prefix match is what
            // rejects a packet decrypted with the wrong key.
            if (!validOUIAddress(fullRet)) {
                return null;
            }
            return fullRet;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Without a custom vector, bytes 1..3 of the packet form the start of a zero-filled IV
    private static byte[] getInitVector(int index, byte[] packet) {
        byte[] initVector = new byte[16];
        byte[] returnedVector = customInitVectors.get(index);

        if (returnedVector == null) {
            // Example: packet bytes 1..3 = 0A 0B 0C give the IV 0A 0B 0C followed by 13 zero
            // bytes.
            System.arraycopy(packet , 1, initVector, 0, 3);
            returnedVector = initVector;
        }
        return returnedVector;
    }

    private static boolean validOUIAddress(byte[] address) {
        byte [] addrOUI = Arrays.copyOfRange(address, 4, 7);

        for (int i=0; i < validDecryptOUIs.length; i++) {
            if(Arrays.equals(addrOUI, validDecryptOUIs[i]))
                return true;
        }
        return false;
    }

    private static byte[] getKey(int index) {
        byte[] returnedKey = customKeys.get(index);

        if (returnedKey == null) {
            // Every index without a custom key shares the built-in key.
            returnedKey = defaultKey;
        }
        return returnedKey;
    }

    public static void setKey(int index, byte[] customKey) {
        customKeys.put(index, customKey);
    }

    public static void setInitVector(int index, byte[] customInitVector) {
        customInitVectors.put(index, customInitVector);
    }

    /**
     * Returns the removed key, or null if none was set; the index then uses the default again.
     */
    public static byte[] resetKeyToDefault(int index) {
        return customKeys.remove(index);
    }

    public static byte[] resetInitVectorToDefault(int index) {
       return customInitVectors.remove(index);
    }
}
