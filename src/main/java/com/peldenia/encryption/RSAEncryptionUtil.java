/*
 * Generates 2048-bit RSA key pairs and exchanges keys as PKCS#1 DER byte arrays, not as Java key
 * objects. Key generation uses the configured provider, then pulls the raw numbers out through
 * KeyFactory specs and encodes them with the Bouncy Castle ASN.1 classes. Encryption and
 * decryption reverse this: they parse the bytes into a spec, rebuild a key with the default RSA
 * KeyFactory, and run one PKCS#1 v1.5 padded cipher block. Checked crypto failures are rethrown as
 * RuntimeException.
 */
package com.peldenia.encryption;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;

public class RSAEncryptionUtil {

    static {
        String providerName = EncryptionConstants.PROVIDER_NAME;
    }

    /**
     * The public and private bytes come from the same KeyPair, so data encrypted with one can only
     * be decrypted with the other.
     */
    public static KeyBytesPair generateKeyPair() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA",
                    EncryptionConstants.PROVIDER_NAME);
            kpg.initialize(2048);
            KeyPair kp = kpg.genKeyPair();
            // The specs expose the modulus, exponents and CRT values, which the PKCS#1 encoders
            // below need.
            KeyFactory fact = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pub = fact.getKeySpec(kp.getPublic(),
                                                                RSAPublicKeySpec.class);
            byte[] pubBytes = pkcs1PublicKeyBytes(pub);

            // Asking for the CRT spec requires a private key that carries the primes; without them
            // getKeySpec throws and the caller gets a RuntimeException.
            RSAPrivateCrtKeySpec priv = fact.getKeySpec(kp.getPrivate(),
                                                RSAPrivateCrtKeySpec.class);
            byte[] privBytes = pkcs1PrivateKeyBytes(priv);

            return new KeyBytesPair(pubBytes, privBytes);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The fields hold the DER encodings as passed in; the arrays are stored without copying.
     */
    public static class KeyBytesPair {
        public final byte[] publicKey;
        public final byte[] privateKey;

        public KeyBytesPair(byte[] publicKey, byte[] privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    /**
     * The key bytes are parsed before the try, so malformed key bytes raise Bouncy Castle's own
     * exception rather than the wrapped one.
     */
    public static byte[] encryptWithPublicKey(byte[] publicKeyBytes, byte[] data) {

        RSAPublicKeySpec pubKeySpec = convertToPublicKey(publicKeyBytes);
        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey pubKey = fact.generatePublic(pubKeySpec);

            return rsaEncrypt(pubKey, data);

        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static RSAPublicKeySpec convertToPublicKey(byte[] publicKeyBytes) {
        RSAPublicKey publicKey = RSAPublicKey.getInstance(publicKeyBytes);
        return new RSAPublicKeySpec(publicKey.getModulus(), publicKey.getPublicExponent());
    }

    /**
     * Each value goes through prependZero before it is placed in the spec.
     */
    public static RSAPrivateCrtKeySpec convertToPrivateKey(byte[] privateKeyBytes) {

        org.bouncycastle.asn1.pkcs.RSAPrivateKey privKey =
                org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(privateKeyBytes);

        return new RSAPrivateCrtKeySpec(prependZero(privKey.getModulus()),
                prependZero(privKey.getPublicExponent()),
                prependZero(privKey.getPrivateExponent()),
                prependZero(privKey.getPrime1()),
                prependZero(privKey.getPrime2()),
                prependZero(privKey.getExponent1()),
                prependZero(privKey.getExponent2()),
                prependZero(privKey.getCoefficient()));
    }

    /**
     * For a non-negative value the result is numerically equal, e.g. 255 gives bytes {0x00,0xFF},
     * padded to {0x00,0x00,0xFF}, read back as 255.
     */
    private static BigInteger prependZero(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 1, bytes.length);
        result[0] = 0;
        return new BigInteger(result);
    }

    /**
     * The data must be one ciphertext block produced by encryptWithPublicKey with the matching
     * public key, or doFinal throws.
     */
    public static byte[] decryptWithPrivateKey(byte[] privKeyBytes, byte[] data) {
        RSAPrivateKeySpec privKeySpec = convertToPrivateKey(privKeyBytes);
        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PrivateKey privKey = fact.generatePrivate(privKeySpec);

            return rsaDecrypt(privKey, data);

        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The output is the PKCS#1 RSAPrivateKey structure that convertToPrivateKey parses back.
     */
    private static byte[] pkcs1PrivateKeyBytes(RSAPrivateCrtKeySpec priv) {
        try {
            return new RSAPrivateKey(
                        priv.getModulus(),
                        priv.getPublicExponent(),
                        priv.getPrivateExponent(),
                        priv.getPrimeP(),
                        priv.getPrimeQ(),
                        priv.getPrimeExponentP(),
                        priv.getPrimeExponentQ(),
                        priv.getCrtCoefficient())
                    .getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The output is the PKCS#1 RSAPublicKey structure that convertToPublicKey parses back.
     */
    private static byte[] pkcs1PublicKeyBytes(RSAPublicKeySpec pub) {
        try {
            return new RSAPublicKey(pub.getModulus(), pub.getPublicExponent()).getEncoded();
        } catch (IOException e) {
           throw new RuntimeException(e);
        }
    }

    /**
     * PKCS#1 v1.5 padding takes at most the modulus length minus 11 bytes, so 245 bytes for a
     * 2048-bit key, and yields 256 bytes.
     */
    private static byte[] rsaEncrypt(Key key, byte[] plaintext) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] cipherData = cipher.doFinal(plaintext);
        return cipherData;
    }

    /**
     * The cipher removes the padding and returns the original message bytes.
     */
    private static byte[] rsaDecrypt(Key key, byte[] plaintext) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] cipherData = cipher.doFinal(plaintext);
        return cipherData;
    }

}
