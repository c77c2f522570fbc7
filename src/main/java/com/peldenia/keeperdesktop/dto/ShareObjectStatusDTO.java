/*
 * Mutable holder for one share outcome, filled through setters. It pairs a record identifier and a
 * user name with the server's status string and message, kept as the raw strings they arrive as.
 */
package com.peldenia.keeperdesktop.dto;

/**
 * The server's status for one record share with one user.
 */
public class ShareObjectStatusDTO {
    private String record_uid;
    private String status;
    private String message;
    private String userName;

    public void setRecord_uid(String record_uid) {
        this.record_uid = record_uid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
