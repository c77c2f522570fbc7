package com.peldenia.encryption;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Reads data encrypted with a password instead of a data key: the key is the SHA-256 of the
 * password, the format that of BCStrongEncrypter. Nothing in the program writes this format.
 */
public class LegacyEncrypter implements Encrypter {

    private final BCStrongEncrypter encrypter;

    public LegacyEncrypter(String password) {
        try {
            // A single unsalted SHA-256 gives the 32-byte AES-256 key. A null password throws
            // NullPointerException.
            encrypter = new BCStrongEncrypter(MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(EncryptionConstants.UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same null, empty and failure rules as BCStrongEncrypter.
     */
    public byte[] decrypt(byte[] data) {
        return encrypter.decrypt(data);
    }

    public String decryptString(byte[] data) {
        return encrypter.decryptString(data);
    }
}
