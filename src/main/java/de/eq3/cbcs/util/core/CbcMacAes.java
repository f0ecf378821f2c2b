package de.eq3.cbcs.util.core;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CCM style (counter-mode encryption and a CBC-MAC) with a 16-byte key, a 13-byte nonce and a
 * 4-byte MIC, without additional authenticated data.
 * <p>
 * Counter block i is <code>0x01 || nonce || i</code> (i as two bytes, big-endian); the payload is
 * XORed with the encrypted counter blocks 1, 2, ... The MIC is the CBC-MAC over
 * <code>0x09 || nonce || length</code> followed by the plaintext padded with zeros to whole blocks, whose
 * first 4 bytes are XORed with the encrypted counter block 0. The MIC is always taken over the plaintext.
 */
public final class CbcMacAes {

    /**
     * One AES block; both the CBC-MAC and every counter block are this size.
     */
    private static final int BLOCK_SIZE = 16;
    private static final int KEY_LENGTH = 16;
    private static final int NONCE_LENGTH = 13;
    private static final int MIC_LENGTH = 4;
    /** Flags of the first CBC-MAC block: MIC length 4 ((4-2)/2 in bits 3..5), 2 length bytes (1). */
    private static final byte MAC_FLAGS = 0x09;
    /** Flags of a counter block: 2 counter bytes. */
    private static final byte CTR_FLAGS = 0x01;

    private CbcMacAes() {
    }

    /**
     * Encrypts or decrypts <code>data</code>; applied twice with the same key and nonce it gives the data
     * back.
     *
     * @return a new array of the length of <code>data</code>
     */
    public static byte[] encryptOrDecrypt(byte[] key, byte[] data, byte[] nonce)
            throws InvalidParameterLengthException {
        Cipher aes = createCipher(key, nonce, data);
        byte[] result = new byte[data.length];
        // Counter block 0 is kept for the MIC, so the payload starts at counter 1. For example, 20
        // bytes of data use blocks 1 and 2, and only 4 bytes of the second keystream block.
        for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
            byte[] stream = encryptBlock(aes, counterBlock(nonce, offset / BLOCK_SIZE + 1));
            for (int i = offset; i < Math.min(offset + BLOCK_SIZE, data.length); i++) {
                result[i] = (byte) (data[i] ^ stream[i - offset]);
            }
        }
        return result;
    }

    /**
     * @return the 4-byte MIC of <code>data</code>
     */
    public static byte[] calculateMIC(byte[] key, byte[] data, byte[] nonce) throws InvalidParameterLengthException {
        Cipher aes = createCipher(key, nonce, data);
        byte[] block = new byte[BLOCK_SIZE];
        block[0] = MAC_FLAGS;
        System.arraycopy(nonce, 0, block, 1, NONCE_LENGTH);
        // The length goes in as two big-endian bytes: 300 bytes gives 0x01, 0x2C. createCipher
        // keeps it at most 65535, so it always fits.
        block[14] = (byte) (data.length >> 8);
        block[15] = (byte) data.length;
        byte[] mac = encryptBlock(aes, block);
        // A short last block XORs only its data bytes, which is the same as zero padding. With
        // empty data the MAC is the encrypted first block alone.
        for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
            for (int i = offset; i < Math.min(offset + BLOCK_SIZE, data.length); i++) {
                mac[i - offset] ^= data[i];
            }
            mac = encryptBlock(aes, mac);
        }
        byte[] stream = encryptBlock(aes, counterBlock(nonce, 0));
        byte[] mic = new byte[MIC_LENGTH];
        for (int i = 0; i < MIC_LENGTH; i++) {
            mic[i] = (byte) (mac[i] ^ stream[i]);
        }
        return mic;
    }

    private static Cipher createCipher(byte[] key, byte[] nonce, byte[] data) throws InvalidParameterLengthException {
        ByteArrayUtils.validateParameterLength(key, KEY_LENGTH, "AES key");
        ByteArrayUtils.validateParameterLength(nonce, NONCE_LENGTH, "Nonce");
        // 65535 bytes need 4096 counter blocks, so the two counter bytes never wrap.
        if (data == null || data.length > 0xFFFF) {
            throw new InvalidParameterLengthException("Data must be 0 to 65535 bytes long");
        }
        try {
            // ECB without padding serves as the raw block cipher. The counter mode and the CBC
            // chaining are built around it, one 16-byte block at a time.
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return aes;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    private static byte[] counterBlock(byte[] nonce, int counter) {
        byte[] block = new byte[BLOCK_SIZE];
        block[0] = CTR_FLAGS;
        System.arraycopy(nonce, 0, block, 1, NONCE_LENGTH);
        block[14] = (byte) (counter >> 8);
        block[15] = (byte) counter;
        return block;
    }

    private static byte[] encryptBlock(Cipher aes, byte[] block) {
        try {
            // doFinal leaves the cipher ready for the next block, so one instance serves all
            // blocks of a call.
            return aes.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES block encryption failed", e);
        }
    }
}
