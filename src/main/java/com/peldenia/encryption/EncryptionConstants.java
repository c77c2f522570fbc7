package com.peldenia.encryption;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class EncryptionConstants {

    // Set through a method so it is not a compile-time constant: reading it loads this class,
    // which registers BouncyCastle.
    public static final String PROVIDER_NAME = registerProvider();

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    // PBKDF2-HMAC-SHA256 rounds for every key and verifier the client derives from a password or
    // answer; readers take the count stored beside the salt, so older data keeps its own.
    public static final int PBKDF2_ITERATIONS = 600000;

    static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    static final int NONCE_LENGTH = 12;
    static final int TAG_BITS = 128;

    private EncryptionConstants() {
    }

    private static String registerProvider() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        return "BC";
    }
}
