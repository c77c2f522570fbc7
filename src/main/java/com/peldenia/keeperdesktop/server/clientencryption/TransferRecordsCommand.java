/*
 * Builds a "transfer_records" request that names the records to move and the destination email,
 * and adds the database uid under "pt". The finished request is logged, and the server reply is
 * returned unchanged.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;

/*
 * Transfers the given records to the account with the given email
 */
public class TransferRecordsCommand extends AuthenticatedServerCommand<JSONObject> {

    private String toEmail;
    private String[] recordIds;

    public TransferRecordsCommand(KeeperSession session, String toEmail,String[] recordIds ) {
        super(session, "transfer_records");
        this.toEmail = toEmail;
        this.recordIds = recordIds;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();

        request.put("pt", session.getDatabase().getUID());
        // The String array is written out as a JSON array of record uids.
        request.put("record_uids", recordIds);
        request.put("to_email", toEmail);

        // Logging comes after every field is set, so the log shows the finished request.
        Logger.log(TransferRecordsCommand.class, "request:", request);
        return request;
    }

    @Override
    protected JSONObject convertResponse(JSONObject response) {
        return response;
    }

}
