/*
 * Builds a "sync_down" request for shared folder headers, records, users and teams, and hands back
 * the server's JSON reply unchanged. With fullsync the revision sent is 0; otherwise it is the
 * last_sync_revision stored in the session database.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class SyncDownCommand extends AuthenticatedServerCommand<JSONObject> {

    private boolean fullsync = false;

    public SyncDownCommand(KeeperSession session, boolean fullsync) {
        super(session, "sync_down");
        this.fullsync = fullsync;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();

        request.put("protocol_version", 1);
        request.put("revision", fullsync ? 0L : session.getDatabase().getLongSetting("last_sync_revision"));
        request.put("include", getInclude());
        // Client time is sent as a decimal string of epoch milliseconds rather than as a number.
        request.put("client_time", String.valueOf(System.currentTimeMillis()));
        request.put("device_id", session.getDatabase().getUID());
        request.put("device_name", "Keeper Desktop");

        return request;
    }

    private String[] getInclude() {
        String[] include = {"sfheaders", "sfrecords", "sfusers", "sfteams"};
        return include;
    }

    @Override
    protected JSONObject convertResponse(JSONObject response) {
        return response;
    }

}
