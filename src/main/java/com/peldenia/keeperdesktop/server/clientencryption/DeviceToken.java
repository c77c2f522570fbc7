/*
 * Immutable pair of a device token string and its DtScope, both fixed by the constructor.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.server.clientencryption.twofactor.DtScope;

public class DeviceToken {

    private final String token;
    private final DtScope scope;

    public DeviceToken(String token, DtScope scope) {
        this.token = token;
        this.scope = scope;
    }

    public String getToken() {
        return token;
    }

    public DtScope getScope() {
        return scope;
    }

    @Override public String toString() {
        // scope.name() throws NullPointerException when the scope is null. The token text appears
        // in full in the output.
        return "token=" + token + ", scope " + scope.name();
    }

}
