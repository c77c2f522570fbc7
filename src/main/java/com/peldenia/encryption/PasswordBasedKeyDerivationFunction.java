/*
 * Derives a key of a requested bit length from a password, salt and iteration count by PBKDF2 with
 * HMAC-SHA256, using BouncyCastle's PKCS#5 v2 generator.
 */
package com.peldenia.encryption;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2-HMAC-SHA256 over the UTF-8 bytes of the password.
 */
public class PasswordBasedKeyDerivationFunction {

    public byte[] generateKey(char[] password, byte[] salt, int iterations, int keyLengthBits) {
        if (iterations < 1) {
            throw new IllegalArgumentException("Iteration count must be at least 1");
        }
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, iterations);
        // The length is given in bits, so the 256 that the AES-256 callers pass yields a 32-byte
        // array.
        return ((KeyParameter) generator.generateDerivedParameters(keyLengthBits)).getKey();
    }
}
