/*
 * Pairs a two-factor token string with its TwoFactorAuthenticationType; both fields are set once
 * in the constructor and only read afterwards.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

public class TwoFactorAuthenticationToken {
    private String token;
    private TwoFactorAuthenticationType tokenType;

    public TwoFactorAuthenticationToken(String token, TwoFactorAuthenticationType tokenType) {
        this.token = token;
        this.tokenType = tokenType;
    }

    public String getToken() {
        return token;
    }

    public TwoFactorAuthenticationType getTokenType() {
        return tokenType;
    }

    /**
     * Renders both fields in braces, so token 123456 gives "TwoFactorAuthenticationToken
     * {token=123456, tokenType=" followed by the type's own string and "}".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TwoFactorAuthenticationToken {");
        builder.append("token=");
        builder.append(token);
        builder.append(", ");
        builder.append("tokenType=");
        builder.append(this.tokenType);
        builder.append("}");
        return builder.toString();
    }
}
