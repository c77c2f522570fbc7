/*
 * Sends a request holding only a command name through a new KeeperService for the given session
 * and returns the raw JSON response. Unlike ServerCommand, it adds no locale or version and does
 * not check the result field, so callers must inspect the response themselves.
 */
package com.peldenia.keeperdesktop.server.command;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.JSONService;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.util.Logger;

public class SSOServiceCommand {

    private final String commandName;
    private KeeperSession session;

    public SSOServiceCommand(KeeperSession session,String commandName) {
        this.commandName = commandName;
        this.session = session;
    }

    public JSONObject sendRequest() throws JSONException{
        JSONObject request = new JSONObject();
        request.putOpt("command",commandName);
        JSONService service =  new KeeperService(session);
        JSONObject jsonObject = null;
        try {
            Logger.log(this.getClass(), "Request: ",request.toString());
            jsonObject = service.send(request);
        } catch (JSONServiceException e) {
            // Service failures come back as null, so callers must treat null as a failed request
            // that carries no reason.
            return null;
        }
        return jsonObject;
    }



}
