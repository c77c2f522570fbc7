/*
 * Maps device-token scope strings to constants. toString returns the wire string, which the lookup
 * compares against, and null or unknown input yields None.
 */
package com.peldenia.keeperdesktop.server.clientencryption.twofactor;

public enum DtScope {

    None(""),
    Expiration("expiration"),
    Session("session");

    private String stringValue;

    private DtScope(String stringValue) {
        this.stringValue = stringValue;
    }

    public static DtScope getDtScope(String stringValue) {
        if (stringValue == null) {
            return None;
        }

        for (DtScope dtScope : DtScope.values()) {
            if (dtScope.toString().equals(stringValue)) {
                return dtScope;
            }
        }

        return None;
    }

    @Override
    public String toString() {
        return this.stringValue;
    }
}
