/*
 * Sends a "cancel_share" request that names one share party by email and adds the database UID as
 * "pt". Call setToEmail or setFromEmail before send. Whichever of them ran last decides whether
 * the email goes under "to_email" or "from_email". convertResponse always returns true, so success
 * must be read from getCommandResult.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class CancelShareCommand extends AuthenticatedServerCommand<Boolean> {

    private String shareEmail;
    private boolean sendUsingFromEmail;

    public CancelShareCommand(KeeperSession session) {
        super(session, "cancel_share");
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        // If neither setter ran, the flag is still false and the key used is "to_email".
        request.put(sendUsingFromEmail ? "from_email" : "to_email", shareEmail);
        request.put("pt", session.getDatabase().getUID());
        return request;
    }

    @Override
    protected Boolean convertResponse(JSONObject response) {
        return Boolean.TRUE;
    }

    public void setToEmail(String toEmail) {
        this.shareEmail = toEmail;
        this.sendUsingFromEmail = false;
    }

    public void setFromEmail(String fromEmail) {
        this.shareEmail = fromEmail;
        this.sendUsingFromEmail = true;
    }
}
