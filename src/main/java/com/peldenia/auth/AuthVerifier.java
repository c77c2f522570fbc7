package com.peldenia.auth;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.util.URLSafeBase64;

/**
 * A 256-bit PBKDF2 hash of a secret with its own salt and iteration count; the hash is what the
 * server sees, never the secret.
 */
public class AuthVerifier {

    private final int iterations;
    private final byte[] salt;
    private final byte[] pbkdf2Result;

    /**
     * The arrays are kept as given, not copied, and the getters return those same arrays.
     */
    public AuthVerifier(int iterations, byte[] salt, byte[] pbkdf2Result) {
        this.iterations = iterations;
        this.salt = salt;
        this.pbkdf2Result = pbkdf2Result;
    }

    /**
     * The salt is new on each call, so the same password never gives the same verifier twice. The
     * hash is always 256 bits (32 bytes).
     */
    public static AuthVerifier createAuthVerifier(int iterations, char[] password, PasswordBasedKeyDerivationFunction kdf) {
        byte[] salt = BCEncryptionUtil.generateSalt();
        return new AuthVerifier(iterations, salt, kdf.generateKey(password, salt, iterations, 256));
    }

    // The EncryptionParams layout, with the hash in place of the encrypted data key.
    public String getEncodedAsBase64() {
        return new EncryptionParams(iterations, salt, pbkdf2Result).getEncodedAsBase64();
    }

    /**
     * Only the hash, without the version, iterations or salt.
     */
    public String getPbkdf2ResultEncodedAsBase64() {
        return URLSafeBase64.encode(pbkdf2Result);
    }

    public byte[] getPbkdf2Result() {
        return pbkdf2Result;
    }

    public String getSaltAsBase64() {
        return URLSafeBase64.encode(salt);
    }

    public int getIterations() {
        return iterations;
    }
}
