package com.peldenia.keeperdesktop.dto;

/**
 * Status of one user in a shared folder update.
 */
public class UserStatusDTO {
    /**
     * Both fields stay null until set. The status is kept as raw server text.
     */
    private String userName;
    private String status;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
