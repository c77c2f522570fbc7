/*
 * Uploads a set of local records, with the uid and sync name, and returns a map from local app ids
 * to the server ids assigned to them. send skips the request when there is nothing to upload and
 * reports success with an empty map. convertResponse expects commandResult to be set before it
 * runs. On failure it copies the server's message into that result and, for INVALID_FILE_IDS,
 * keeps the offending ids for getBadIds. On success it reads the id mappings.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.keeperdesktop.classes.CommandResult;
import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.KeeperRecord;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.HashMap;
import java.util.Set;

public class InternetSyncUploadCommand extends AuthenticatedServerCommand<HashMap<Integer, Integer>> {

    public static final String MAPPINGS = "password_mappings";

    public static final String APP_ID = "app_id";
    public static final String SERVER_ID = "server_id";

    private Set<KeeperRecord> passwords;
    private String syncName;
    private String uid;
    private JSONArray badIds;

    /**
     * Reports false until some result has been recorded.
     */
    public boolean isSuccess() {
        if (commandResult != null) {
            return commandResult.isSuccess();
        }
        return false;
    }

    public InternetSyncUploadCommand(KeeperSession session, String syncName, Set<KeeperRecord> passwords) {
        super(session, "internet_sync_upload");

        //store the records to upload
        this.passwords = passwords;
        this.syncName = syncName;
        // The uid is read from the database held by the base class and must be non-blank, as must
        // the sync name.
        this.uid = database.getUID();

        if (StringUtil.isBlank(uid) || StringUtil.isBlank(syncName)) {
            throw new IllegalArgumentException("UID or syncName is bad");
        }
    }

    @Override
    protected HashMap<Integer, Integer> convertResponse(JSONObject response) {

        Logger.log(null, response);

        HashMap<Integer, Integer> results = new HashMap<Integer, Integer>();
        // Dereferences commandResult, so it must already hold the outcome of the request.
        if (!commandResult.isSuccess()){
            String errorMessage = response.optString("message");
            if (!StringUtil.isBlank(errorMessage)){
                commandResult.setMessage(errorMessage);
            }
            // The invalid ids are kept only for this error code; for other failures getBadIds
            // stays null.
            if (CommandResultCode.INVALID_FILE_IDS.equals(commandResult.getErrorCode())){
                badIds = response.optJSONArray("invalid_file_ids");
            }
            return results;
        }

        try {
            if (ok(response)) {
                //map local app ids to server ids
                JSONArray mappings = response.getJSONArray("password_mappings");
                for (int i = 0; i < mappings.length(); i++) {
                    JSONObject map = mappings.getJSONObject(i);
                    // Example: {"app_id":5,"server_id":120} maps 5 to 120, and a repeated app id
                    // keeps the last mapping.
                    results.put(map.getInt("app_id"), map.getInt("server_id"));
                }
                commandResult = new CommandResult(true, "", null);
            } else {
                commandResult = new CommandResult(false, response.getString("result"), null);
            }
        } catch (Exception e) {
            commandResult = new CommandResult("Error converting response", e);
        }

        return results;
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();

        request.put("language", Global.languageCode);
        request.put("country", Global.countryCode);
        request.put("variant", Global.variantCode);

        request.put("uid", uid);
        request.put("sync_name", syncName);

        // "pt" is sent the same uid value.
        request.put("pt", uid);
        request.put("passwords", KeeperRecord.convertToJson(passwords));

        return request;
    }

    @Override
    public HashMap<Integer, Integer> send() {
        // A null or empty set counts as success without any request being sent.
        if (passwords == null || passwords.isEmpty()) {
            commandResult = new CommandResult(true, "No records to upload", null);
            return new HashMap<Integer, Integer>();
        }
        return super.send();
    }

    /**
     * Returns the ids from an INVALID_FILE_IDS failure, or null otherwise.
     */
    public JSONArray getBadIds(){
        return badIds;
    }

}
