/*
 * Sends a "get_records" request for one or more record UIDs, plus the requested include sections
 * and the client time. Each record entry is annotated through PermissionDAO with its can-view
 * permissions. The response's user_permissions entries are flattened across all records into one
 * list of UserPermissionDTO, so the list does not record which record each entry came from. DATA
 * and SHARES are provided as include values.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.dto.UserPermissionDTO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

import java.util.ArrayList;
import java.util.List;

public class GetRecordsCommand extends AuthenticatedServerCommand<List<UserPermissionDTO>> {

    public static final String DATA = "data";
    public static final String SHARES = "shares";
    private final List<RecordUID> recordsToGet;
    private final String[] include;

    public GetRecordsCommand(KeeperSession session, String recordToGet, String...include) {
        super(session, "get_records");
        this.recordsToGet = new ArrayList<>();
        // The single-UID constructor wraps the UID in a new list. The list constructor keeps the
        // caller's list as is, so later changes to that list show up in the request.
        recordsToGet.add(new RecordUID(recordToGet));
        this.include = include;
    }

    public GetRecordsCommand(KeeperSession session, List<RecordUID> recordsToGet, String ... include) {
        super(session, "get_records");
        this.recordsToGet = recordsToGet;
        this.include = include;
    }


    @Override
    protected JSONObject createRequest() throws JSONException {
        PermissionDAO permissionDAO = session.getPermissionDAO();
        JSONArray records = new JSONArray();
        try {
            for (RecordUID recordUID : recordsToGet) {
                JSONObject record = new JSONObject();
                record.put("record_uid", recordUID.get());
                // Passes the record's can-view lookup and its JSON object to addPermissions before
                // the record is added to the array.
                permissionDAO.addPermissions(permissionDAO.getCanView(recordUID), record);
                records.put(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject request = super.createRequest();

        request.put("records", records);
        request.put("include", include);
        // Epoch milliseconds taken when the request is built. On an auth_failed retry,
        // createRequest runs again and sends a fresh time.
        request.put("client_time", System.currentTimeMillis());
        return request;
    }

    @Override
    protected List<UserPermissionDTO> convertResponse(JSONObject response) {
        JSONArray records = response.optJSONArray("records");
        // A missing or non-array "records" gives zero passes and an empty list. For example, two
        // records with 2 and 1 user permissions give a list of 3 DTOs in response order.
        int nRecords = records == null ? 0 : records.length();
        List<UserPermissionDTO> toRet = new ArrayList<>(nRecords);
        for (int i = 0; i < nRecords; i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null) {
                JSONArray userPermissions = record.optJSONArray("user_permissions");
                int nPermissions = userPermissions == null ? 0 : userPermissions.length();
                for (int j = 0; j < nPermissions; j++) {
                    if (userPermissions != null) {
                        JSONObject userPermission = userPermissions.optJSONObject(j);
                        if (userPermission != null) {
                            UserPermissionDTO userPermissionDTO = new UserPermissionDTO();
                            // Missing fields default to "" for the username and false for each
                            // flag.
                            userPermissionDTO.setUsername(userPermission.optString("username", ""));
                            userPermissionDTO.setOwner(userPermission.optBoolean("owner", false));
                            userPermissionDTO.setEditable(userPermission.optBoolean("editable", false));
                            userPermissionDTO.setAwaiting_approval(userPermission.optBoolean("awaiting_approval", false));
                            userPermissionDTO.setShareable(userPermission.optBoolean("shareable", false));
                            toRet.add(userPermissionDTO);
                        }
                    }

                }
            }
        }
        return toRet;
    }
}
