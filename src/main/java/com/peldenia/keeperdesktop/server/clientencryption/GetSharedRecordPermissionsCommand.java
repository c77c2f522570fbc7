/*
 * Asks for the sharing permissions of one record, identified by its password id, including entries
 * still awaiting approval. The permissions array in the reply becomes a list of
 * SharedRecordPermission objects, read with lenient opt lookups and defaults.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.result.SharedRecordPermission;

import java.util.ArrayList;
import java.util.List;

public class GetSharedRecordPermissionsCommand extends AuthenticatedServerCommand<List<SharedRecordPermission>>
{

    private int passwordId;

    public GetSharedRecordPermissionsCommand(KeeperSession session, int passwordId)
    {
        super(session, "get_shared_record_permissions");
        this.passwordId = passwordId;
    }

    protected JSONObject createRequest() throws JSONException
    {
        JSONObject object = super.createRequest();
        object.put("password_id", passwordId);

        // The list is sent under include as a JSON array, which also asks for shares pending
        // approval.
        List<String> filter = new ArrayList<String>();
        filter.add("awaiting_approval");
        object.put("include", filter);

        return object;
    }

    protected List<SharedRecordPermission> convertResponse(JSONObject response)
    {
        JSONArray array = response.optJSONArray("permissions");
        // A missing or non-array permissions field yields an empty list rather than an error.
        int length = array == null ? 0 : array.length();

        List<SharedRecordPermission> permissions = new ArrayList<SharedRecordPermission>(length);
        for (int i = 0; i < length; i++)
        {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null)
            {
                continue;
            }

            // Absent fields default to an empty username and false flags. For example,
            // {username:user1, editable:true} becomes user1: not owner, editable, not awaiting
            // approval, not shareable. A non-object element such as 7 is skipped by the check
            // above.
            permissions.add(new SharedRecordPermission(obj.optString("username", ""), obj.optBoolean("owner", false),
                    obj.optBoolean("editable", false), obj.optBoolean("awaiting_approval", false),
                    obj.optBoolean("shareable", false)));
        }

        return permissions;
    }

}
