package com.peldenia.keeperdesktop.classes;

/**
 * An existing account as pre_register reports it: its security question, with the salt and
 * iterations of the answer's verifier, and whether a data key backup exists.
 */
public class User {

    private final boolean isNew;
    private final String securityQuestion;
    private final boolean usernameIsEmail;
    private final String salt;
    private final int iterations;
    private final Double backupKeyDate;

    /**
     * The salt is Base64; backupKeyDate is null when the account has no data key backup.
     */
    public User(boolean isNew, String securityQuestion, boolean usernameIsEmail, String salt, int iterations, Double backupKeyDate) {
        this.isNew = isNew;
        this.securityQuestion = securityQuestion;
        this.usernameIsEmail = usernameIsEmail;
        this.salt = salt;
        this.iterations = iterations;
        this.backupKeyDate = backupKeyDate;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }

    /**
     * Base64 text as received. It must be decoded before use as a salt.
     */
    public String getSalt() {
        return salt;
    }

    public int getIterations() {
        return iterations;
    }

    /**
     * Only null or non-null matters here. The date value itself is never read in this class.
     */
    public boolean hasBackupKey() {
        return backupKeyDate != null;
    }
}
