/*
 * Requests the account's device list using the authenticated base request unchanged, logs the
 * command name, and returns the devices array from the reply.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;

public class GetDevicesCommand extends AuthenticatedServerCommand<JSONArray>
{
    public GetDevicesCommand(KeeperSession session)
    {
        super(session, "get_devices");
    }

    protected JSONObject createRequest() throws JSONException
    {
        JSONObject object = super.createRequest();
        Logger.log(null, "get device request: " + commandName);
        return object;
    }
    
    protected JSONArray convertResponse(JSONObject response)
    {
        try
        {
            // Success is recorded before parsing. A missing devices array overwrites it with the
            // error and returns null, so callers should check for null or read commandResult.
            commandResult = new CommandResult(true);
            return response.getJSONArray("devices");
        }
        catch (JSONException e)
        {
            commandResult = new CommandResult(e);
            return null;
        }
    }
}
