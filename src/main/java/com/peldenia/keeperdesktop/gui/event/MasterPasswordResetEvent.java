/*
 * Pairs an account id with a server JSON response. It does not extend Event.
 */
package com.peldenia.keeperdesktop.gui.event;

import org.json.JSONObject;

public class MasterPasswordResetEvent {
    public final String accountId;
    public final JSONObject response;

    public MasterPasswordResetEvent(String accountId, JSONObject response) {
        this.accountId = accountId;
        this.response = response;
    }

}
