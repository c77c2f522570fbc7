/*
 * Mutable holder for one backup's listing fields, filled through setters. getSalt returns the
 * stored array itself, so changing that array changes the record.
 */
package com.peldenia.keeperdesktop.backup;

/**
 * One cloud backup as the backup list shows it. Salt and iterations stay unset for older backups
 * that have none.
 */
public class BackupRecord {

    private int backupId;
    private String title;
    private String dateString;
    private int numRecords;
    private String securityQuestion;
    /**
     * Stays 0 when never set; a 0 here is how an older backup without a stored count shows.
     */
    private int iterations;
    /**
     * Stays null when never set; like iterations, a null here marks an older backup.
     */
    private byte[] salt;

    public int getBackupId() {
        return backupId;
    }

    public void setBackupId(int backupId) {
        this.backupId = backupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public int getNumRecords() {
        return numRecords;
    }

    public void setNumRecords(int numRecords) {
        this.numRecords = numRecords;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }

    public void setSecurityQuestion(String securityQuestion) {
        this.securityQuestion = securityQuestion;
    }

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }
}
