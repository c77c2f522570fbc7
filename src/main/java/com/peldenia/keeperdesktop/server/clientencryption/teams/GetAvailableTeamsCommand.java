/*
 * Sends the authenticated get_available_teams command and returns the reply's teams array.
 * commandResult records either success or the JSON failure.
 */
package com.peldenia.keeperdesktop.server.clientencryption.teams;

import com.peldenia.keeperdesktop.classes.CommandResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.AuthenticatedServerCommand;
import com.peldenia.keeperdesktop.util.Logger;

public class GetAvailableTeamsCommand extends AuthenticatedServerCommand<JSONArray> {

    public GetAvailableTeamsCommand(KeeperSession session) {
        super(session, "get_available_teams");
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();

        Logger.log(GetAvailableTeamsCommand.class, "Get available teams request: " + request.toString());

        return request;
    }

    @Override
    protected JSONArray convertResponse(JSONObject response) {

        try {
            commandResult = new CommandResult(true);
            // commandResult is set to success before the lookup. If "teams" is missing or not an
            // array, it is replaced by a result built from the exception, and null is returned.
            return response.getJSONArray("teams");
        } catch (JSONException e) {
            commandResult = new CommandResult(e);
            return null;
        }
    }
}
