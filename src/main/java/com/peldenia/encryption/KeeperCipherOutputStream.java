/*
 * Wraps a stream in a GCM-encrypting CipherOutputStream whose output matches the BCStrongEncrypter
 * blob. A fresh 12-byte nonce is written straight to the raw stream before any ciphertext.
 */
package com.peldenia.encryption;

import static com.peldenia.encryption.EncryptionConstants.NONCE_LENGTH;
import static com.peldenia.encryption.EncryptionConstants.TAG_BITS;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes the BCStrongEncrypter blob format: a fresh nonce first, the tag on close.
 */
public class KeeperCipherOutputStream extends CipherOutputStream {

    public KeeperCipherOutputStream(OutputStream out, Cipher cipher, SecretKeySpec key) throws IOException {
        super(out, init(out, cipher, key));
    }

    private static Cipher init(OutputStream out, Cipher cipher, SecretKeySpec key) throws IOException {
        byte[] nonce = BCEncryptionUtil.randomBytes(NONCE_LENGTH);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // The nonce goes to the underlying stream, not through the cipher, and only after init
        // succeeds, so a failed init writes nothing.
        out.write(nonce);
        return cipher;
    }
}
