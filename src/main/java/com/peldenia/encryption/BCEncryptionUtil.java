package com.peldenia.encryption;

import java.security.SecureRandom;

public final class BCEncryptionUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private BCEncryptionUtil() {
    }

    public static byte[] generateSalt() {
        return randomBytes(16);
    }

    public static byte[] generateKey() {
        return randomBytes(32);
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * A new data key wrapped by the given encrypter; the password is used only when there is none.
     */
    public static EncryptionParams generateParams(char[] password, byte[] salt, BCPasswordBasedEncrypter encrypter, int iterations) {
        if (encrypter == null) {
            encrypter = new BCPasswordBasedEncrypter(password, salt, iterations);
        }
        return new EncryptionParams(iterations, salt, encrypter.encryptDataKey(generateKey()));
    }

    /**
     * The same data key wrapped by the new password, with a new salt and the client's iteration
     * count; a wrong old password throws.
     */
    public static EncryptionParams changeMasterPassword(char[] newPassword, char[] oldPassword, EncryptionParams oldParams) {
        byte[] dataKey = new BCPasswordBasedEncrypter(oldPassword, oldParams.getSalt(), oldParams.getIterations())
                .decryptDataKey(oldParams.getEncryptedDataKey());
        if (dataKey == null) {
            throw new IllegalArgumentException("Old master password does not open the data key");
        }
        byte[] salt = generateSalt();
        return new EncryptionParams(EncryptionConstants.PBKDF2_ITERATIONS, salt, new BCPasswordBasedEncrypter(newPassword, salt, EncryptionConstants.PBKDF2_ITERATIONS).encryptDataKey(dataKey));
    }
}
