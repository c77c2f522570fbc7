/*
 * Sends "get_push_info" and parses the response's "url" string into a URI, which is kept in a
 * field for getUri.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;

import java.net.URI;

public class GetPushInfoCommand extends AuthenticatedServerCommand<URI> {

    URI uri;

    public GetPushInfoCommand(KeeperSession session) {
        super(session, "get_push_info");
    }

    @Override
    protected URI convertResponse(JSONObject response) {
        try {
            // If the url key is missing or malformed, uri keeps its previous value (null on first
            // use), and the result set by checkForErrors is replaced with an error result.
            uri = new URI(response.getString("url"));
        } catch (Exception e) {
            commandResult = new CommandResult(e);
        }
        Logger.log(GetPushInfoCommand.class, uri);
        return uri;
    }

    public URI getUri() {
        return uri;
    }
}
