/*
 * Holds an iteration count, a salt and a wrapped key, and converts them to and from a versioned
 * byte layout and its URL-safe Base64 form. Both constructors go through set, so every instance
 * has at least one iteration, a salt of 1 to 255 bytes and a non-null wrapped key. The salt length
 * is stored in one byte, which is why the salt is capped at 255 bytes.
 */
package com.peldenia.encryption;

import java.nio.ByteBuffer;

import com.peldenia.util.URLSafeBase64;

/**
 * The data key wrapped by a password. Encoded as version(1) | iterations(4) | salt length(1) |
 * salt | encrypted data key.
 */
public class EncryptionParams {

    private static final byte VERSION = 2;

    private int iterations;
    private byte[] salt;
    private byte[] encryptedDataKey;

    public EncryptionParams(int iterations, byte[] salt, byte[] encryptedDataKey) {
        set(iterations, salt, encryptedDataKey);
    }

    public EncryptionParams(byte[] encoded) {
        // Checks the 6-byte header and that the declared salt fits. With a 16-byte salt,
        // encoded[5] is 16, so at least 22 bytes are needed, and whatever follows the salt is
        // taken as the wrapped key.
        if (encoded == null || encoded.length < 6 || encoded[0] != VERSION
                || encoded.length < 6 + (encoded[5] & 0xff)) {
            throw new IllegalArgumentException("Invalid encoded encryption params");
        }
        // The buffer starts after the version byte, so getInt reads bytes 1 to 4 big-endian, as
        // getEncoded's putInt wrote them.
        ByteBuffer buffer = ByteBuffer.wrap(encoded, 1, encoded.length - 1);
        int iterations = buffer.getInt();
        byte[] salt = new byte[buffer.get() & 0xff];
        buffer.get(salt);
        byte[] encryptedDataKey = new byte[buffer.remaining()];
        buffer.get(encryptedDataKey);
        set(iterations, salt, encryptedDataKey);
    }

    private void set(int iterations, byte[] salt, byte[] encryptedDataKey) {
        if (iterations < 1 || salt == null || salt.length == 0 || salt.length > 255 || encryptedDataKey == null) {
            throw new IllegalArgumentException("Invalid encryption params");
        }
        this.iterations = iterations;
        this.salt = salt;
        this.encryptedDataKey = encryptedDataKey;
    }

    public int getIterations() {
        return iterations;
    }

    public byte[] getSalt() {
        return salt;
    }

    public byte[] getEncryptedDataKey() {
        return encryptedDataKey;
    }

    public byte[] getEncoded() {
        return ByteBuffer.allocate(6 + salt.length + encryptedDataKey.length)
                .put(VERSION).putInt(iterations).put((byte) salt.length).put(salt).put(encryptedDataKey)
                .array();
    }

    public String getEncodedAsBase64() {
        return URLSafeBase64.encode(getEncoded());
    }
}
