/*
 * Builds the authenticated "send_email_verification_code" request on the base command's JSON, adds
 * a "resend" flag only if setResend(true) was called before the request is built, and reports true
 * whatever the response holds.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

/**
 * Command that sends the account
 * email address a verification
 * code.
 */
public class SendEmailVerificationCodeCommand
        extends AuthenticatedServerCommand<Boolean>  {

    private boolean isResend;

    public SendEmailVerificationCodeCommand(KeeperSession session) {
        super(session, "send_email_verification_code");
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject requestJSON = super.createRequest();

        // The key is left out rather than sent as false, so a first send carries no resend field
        // at all.
        if(isResend) {
            requestJSON.put("resend", true);
        }

        return requestJSON;
    }

    @Override
    protected Boolean convertResponse(JSONObject responseJSON) {
        return true;
    }

    public boolean isResend() {
        return isResend;
    }

    public void setResend(boolean isResend) {
        this.isResend = isResend;
    }

}
