/*
 * Builds the "set_data_key_backup" request, which stores the session's data key in a form that can
 * be recovered from a security answer. The request carries the question, a hash of the answer with
 * its salt and iteration count, and the data key encrypted under a key derived from the answer
 * with a fresh salt. The parameters built during createRequest are kept in a field, and getParams
 * lets subclasses and same-package code read them afterwards. Static helpers derive length-256
 * keys from a normalized answer, either with a given salt for an AuthVerifier or with the
 * normalized email address as salt.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;

import java.io.UnsupportedEncodingException;

public class SetDataKeyBackupCommand extends AuthenticatedServerCommand<Boolean> {

    private char[] securityAnswer;
    private String securityQuestion;

    /**
     * Null until createRequest runs, and each call replaces it with parameters built from a new
     * salt.
     */
    private EncryptionParams params;

    public SetDataKeyBackupCommand(KeeperSession session, String securityQuestion, char[] securityAnswer) {
        super(session, "set_data_key_backup");
        this.securityAnswer = securityAnswer;
        this.securityQuestion = securityQuestion;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        SecurityQuestionAnswer sqa = new SecurityQuestionAnswer(securityQuestion, securityAnswer);
        request.putOpt("security_question", securityQuestion);
        request.putOpt("security_answer_hash", sqa.getHash());
        request.putOpt("security_answer_salt", sqa.getSalt());
        request.putOpt("security_answer_iterations", sqa.getIterations());

        request.put("version", 2);
        // A new salt is drawn on every call, so two requests for the same answer give different
        // encrypted data keys. The salt travels inside params, so the key can be derived again.
        // The encrypter is given the answer array as passed in, not the normalized copy the static
        // helpers use.
        byte[] keySalt = BCEncryptionUtil.generateSalt();
        BCPasswordBasedEncrypter dataKeyEncrypter = new BCPasswordBasedEncrypter(securityAnswer, keySalt, EncryptionConstants.PBKDF2_ITERATIONS);
        byte[] encryptedDataKey = dataKeyEncrypter.encryptDataKey(session.getDataKey());
        params = new EncryptionParams(EncryptionConstants.PBKDF2_ITERATIONS, keySalt, encryptedDataKey);
        request.put("data_key_backup", params.getEncodedAsBase64());

        Logger.log(SetDataKeyBackupCommand.class, "Request created");
        return request;
    }

    /**
     * Normalizes the answer, derives a key with the caller's salt and iteration count, and bundles
     * all three into an AuthVerifier.
     */
    public static AuthVerifier generateAuthVerifier(char[] securityAnswer, byte[] salt, int iterations) {
        PasswordBasedKeyDerivationFunction pbkdf = new PasswordBasedKeyDerivationFunction();
        byte[] encoded = pbkdf.generateKey(normalizeSecurityAnswer(securityAnswer), salt, iterations, 256);
        return new AuthVerifier(iterations, salt, encoded);
    }

    public static byte[] generateKey(char[] securityAnswer,
                                     String emailAddress,
                                     int iterations) {
        PasswordBasedKeyDerivationFunction pbkdf =
                new PasswordBasedKeyDerivationFunction();
        byte[] encoded;
        try {
            encoded = pbkdf.generateKey(normalizeSecurityAnswer(securityAnswer),
                    normalizeEmailAddress(emailAddress).getBytes(EncryptionConstants.UTF8.name()),
                    iterations, 256);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }
        return encoded;
    }

    private static char[] normalizeSecurityAnswer(char[] securityAnswer) {
        // Every space is removed, not only those at the ends, before lower-casing, so "My Dog Rex"
        // becomes "mydogrex". trim then strips only other leading or trailing control characters
        // such as tabs.
        return new String(securityAnswer).replaceAll(" ", "").trim().toLowerCase().toCharArray();
    }

    private static String normalizeEmailAddress(String emailAddress) {
        // A null address throws NullPointerException here.
        return emailAddress.replaceAll(" ", "").trim().toLowerCase();
    }

    @Override
    protected Boolean convertResponse(JSONObject responseJSON) {
        // The response body is not inspected.
        return Boolean.TRUE;
    }

    protected EncryptionParams getParams() {
        return params;
    }
}
