/*
 * Requests the account summary with the license, settings and group sections included, and returns
 * the raw reply unparsed so callers read the fields they need.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class AccountSummaryCommand extends AuthenticatedServerCommand<JSONObject>
{
    public AccountSummaryCommand(KeeperSession session)
    {
        super(session, "account_summary");
    }

    protected JSONObject createRequest() throws JSONException
    {
        JSONObject object = super.createRequest();
        
        // The include array lists each wanted section as a plain string element.
        JSONArray requestStuff = new JSONArray();
        requestStuff.put("license");
        requestStuff.put("settings");
        requestStuff.put("group");
        
        object.put("include", requestStuff);
        return object;
    }

    protected JSONObject convertResponse(JSONObject response)
    {
        // There is no check here, so a reply missing a requested section is still returned as it
        // is.
        return response;
    }
}
