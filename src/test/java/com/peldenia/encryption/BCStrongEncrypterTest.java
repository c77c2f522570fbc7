/*
 * Tests the key-based encrypter with a random key. A string blob must open only with its own key
 * and must fail once a bit of its last byte is flipped. The cipher streams must write and read the
 * same format as encrypt and decrypt. Damaged or too-short stream input must fail as IOException.
 */
package com.peldenia.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class BCStrongEncrypterTest {

    private final byte[] key = BCEncryptionUtil.generateKey();
    /**
     * JUnit creates a new test instance for each method, so every test gets a fresh key.
     */
    private final BCStrongEncrypter encrypter = new BCStrongEncrypter(key);

    @Test
    void recordBlobOpensOnlyWithItsKey() {
        // The non-ASCII character checks that the string survives the round trip unchanged.
        byte[] blob = encrypter.encryptString("{\"title\":\"Bank ü\"}");

        assertEquals("{\"title\":\"Bank ü\"}", new BCStrongEncrypter(key).decryptString(blob));
        assertThrows(RuntimeException.class, () -> new BCStrongEncrypter(BCEncryptionUtil.generateKey()).decrypt(blob));
        // A null key must also fail on decrypt, not return data.
        assertThrows(RuntimeException.class, () -> new BCStrongEncrypter(null).decrypt(blob));
        // Flipping one bit of the final byte must be detected on decrypt.
        blob[blob.length - 1] ^= 1;
        assertThrows(RuntimeException.class, () -> encrypter.decrypt(blob));
    }

    @Test
    void fileStreamIsTheBlobFormat() throws IOException {
        byte[] file = new byte[100_000];
        for (int i = 0; i < file.length; i++) {
            // Since 31 is odd, (i * 31) mod 256 takes every byte value once per 256 positions; for
            // example i = 9 gives 279, stored as 23.
            file[i] = (byte) (i * 31);
        }
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // encrypted is read only after the try block has closed the stream, so the output includes
        // everything written on close.
        try (OutputStream out = new KeeperCipherOutputStream(encrypted, encrypter.getCipher(), encrypter.getSecretKeySpec())) {
            out.write(file);
        }

        // Stream output must open with one-shot decrypt; the block at 1010 checks the reverse
        // direction.
        assertArrayEquals(file, encrypter.decrypt(encrypted.toByteArray()));
        try (InputStream in = new KeeperCipherInputStream(new ByteArrayInputStream(encrypted.toByteArray()),
                encrypter.getCipher(), encrypter.getSecretKeySpec())) {
            assertArrayEquals(file, in.readAllBytes());
        }
        byte[] blob = encrypter.encrypt(file);
        try (InputStream in = new KeeperCipherInputStream(new ByteArrayInputStream(blob),
                encrypter.getCipher(), encrypter.getSecretKeySpec())) {
            assertArrayEquals(file, in.readAllBytes());
        }
    }

    @Test
    void damagedFileFailsAsIOException() throws IOException {
        byte[] blob = encrypter.encrypt(new byte[1000]);
        // A flipped bit in the middle of the body must be caught while reading.
        blob[500] ^= 1;
        try (InputStream in = new KeeperCipherInputStream(new ByteArrayInputStream(blob),
                encrypter.getCipher(), encrypter.getSecretKeySpec())) {
            // The damage shows up as an IOException during reading, not when the stream is opened.
            assertThrows(IOException.class, in::readAllBytes);
        }
        // With only five bytes the constructor itself throws, so the stream reads from its input
        // as soon as it is built.
        assertThrows(IOException.class, () -> new KeeperCipherInputStream(new ByteArrayInputStream(new byte[5]),
                encrypter.getCipher(), encrypter.getSecretKeySpec()));
    }
}
