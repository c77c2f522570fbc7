package com.peldenia.keeperdesktop.server.clientencryption.twofactor;

/**
 * Null or unknown values yield None; matching uses toString.
 */
public enum TwoFactorMode {

    None(""),
    Push("push"),
    Sms("sms"),
    Phone("phone");

    private String stringValue;

    private TwoFactorMode(String stringValue) {
        this.stringValue = stringValue;
    }

    public static TwoFactorMode getTwoFactorMode(String stringValue) {
        if (stringValue == null) {
            return None;
        }

        // toString includes the mode name, so this lookup only matches input in that full form,
        // not the bare wire value.
        for (TwoFactorMode twoFactorMode : TwoFactorMode.values()) {
            if (twoFactorMode.toString().equals(stringValue)) {
                return twoFactorMode;
            }
        }

        return None;
    }

    /**
     * Raw wire value, unlike toString.
     */
    public String getStringValue() {
        return stringValue;
    }

    @Override
    public String toString() {
        return "Mode " + name() + ": " + this.stringValue;
    }
}
