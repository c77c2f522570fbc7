package com.peldenia.encryption;

/**
 * For rows stored unencrypted: the bytes are returned as they are.
 */
public class NoOpEncrypter implements Encrypter {

    public byte[] decrypt(byte[] data) {
        return data;
    }

    /**
     * Null stays null, as in the other implementations.
     */
    public String decryptString(byte[] data) {
        return data == null ? null : new String(data, EncryptionConstants.UTF8);
    }
}
