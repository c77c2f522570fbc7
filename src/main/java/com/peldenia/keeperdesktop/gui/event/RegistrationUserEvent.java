/*
 * Holds an account id, a new password as a char array, a verification code and a fromSP value. All
 * of them are stored unchecked.
 */
package com.peldenia.keeperdesktop.gui.event;

public class RegistrationUserEvent {
    public final String accountId;
    public final char[] newPassword;
    public final String verificationCode;
    public final String fromSP;

    public RegistrationUserEvent(String accountId, char[] newPassword,String verificationCode, String fromSP) {
        this.accountId = accountId;
        this.newPassword = newPassword;
        this.verificationCode = verificationCode;
        this.fromSP = fromSP;

    }

}
