/*
 * Round-trips a freshly generated key through RSA with a new key pair and checks the bytes come
 * back unchanged.
 */
package com.peldenia.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class RSAEncryptionUtilTest {

    // RSA/NONE/PKCS1Padding exists only in BouncyCastle, which RSAEncryptionUtil must register itself.
    @Test
    void keyPairEncryptsAndDecrypts() {
        RSAEncryptionUtil.KeyBytesPair pair = RSAEncryptionUtil.generateKeyPair();
        byte[] key = BCEncryptionUtil.generateKey();

        byte[] encrypted = RSAEncryptionUtil.encryptWithPublicKey(pair.publicKey, key);

        assertArrayEquals(key, RSAEncryptionUtil.decryptWithPrivateKey(pair.privateKey, encrypted));
        // The result is discarded; the call only has to parse the private key bytes without
        // throwing.
        RSAEncryptionUtil.convertToPrivateKey(pair.privateKey);
    }
}
