/*
 * Encrypts and decrypts byte arrays and UTF-8 strings with AES in GCM mode under one raw key,
 * through the BC provider that EncryptionConstants registers. encrypt draws a fresh random nonce
 * on every call and writes it in front of the ciphertext and tag. decrypt reads that nonce back
 * from the first bytes of the blob. Each call builds and initialises its own Cipher, so an
 * instance keeps no cipher state between calls.
 */
package com.peldenia.encryption;

import static com.peldenia.encryption.EncryptionConstants.NONCE_LENGTH;
import static com.peldenia.encryption.EncryptionConstants.TAG_BITS;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM with a raw key. A blob is nonce(12) || ciphertext || tag(16); a wrong key or
 * damaged data throws when decrypting. A null key fails only when used.
 */
public class BCStrongEncrypter implements Encrypter {

    private final byte[] key;

    public BCStrongEncrypter(byte[] key) {
        this.key = key;
    }

    public byte[] encrypt(byte[] data) {
        // Null and empty input pass through unchanged, so an empty array encrypts to an empty
        // array rather than to a 28-byte blob of nonce and tag alone.
        if (data == null || data.length == 0) {
            return data;
        }
        byte[] nonce = BCEncryptionUtil.randomBytes(NONCE_LENGTH);
        try {
            Cipher cipher = getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(), new GCMParameterSpec(TAG_BITS, nonce));
            // copyOf puts the nonce in the first 12 bytes and pads with room for ciphertext plus
            // tag. For 32 bytes of data, getOutputSize gives 48, so the blob is 60 bytes and
            // doFinal writes from offset 12.
            byte[] result = Arrays.copyOf(nonce, NONCE_LENGTH + cipher.getOutputSize(data.length));
            cipher.doFinal(data, 0, data.length, result, NONCE_LENGTH);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encryptString(String data) {
        return data == null ? null : encrypt(data.getBytes(EncryptionConstants.UTF8));
    }

    public byte[] decrypt(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        try {
            Cipher cipher = getCipher();
            // The nonce comes from the blob's first 12 bytes, and only the rest goes to doFinal,
            // which checks the tag. A wrong key or altered byte fails there as a
            // GeneralSecurityException, rethrown unchecked.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
            return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decryptString(byte[] data) {
        byte[] plain = decrypt(data);
        return plain == null ? null : new String(plain, EncryptionConstants.UTF8);
    }

    public Cipher getCipher() {
        try {
            return Cipher.getInstance(EncryptionConstants.AES_TRANSFORMATION, EncryptionConstants.PROVIDER_NAME);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public SecretKeySpec getSecretKeySpec() {
        return new SecretKeySpec(key, "AES");
    }
}
