/*
 * Immutable pair of an int option and a verification code string, with a toString that prints both
 * for logging.
 */
package com.peldenia.keeperdesktop.gui;

public class DialogDTO {

    private final int option;
    private final String verificationCode;

    public DialogDTO(final int option, final String verificationCode) {
        this.option = option;
        this.verificationCode = verificationCode;
    }

    @Override
    public String toString() {
        return "option= " + this.option + ", verificationCode=" + this.verificationCode;
    }

    public int getOption() {
        return option;
    }

    public String getVerificationCode() {
        return verificationCode;
    }
}
