package com.peldenia.encryption;

/**
 * The device token wrapped by the master password, in the EncryptionParams layout.
 */
public class EncryptionParamsDeviceToken extends EncryptionParams {

    /**
     * The token sits where the encrypted data key would be. Validation and encoding are the same.
     */
    public EncryptionParamsDeviceToken(int iterations, byte[] salt, byte[] encryptedToken) {
        super(iterations, salt, encryptedToken);
    }

    public EncryptionParamsDeviceToken(byte[] encoded) {
        super(encoded);
    }
}
