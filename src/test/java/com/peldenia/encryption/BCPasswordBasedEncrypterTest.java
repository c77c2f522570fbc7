/*
 * Tests the password-based wrapping of a data key and of a device token, and the byte format of
 * EncryptionParams. Each case sends its params through getEncoded and back before decrypting, so
 * the stored form is what gets opened. A wrong password makes decryption return null rather than
 * throw. Changing the master password wraps the same data key again under the new password.
 */
package com.peldenia.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BCPasswordBasedEncrypterTest {

    private final char[] password = "correct horse".toCharArray();
    /**
     * Differs from password only by its last character.
     */
    private final char[] wrong = "correct hors".toCharArray();

    // As RegisterCommand wraps the data key and KeeperSession opens it from the stored params.
    @Test
    void dataKeyOpensWithMasterPasswordOnly() {
        byte[] salt = BCEncryptionUtil.generateSalt();
        EncryptionParams params = BCEncryptionUtil.generateParams(password, salt,
                new BCPasswordBasedEncrypter(password, salt, 1001, new PasswordBasedKeyDerivationFunction()), 1001);
        // Reading the params back from their bytes checks the stored format, not just the object
        // in memory.
        EncryptionParams stored = new EncryptionParams(params.getEncoded());

        byte[] dataKey = new BCPasswordBasedEncrypter(password, stored.getSalt(), stored.getIterations())
                .decryptDataKey(stored.getEncryptedDataKey());
        assertEquals(32, dataKey.length);
        // A wrong password gives null, not an exception.
        assertNull(new BCPasswordBasedEncrypter(wrong, stored.getSalt(), stored.getIterations())
                .decryptDataKey(stored.getEncryptedDataKey()));
        // A null blob also gives null.
        assertNull(new BCPasswordBasedEncrypter(password, stored.getSalt(), stored.getIterations()).decryptDataKey(null));

        // The new password comes first and the current one second; the result must open to the
        // same data key under the new password.
        EncryptionParams changed = BCEncryptionUtil.changeMasterPassword(wrong, password, stored);
        assertArrayEquals(dataKey, new BCPasswordBasedEncrypter(wrong, changed.getSalt(), changed.getIterations())
                .decryptDataKey(changed.getEncryptedDataKey()));
        // Here the current password given does not open the params, and that throws, unlike
        // decryptDataKey, which returns null.
        assertThrows(RuntimeException.class, () -> BCEncryptionUtil.changeMasterPassword(password, password, changed));
    }

    // As SettingsDAO stores the device token and KeeperSession reads it back.
    @Test
    void deviceTokenOpensWithMasterPasswordOnly() {
        byte[] salt = BCEncryptionUtil.generateSalt();
        // The token uses the four-argument constructor with true, both when encrypting and when
        // decrypting.
        byte[] token = new BCPasswordBasedEncrypter(password, salt, 1001, true).encryptData("token".getBytes());
        EncryptionParamsDeviceToken stored = new EncryptionParamsDeviceToken(
                new EncryptionParamsDeviceToken(1001, salt, token).getEncoded());

        assertEquals("token", new String(new BCPasswordBasedEncrypter(password, stored.getSalt(), stored.getIterations(), true)
                .decryptData(stored.getEncryptedDataKey())));
        assertNull(new BCPasswordBasedEncrypter(wrong, stored.getSalt(), stored.getIterations(), true)
                .decryptData(stored.getEncryptedDataKey()));
    }

    @Test
    void encodedParamsReadBackUnchanged() {
        // A 60-byte zero key; only the layout is under test, not decryption.
        byte[] encoded = new EncryptionParams(1001, BCEncryptionUtil.generateSalt(), new byte[60]).getEncoded();

        assertArrayEquals(encoded, new EncryptionParams(encoded).getEncoded());
        // Pins the encoded size for a 60-byte key.
        assertEquals(82, encoded.length);
        // Altering the first byte must make the bytes unreadable.
        encoded[0] = 1;
        assertThrows(IllegalArgumentException.class, () -> new EncryptionParams(encoded));
        // A seven-byte array is rejected as well.
        assertThrows(IllegalArgumentException.class, () -> new EncryptionParams(new byte[] {2, 0, 0, 3, (byte) 233, 16, 1}));
    }
}
