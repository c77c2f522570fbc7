/*
 * Sends "get_share_auto_complete", optionally filtered by a starts_with prefix, and returns the
 * raw response JSON. convertResponse rebuilds commandResult from the result field, replacing the
 * one that checkForErrors set during send.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class GetShareAutoCompleteCommand extends AuthenticatedServerCommand<JSONObject> {

    private String startsWith;

    public GetShareAutoCompleteCommand(KeeperSession session) {
        super(session, "get_share_auto_complete");
    }

    public GetShareAutoCompleteCommand(KeeperSession session, String startsWith) {
        this(session);
        this.startsWith = startsWith;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        // A null or blank prefix leaves the key out, so no filter is sent.
        if (!StringUtil.isBlank(startsWith)) {
            request.put("starts_with", startsWith);
        }
        return request;
    }

    @Override
    protected JSONObject convertResponse(JSONObject response) {
        try {
            // A non-success result becomes a plain failed CommandResult that holds neither the
            // server's message nor its code. A missing result key gives an exception-based result
            // instead.
            commandResult = "success".equals(response.getString("result")) ? new CommandResult(true, "", CommandResultCode.NONE) : new CommandResult(false);
        } catch (JSONException e) {
            commandResult = new CommandResult(e);
        }
        // Returns the same response object, or a new empty object when the response is null.
        return response == null ? new JSONObject() : response;
    }

}
