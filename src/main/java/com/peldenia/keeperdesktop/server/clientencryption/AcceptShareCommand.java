/*
 * Sends an accept_share request that adds the sharer's email to the authenticated base request.
 * The reply is reduced to whether the server reports the share as active.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class AcceptShareCommand extends AuthenticatedServerCommand<Boolean> 
{
    private String fromEmail;

    public AcceptShareCommand(KeeperSession session, String fromEmail)
    {
        super(session, "accept_share");
        this.fromEmail = fromEmail;
    }

    protected JSONObject createRequest() throws JSONException
    {
        JSONObject object = super.createRequest();
        object.put("from_email", fromEmail);
        return object;
    }

    protected Boolean convertResponse(JSONObject response)
    {
        try
        {
            // Any other result_code gives false and leaves commandResult unchanged. Only a missing
            // result_code records the parsing error in commandResult.
            return "share_active".equals(response.getString("result_code"));
        }
        catch (JSONException e)
        {
            commandResult = new CommandResult(e);
            return false;
        }
    }


}
