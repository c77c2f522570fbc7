/*
 * Checks that a verifier built at registration survives its Base64 encoding as EncryptionParams.
 * It also checks that rerunning PBKDF2 with the decoded salt and iteration count gives the
 * registered hash for the right password and a different one for a wrong one.
 */
package com.peldenia.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.util.URLSafeBase64;

class AuthVerifierTest {

    // The verifier sent at register; the server reads salt and iterations from it, and LoginCommand
    // recomputes the hash from them.
    @Test
    void loginRecomputesTheRegisteredHash() {
        char[] password = "correct horse".toCharArray();
        AuthVerifier registered = AuthVerifier.createAuthVerifier(1001, password, new PasswordBasedKeyDerivationFunction());
        EncryptionParams sent = new EncryptionParams(URLSafeBase64.decode(registered.getEncodedAsBase64()));
        // The encoding puts the PBKDF2 hash where EncryptionParams reads its encrypted data key.
        assertArrayEquals(registered.getPbkdf2Result(), sent.getEncryptedDataKey());

        // Salt and iterations come from the decoded bytes, as a login would get them.
        AuthVerifier login = new AuthVerifier(sent.getIterations(), sent.getSalt(),
                new PasswordBasedKeyDerivationFunction().generateKey(password, sent.getSalt(), sent.getIterations(), 256));
        // The wrong password drops the last character; salt and the 1001 iterations match, so only
        // the password differs.
        AuthVerifier wrong = new AuthVerifier(sent.getIterations(), sent.getSalt(),
                new PasswordBasedKeyDerivationFunction().generateKey("correct hors".toCharArray(), sent.getSalt(), 1001, 256));

        assertEquals(registered.getPbkdf2ResultEncodedAsBase64(), login.getPbkdf2ResultEncodedAsBase64());
        assertNotEquals(registered.getPbkdf2ResultEncodedAsBase64(), wrong.getPbkdf2ResultEncodedAsBase64());
        // A 256-bit key length gives 256 / 8 = 32 bytes.
        assertEquals(32, login.getPbkdf2Result().length);
    }
}
