package com.peldenia.keeperdesktop.server.clientencryption.twofactor;

/**
 * Null or unknown values yield None; matching uses the wire value.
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

        // Matches the bare wire value, not the decorated toString form.
        for (TwoFactorMode twoFactorMode : TwoFactorMode.values()) {
            if (twoFactorMode.stringValue.equals(stringValue)) {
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
