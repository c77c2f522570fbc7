/*
 * Turns a security answer into PBKDF2 output: a verifier (iterations, salt, 256-bit hash) used to
 * store or check the answer, and a separate key salted with the normalized email address. Answers
 * are normalized by removing every space and lower-casing in the root locale, so "My Dog" and
 * "mydog" give the same result. The getters expose the verifier's Base64 hash and salt, and return
 * null or 0 when no verifier was built.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.auth.AuthVerifier;
import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class SecurityQuestionAnswer{
	private final char[] normalizedAnswer;
	private final String question;
    AuthVerifier authVerifier;

	/**
	 * A new answer gets a fresh salt and the client's iteration count for its verifier.
	 */
	public SecurityQuestionAnswer(String question, char[] answer){
		normalizedAnswer = normalizeSecurityAnswer(answer);
        this.question = question;
        authVerifier = generateAuthVerifier(normalizedAnswer, BCEncryptionUtil.generateSalt(), EncryptionConstants.PBKDF2_ITERATIONS);
    }

    /**
     * Rebuilds the verifier from the user's stored Base64 salt and iteration count so the hash can
     * be compared; when the stored count is 0 or less no verifier is made and the getters return
     * null or 0.
     */
    public SecurityQuestionAnswer(User user, char[] answer) {
        normalizedAnswer = normalizeSecurityAnswer(answer);
        this.question = user.getSecurityQuestion();

        if (user.getIterations() > 0) {
            this.authVerifier = generateAuthVerifier(normalizedAnswer, new Base64().decode(user.getSalt()), user.getIterations());
        }
    }

    public static AuthVerifier generateAuthVerifier(char[] answer, byte[] salt, int iterations) {
        //don't confuse this with loginHash
        PasswordBasedKeyDerivationFunction pbkdf2 = new PasswordBasedKeyDerivationFunction();
        // The answer is normalized again here; this leaves an already normalized answer unchanged,
        // and callers of this static method may also pass raw answers.
        byte[] hash = pbkdf2.generateKey(normalizeSecurityAnswer(answer), salt, iterations,
                256);

        return new AuthVerifier(iterations, salt, hash);
    }

    public static byte[] generateKey(char[] answer, String emailAddress, int iterations){
        PasswordBasedKeyDerivationFunction pbkdf2 = new PasswordBasedKeyDerivationFunction();

        try {
            byte[] key = pbkdf2.generateKey(normalizeSecurityAnswer(answer), normalizeEmailAddress(emailAddress).getBytes(EncryptionConstants.UTF8.name()), iterations, 256);
            return key;
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked, so callers see a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

	public char[] getNormalizedAnswer(){
		return normalizedAnswer;
	}
	
	private static char[] normalizeSecurityAnswer(final char[] securityAnswer){
		// replaceAll removes every space, inner ones included, so the trim that follows only
		// strips other leading or trailing whitespace such as tabs.
		return new String(securityAnswer).replaceAll(" ", "").trim().toLowerCase(Locale.ROOT).toCharArray();
	}

    private static String normalizeEmailAddress(final String emailAddress){
        return emailAddress.replaceAll(" ", "").trim().toLowerCase(Locale.ROOT);
    }

    public String getHash() {
        if (authVerifier == null) {
            return null;
        }

        return authVerifier.getPbkdf2ResultEncodedAsBase64();
    }

    public String getSalt() {
        if (authVerifier == null) {
            return null;
        }

        return authVerifier.getSaltAsBase64();
    }

    public int getIterations() {
        if (authVerifier == null) {
            return 0;
        }
        return authVerifier.getIterations();
    }

    public String getQuestion() {
        return question;
    }
}
