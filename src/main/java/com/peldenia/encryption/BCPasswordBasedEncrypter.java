package com.peldenia.encryption;

/**
 * Encrypts with a key derived from a password, salt and iteration count. Decrypting gives null
 * on any failure, such as a wrong password.
 */
public class BCPasswordBasedEncrypter {

    private final BCStrongEncrypter encrypter;

    public BCPasswordBasedEncrypter(char[] password, byte[] salt, int iterations) {
        this(password, salt, iterations, new PasswordBasedKeyDerivationFunction());
    }

    // The flag does not change the key.
    public BCPasswordBasedEncrypter(char[] password, byte[] salt, int iterations, boolean flag) {
        this(password, salt, iterations);
    }

    public BCPasswordBasedEncrypter(char[] password, byte[] salt, int iterations, PasswordBasedKeyDerivationFunction kdf) {
        // 256 bits gives a 32-byte key, so BCStrongEncrypter runs AES-256.
        encrypter = new BCStrongEncrypter(kdf.generateKey(password, salt, iterations, 256));
    }

    public byte[] encryptDataKey(byte[] dataKey) {
        if (dataKey == null) {
            throw new IllegalArgumentException("No data to encrypt");
        }
        // An empty array comes back as it is, unencrypted, because BCStrongEncrypter passes empty
        // input through.
        return encrypter.encrypt(dataKey);
    }

    public byte[] decryptDataKey(byte[] encrypted) {
        // Empty is treated as a failure here, unlike in BCStrongEncrypter, which returns empty
        // input as given.
        if (encrypted == null || encrypted.length == 0) {
            return null;
        }
        try {
            return encrypter.decrypt(encrypted);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Any bytes work here, with the same null and empty rules as for data keys.
     */
    public byte[] encryptData(byte[] data) {
        return encryptDataKey(data);
    }

    public byte[] decryptData(byte[] encrypted) {
        return decryptDataKey(encrypted);
    }
}
