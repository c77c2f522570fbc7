/*
 * Wraps a stream in a GCM-decrypting CipherInputStream. It first reads the 12-byte nonce off the
 * raw stream, so the cipher is initialised before the superclass sees any data.
 */
package com.peldenia.encryption;

import static com.peldenia.encryption.EncryptionConstants.NONCE_LENGTH;
import static com.peldenia.encryption.EncryptionConstants.TAG_BITS;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the BCStrongEncrypter blob format; a wrong key or damaged data is an IOException at the
 * end of the stream.
 */
public class KeeperCipherInputStream extends CipherInputStream {

    /**
     * init is static because it runs inside the super(...) argument, before this object exists.
     */
    public KeeperCipherInputStream(InputStream in, Cipher cipher, SecretKeySpec key) throws IOException {
        super(in, init(in, cipher, key));
    }

    private static Cipher init(InputStream in, Cipher cipher, SecretKeySpec key) throws IOException {
        // readNBytes blocks until 12 bytes arrive or the stream ends, so a shorter result means
        // the input ended before its nonce was complete.
        byte[] nonce = in.readNBytes(NONCE_LENGTH);
        if (nonce.length < NONCE_LENGTH) {
            throw new EOFException("Encrypted stream too short");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return cipher;
    }
}
