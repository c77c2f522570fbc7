/*
 * Builds and reads back a "shared_folder_update" server request that adds, updates or removes
 * users, records and teams of one shared folder, or deletes the folder. The constructor stores the
 * change sets and builds encrypters from the folder key and the session's data key. createRequest
 * turns each non-empty collection into a JSON array through the get* helpers, which encrypt folder
 * and record keys as needed. While building, createRequest and several helpers set two flags that
 * pick which folder permission set is attached, so every section must be written before the
 * permission lookup at the end. convertResponse maps the per-item status arrays into a result,
 * naming teams from the collections passed in.
 */
package com.peldenia.keeperdesktop.server.clientencryption;

import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.RSAEncryptionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.dto.RecordStatusDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateUserDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.TeamDTO;
import com.peldenia.keeperdesktop.dto.TeamStatusDTO;
import com.peldenia.keeperdesktop.dto.UserStatusDTO;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.result.SharedFolderUpdateResult;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A command to update a shared folder in bulk. Can add, remove or update multiple users and records.
 */

public class SharedFolderUpdateCommand extends AuthenticatedServerCommand<SharedFolderUpdateResult> {
    /**
     * Kept for the database UID written in createRequest; the same session also supplies the data
     * key encrypter and the permission DAO.
     */
    private final KeeperSession session;
    private final String name;
    private final SharedFolderUID sharedFolderUID;
    /**
     * Null unless a folder key was passed in. The name and record-key encryption depend on it, so
     * those sections need a non-null key.
     */
    private BCStrongEncrypter sharedFolderEncrypter = null;
    /**
     * Encrypts the folder key for key-type-1 users and for every updated team.
     */
    private final BCStrongEncrypter dataKeyEncrypter;
    private final byte[] sharedFolderKey;
    private final long revision;
    private final String operation;
    private final Collection<SharedFolderUpdateUserDTO> addUsers;
    private final Collection<SharedFolderUserDTO> updateUsers;
    private final Collection<EmailID> removeUsers;
    private final Collection<SharedFolderUpdateRecordDTO> addRecords;
    private final Collection<SharedFolderRecordDTO> updateRecords;
    private final Collection<RecordUID> removeRecords;
    private final Collection<SharedFolderUpdateTeamDTO> addTeams;
    private final Collection<SharedFolderTeamDTO> updateTeams;
    private final Collection<TeamDTO> removeTeams;
    private final PermissionDAO permissionDAO;

    /**
     * Assigned only true anywhere in this class, never reset. Renaming, deleting, any record
     * section, or any added or updated user or team granted manage_records sets it.
     */
    private boolean needManageRecords = false;
    /**
     * Set by renaming, deleting and any user or team section. Together with needManageRecords it
     * picks the permission lookup in createRequest.
     */
    private boolean needManageUsers = false;

    /**
     * SharedFolderUpdateCommand used for folder delete operations.
     * @param session
     * @param sharedFolderUID
     * @param revision
     */
    public SharedFolderUpdateCommand(KeeperSession session, SharedFolderUID sharedFolderUID, long revision) {
        // Delete form: key and name are null, so sharedFolderEncrypter stays null, which the
        // delete path never touches.
        this(session, sharedFolderUID, null, null, revision, "delete", null, null, null, null, null, null, null, null, null);
    }

    /**
     * Shared folder delete command that also carries the users to remove.
     * @param session
     * @param sharedFolderUID
     * @param removedUsers
     */
    public SharedFolderUpdateCommand(KeeperSession session, SharedFolderUID sharedFolderUID, long revision, Collection<EmailID> removedUsers) {
        // Stores removedUsers as removeUsers. The delete branch of createRequest writes no member
        // lists.
        this(session, sharedFolderUID, null, null, revision, "delete", null, null, removedUsers, null, null, null, null, null, null);
    }

    /**
     * Any collection may be null or empty, and either way its section is left out of the request.
     * Only a non-null key creates sharedFolderEncrypter, which the name and added records need.
     */
    public SharedFolderUpdateCommand(KeeperSession session, SharedFolderUID sharedFolderUID, byte[] sharedFolderKey, String name, long revision, String operation,
                                     Collection<SharedFolderUpdateUserDTO> addUsers, Collection<SharedFolderUserDTO> updateUsers, Collection<EmailID> removeUsers,
                                     Collection<SharedFolderUpdateRecordDTO> addRecords, Collection<SharedFolderRecordDTO> updateRecords, Collection<RecordUID> removeRecords,
                                     Collection<SharedFolderUpdateTeamDTO> addTeams, Collection<SharedFolderTeamDTO> updateTeams, Collection<TeamDTO> removeTeams) {
        super(session, "shared_folder_update");
        this.session = session;
        this.operation = operation;
        this.sharedFolderUID = sharedFolderUID;
        this.sharedFolderKey = sharedFolderKey;
        this.addUsers = addUsers;
        this.updateUsers = updateUsers;
        this.removeUsers = removeUsers;
        this.addRecords = addRecords;
        this.updateRecords = updateRecords;
        this.removeRecords = removeRecords;
        this.addTeams = addTeams;
        this.updateTeams = updateTeams;
        this.removeTeams = removeTeams;
        this.name = name;
        this.revision = revision;

        // Without a key the encrypter stays null rather than being built from null bytes.
        if(sharedFolderKey != null) {
            sharedFolderEncrypter = new BCStrongEncrypter(sharedFolderKey);
        }
        // Both are read once here from the session and reused by every helper.
        this.dataKeyEncrypter = session.getDataKeyEncrypter();
        this.permissionDAO = session.getPermissionDAO();
    }

    @Override
    protected JSONObject createRequest() throws JSONException {
        // The base request is built first and the folder fields are layered on top of it.
        JSONObject request = super.createRequest();
        request.put("pt", session.getDatabase().getUID());
        request.put("operation", operation);
        request.put("shared_folder_uid", sharedFolderUID.get());
        // Anything other than "delete" counts as an update. A delete request carries only the base
        // fields, operation, folder UID and permissions, with no revision or member lists.
        if(!operation.equals("delete")){
            if(name != null) {
                // The name is encrypted with the folder key and sent URL-safe Base64 encoded. A
                // rename asks for both permission kinds.
                request.put("name", URLSafeBase64.encode(sharedFolderEncrypter.encryptString(name)));
                this.needManageRecords = true;
                this.needManageUsers = true;
            }

            // Sent for every non-delete operation, even when no sections follow.
            request.put("revision", revision);
            // Each section below is written only for a non-null, non-empty collection. The helper
            // can still return an empty array if it skips every entry.
            if (addUsers != null && addUsers.size() > 0) {
                request.put("add_users", getAddUsers(sharedFolderKey, addUsers));
                this.needManageUsers = true;
            }
            if (updateUsers != null && updateUsers.size() > 0) {
                request.put("update_users", getUpdateUsers(updateUsers));
                this.needManageUsers = true;
            }
            if (removeUsers != null && removeUsers.size() > 0) {
                request.put("remove_users", getRemoveUsers(removeUsers));
                this.needManageUsers = true;
            }
            if (addRecords != null && addRecords.size() > 0) {
                request.put("add_records", getAddRecords(addRecords,false));
                this.needManageRecords = true;
            }
            if (updateRecords != null && updateRecords.size() > 0) {
                request.put("update_records", getUpdateRecords(updateRecords,false));
                this.needManageRecords = true;
            }
            if (removeRecords != null && removeRecords.size() > 0) {
                request.put("remove_records", getRemoveRecords(removeRecords,true));
                this.needManageRecords = true;
            }
            if (addTeams != null && addTeams.size() > 0) {
                // Each team gets the folder key encrypted according to its key type.
                request.put("add_teams", getAddTeams(sharedFolderKey, addTeams));
                this.needManageUsers = true;
            }
            if (updateTeams != null && updateTeams.size() > 0) {
                // Updated teams get the folder key under our data key (see getUpdateTeams).
                request.put("update_teams", getUpdateTeams(sharedFolderKey, updateTeams));
                this.needManageUsers = true;
            }
            if (removeTeams != null && removeTeams.size() > 0) {
                request.put("remove_teams", getRemoveTeams(removeTeams));
                this.needManageUsers = true;
            }
        }
        else {
            // A delete always requests the combined records-and-users permission.
            this.needManageRecords = true;
            this.needManageUsers = true;
        }
        // For example, adding one user without manage_records sets only needManageUsers and leads
        // to getCanManageUsers. Adding one record as well switches to getCanManageRecordsAndUsers.
        // When neither flag is set, the users-only lookup is still used.
        PermissionDAO.PermissionDTO permissionDTO;
        if(this.needManageRecords) {
            if(this.needManageUsers) {
                permissionDTO = permissionDAO.getCanManageRecordsAndUsers(sharedFolderUID);
            } else {
                permissionDTO = permissionDAO.getCanManageRecords(sharedFolderUID);
            }
        } else {
            permissionDTO = permissionDAO.getCanManageUsers(sharedFolderUID);
        }
        permissionDAO.addPermissions(permissionDTO, request);

        return request;
    }

    @Override
    protected SharedFolderUpdateResult convertResponse(JSONObject response) {
        // optJSONArray yields null for a missing key, and the helpers return null for null or
        // empty arrays, so any list in the result may be null.
        ArrayList<UserStatusDTO> addUserStatus = getUserStatus(response.optJSONArray("add_users"));
        ArrayList<UserStatusDTO> updateUserStatus = getUserStatus(response.optJSONArray("update_users"));
        ArrayList<UserStatusDTO> removeUserStatus = getUserStatus(response.optJSONArray("remove_users"));
        ArrayList<RecordStatusDTO> addRecordStatus = getRecordStatus(response.optJSONArray("add_records"));
        ArrayList<RecordStatusDTO> updateRecordStatus = getRecordStatus(response.optJSONArray("update_records"));
        ArrayList<RecordStatusDTO> removeRecordStatus = getRecordStatus(response.optJSONArray("remove_records"));
        ArrayList<TeamStatusDTO> addTeamStatus = getTeamStatus(response.optJSONArray("add_teams"));
        ArrayList<TeamStatusDTO> updateTeamStatus = getTeamStatus(response.optJSONArray("update_teams"));
        ArrayList<TeamStatusDTO> removeTeamStatus = getTeamStatus(response.optJSONArray("remove_teams"));
        // optLong gives 0 and optString gives an empty string when the server omits these fields.
        long revision = response.optLong("revision");
        String resultStatus = response.optString("result");

        return new SharedFolderUpdateResult(addUserStatus, updateUserStatus, removeUserStatus, addRecordStatus, updateRecordStatus, removeRecordStatus
                , addTeamStatus, updateTeamStatus, removeTeamStatus, revision, this.sharedFolderUID.get(), resultStatus);
    }

    /**
     * Builds one entry per added user: the username, both rights, and the folder key encrypted for
     * that user. Per-user failures drop only that user.
     */
    private JSONArray getAddUsers(byte[] sharedFolderKey, Collection<SharedFolderUpdateUserDTO> users) {
        JSONArray allUsers = new JSONArray();

        for (SharedFolderUpdateUserDTO sharedFolderUserDTO : users) {
            try {
                // A user without an email is skipped silently, with no log line.
                if (sharedFolderUserDTO.getEmail() != null) {
                    JSONObject user = new JSONObject();
                    user.put("username", sharedFolderUserDTO.getEmail().get());
                    user.put("manage_users", sharedFolderUserDTO.getManageUsers().get());
                    user.put("manage_records", sharedFolderUserDTO.getManageRecords().get());

                    // Granting manage_records to a new member widens the permission lookup to
                    // records.
                    if (sharedFolderUserDTO.getManageRecords().get()) {
                        this.needManageRecords = true;
                    }
                    String encryptedSharedFolderKey;

                    // Key type 1: encrypt with our data key; key type 2: encrypt with the user's RSA public key
                    switch (sharedFolderUserDTO.getKeyType()) {
                        case 1:
                            // Our own data key wraps the folder key, and the result is URL-safe
                            // Base64 encoded like the RSA case.
                            encryptedSharedFolderKey = URLSafeBase64.encode(dataKeyEncrypter.encrypt(sharedFolderKey));
                            break;

                        case 2:
                            encryptedSharedFolderKey = URLSafeBase64.encode(RSAEncryptionUtil.encryptWithPublicKey(sharedFolderUserDTO.getUsersPublicKey(), sharedFolderKey));
                            break;

                        default:
                            Logger.log(SharedFolderUpdateCommand.class, "invalid key type ", sharedFolderUserDTO);
                            // Inside the switch this continue advances the for loop, so the user
                            // is logged and left out of the array.
                            continue;
                    }
                    user.put("shared_folder_key", encryptedSharedFolderKey);

                    allUsers.put(user);
                }
            } catch (Exception e) {
                Logger.log(SharedFolderUpdateCommand.class, "Error getting users for shared folder update.", e);
            }
        }

        return allUsers;
    }

    /**
     * Only the username is sent for removals, one object per EmailID.
     */
    private JSONArray getRemoveUsers(Collection<EmailID> users) {
        JSONArray allUsers = new JSONArray();

        for (EmailID emailID : users) {
            try {
                JSONObject user = new JSONObject();
                user.put("username", emailID.get());
                allUsers.put(user);
            } catch (Exception e) {
                Logger.log(SharedFolderUpdateCommand.class, "Error getting users for shared folder update.", e);
            }
        }

        return allUsers;
    }

    /**
     * Like getAddUsers but without a shared_folder_key, since existing members keep their key.
     * Users with null email are skipped.
     */
    private JSONArray getUpdateUsers(Collection<SharedFolderUserDTO> users) {
        JSONArray allUsers = new JSONArray();

        for (SharedFolderUserDTO sharedFolderUserDTO : users) {
            try {
                if(sharedFolderUserDTO.getEmail() != null) {
                    JSONObject user = new JSONObject();
                    user.put("username", sharedFolderUserDTO.getEmail().get());
                    user.put("manage_users", sharedFolderUserDTO.getManageUsers().get());
                    user.put("manage_records", sharedFolderUserDTO.getManageRecords().get());

                    // A rights update that grants manage_records also needs record-management
                    // permission.
                    if (sharedFolderUserDTO.getManageRecords().get()) {
                        this.needManageRecords = true;
                    }

                    allUsers.put(user);
                }
            } catch (Exception e) {
                Logger.log(SharedFolderUpdateCommand.class, "Error getting users for shared folder update.", e);
            }
        }

        return allUsers;
    }

    /**
     * Builds one entry per added record with its rights, its key re-encrypted under the folder
     * key, and per-record permissions. The try encloses the whole loop.
     */
    private JSONArray getAddRecords(Collection<SharedFolderUpdateRecordDTO> records, boolean removingRecords) {
        JSONArray allRecords = new JSONArray();

        try {
            for (SharedFolderUpdateRecordDTO sharedFolderRecordDTO : records) {
                JSONObject record = new JSONObject();
                record.put("record_uid", sharedFolderRecordDTO.getRecordUID().get());
                record.put("can_edit", sharedFolderRecordDTO.getCanEdit().get());
                record.put("can_share", sharedFolderRecordDTO.getCanShare().get());
                // The record key is wrapped with the folder key, so this needs
                // sharedFolderEncrypter to be non-null.
                record.put("record_key", URLSafeBase64.encode(sharedFolderEncrypter.encrypt(sharedFolderRecordDTO.getRecordKey())));
                PermissionDAO.PermissionDTO permissionDTO;
                // Adding an editable record asks for edit-and-share permission on it, and a
                // read-only one asks only for share permission. The result is merged into this
                // record's object.
                if(sharedFolderRecordDTO.getCanEdit().get()) {
                    permissionDTO = permissionDAO.getCanEditAndShare(sharedFolderRecordDTO.getRecordUID());
                } else {
                    permissionDTO = permissionDAO.getCanShare(sharedFolderRecordDTO.getRecordUID());
                }
                permissionDAO.addPermissions(permissionDTO, record);

                allRecords.put(record);
            }
        } catch (Exception e) {
            Logger.log(SharedFolderUpdateCommand.class, "Error getting records for shared folder update.");
        }

        return allRecords;
    }

    /**
     * Same as getAddRecords except no record key is sent. A failure stops the remaining records in
     * the same way.
     */
    private JSONArray getUpdateRecords(Collection<SharedFolderRecordDTO> records, boolean removingRecords) {
        JSONArray allRecords = new JSONArray();

        try {
             for (SharedFolderRecordDTO sharedFolderRecordDTO : records) {
                JSONObject record = new JSONObject();
                record.put("record_uid", sharedFolderRecordDTO.getRecordUID().get());
                record.put("can_edit", sharedFolderRecordDTO.getCanEdit().get());
                record.put("can_share", sharedFolderRecordDTO.getCanShare().get());
                PermissionDAO.PermissionDTO permissionDTO;
                if(sharedFolderRecordDTO.getCanEdit().get()) {
                    permissionDTO = permissionDAO.getCanEditAndShare(sharedFolderRecordDTO.getRecordUID());
                } else {
                    permissionDTO = permissionDAO.getCanShare(sharedFolderRecordDTO.getRecordUID());
                }
                permissionDAO.addPermissions(permissionDTO, record);

                allRecords.put(record);
            }
        } catch (Exception e) {
            Logger.log(SharedFolderUpdateCommand.class, "Error getting records for shared folder update.");
        }

        return allRecords;
    }

    /**
     * Only record UIDs are sent. A failure keeps the entries built so far.
     */
    private JSONArray getRemoveRecords(Collection<RecordUID> records, boolean removingRecords) {
        JSONArray allRecords = new JSONArray();

        try {
            for (RecordUID recordUID : records) {
                JSONObject record = new JSONObject();
                record.put("record_uid", recordUID.get());

                allRecords.put(record);
            }
        } catch (Exception e) {
            Logger.log(SharedFolderUpdateCommand.class, "Error getting records for shared folder update.");
        }

        return allRecords;
    }

    /**
     * Builds one entry per added team with its rights and the folder key encrypted for that team.
     * The try encloses the loop, so a failure drops that team and all later ones.
     */
    private JSONArray getAddTeams(byte[] sharedFolderKey, Collection<SharedFolderUpdateTeamDTO> sharedFolderTeams) {
        JSONArray teamUsers = new JSONArray();
        try {
            for (SharedFolderUpdateTeamDTO sharedFolderTeamDTO : sharedFolderTeams) {
                JSONObject team = new JSONObject()
                        .put("team_uid", sharedFolderTeamDTO.getTeamUID().get())
                        .put("manage_users", sharedFolderTeamDTO.getCanManageUsers().get())
                        .put("manage_records", sharedFolderTeamDTO.getCanManageRecords().get());
                // As with users, a team granted manage_records widens the permission lookup.
                if (sharedFolderTeamDTO.getCanManageRecords().get()) {
                    this.needManageRecords = true;
                }
                // Raw bytes from either branch are Base64 encoded once after the switch.
                byte[] encryptedSharedFolderKey;

                // Key type 1: encrypt with the team's symmetric key; key type 3: encrypt with the team's RSA public key
                switch (sharedFolderTeamDTO.getKeyType()) {
                    case 1:
                        // A fresh encrypter is built from each team's own key.
                        BCStrongEncrypter teamEncrypter = new BCStrongEncrypter(sharedFolderTeamDTO.teamKey());
                        encryptedSharedFolderKey = teamEncrypter.encrypt(sharedFolderKey);
                        break;

                    case 3:
                        encryptedSharedFolderKey = RSAEncryptionUtil.encryptWithPublicKey(sharedFolderTeamDTO.teamKey(), sharedFolderKey);
                        break;

                    default:
                        Logger.log(SharedFolderUpdateCommand.class, "invalid key type ", sharedFolderTeamDTO);
                        // This continue skips the team without adding it, and processing goes on
                        // with the next team.
                        continue;
                }

                team.put("shared_folder_key", URLSafeBase64.encode(encryptedSharedFolderKey));

                teamUsers.put(team);
            }
        } catch (Exception e) {
            Logger.log(SharedFolderUpdateCommand.class, "Error adding teams for shared folder update.", e);
        }

        return teamUsers;
    }

    /**
     * Builds one entry per updated team with its rights. Unlike getAddTeams, the folder key is
     * always encrypted with our data key, whatever the team's key type.
     */
    private JSONArray getUpdateTeams(byte[] sharedFolderKey, Collection<SharedFolderTeamDTO> sharedFolderTeams) {
        JSONArray teamUsers = new JSONArray();
        try {
            for (SharedFolderTeamDTO sharedFolderTeamDTO : sharedFolderTeams) {
                JSONObject teamUser = new JSONObject()
                        .put("team_uid", sharedFolderTeamDTO.getTeamUID().get())
                        .put("manage_users", sharedFolderTeamDTO.getCanManageUsers().get())
                        .put("manage_records", sharedFolderTeamDTO.getCanManageRecords().get());
                if (sharedFolderTeamDTO.getCanManageRecords().get()) {
                    this.needManageRecords = true;
                }
                // This needs a non-null folder key even when only rights change.
                teamUser.put("shared_folder_key", URLSafeBase64.encode(dataKeyEncrypter.encrypt(sharedFolderKey)));

                teamUsers.put(teamUser);
            }
        } catch (Exception e) {
            Logger.log(SharedFolderUpdateCommand.class, "Error getting team users for shared folder update.");
        }
        return teamUsers;
    }

    /**
     * Only team UIDs are sent. A failure keeps the entries built so far.
     */
    private JSONArray getRemoveTeams(Collection<TeamDTO> removeTeams) {
        JSONArray teamUsers = new JSONArray();
        try {
            for (TeamDTO teamDTO : removeTeams) {
                teamUsers.put(new JSONObject().put("team_uid", teamDTO.getTeamUID().get()));
            }
        } catch (Exception e) {
            Logger.log(SharedFolderUpdateCommand.class, "Error getting team users for shared folder update.", e);
        }
        return teamUsers;
    }

    /**
     * Converts a status array into UserStatusDTOs. It returns null for a missing or empty array,
     * and a partial list if an entry fails to parse.
     */
    private ArrayList<UserStatusDTO> getUserStatus(JSONArray statuses) {
        if (statuses == null || statuses.length() == 0) {
            return null;
        }

        ArrayList<UserStatusDTO> allStatuses = new ArrayList<>();

        // i is declared outside the loop so the catch can log the index of the entry that failed.
        int i = 0;
        try {
            for (i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.getJSONObject(i);
                UserStatusDTO dto = new UserStatusDTO();
                // getString throws JSONException when username or status is missing, which ends
                // the loop at that entry.
                dto.setUserName(status.getString("username"));
                dto.setStatus(status.getString("status"));
                allStatuses.add(dto);
            }
        } catch (JSONException e) {
            Logger.log(SharedFolderUpdateCommand.class, "Error interpreting user status. Array index: " + i);
        }

        return allStatuses;
    }

    /**
     * Same shape as getUserStatus for records: null for missing or empty input, and a partial list
     * on a parse error.
     */
    private ArrayList<RecordStatusDTO> getRecordStatus(JSONArray statuses) {
        if (statuses == null || statuses.length() == 0) {
            return null;
        }

        ArrayList<RecordStatusDTO> allStatuses = new ArrayList<>();

        int i = 0;
        try {
            for (i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.getJSONObject(i);
                RecordStatusDTO dto = new RecordStatusDTO(new RecordUID(status.getString("record_uid")), status.getString("status"));
                allStatuses.add(dto);
            }
        } catch (JSONException e) {
            Logger.log(SharedFolderUpdateCommand.class, "Error interpreting record status. Array index: " + i);
        }

        return allStatuses;
    }

    /**
     * Converts team status entries into TeamStatusDTOs and attaches a team name found by matching
     * team_uid against the teams this command sent.
     */
    private ArrayList<TeamStatusDTO> getTeamStatus(JSONArray teamStatus) {
        if (teamStatus == null || teamStatus.length() == 0) {
            return null;
        }

        // Declared once, outside the loop, so it keeps the most recently matched name from entry
        // to entry.
        String teamName = "";
        ArrayList<TeamStatusDTO> allTeamStatuses = new ArrayList<>();

        int i = 0;
        try {
            for (i = 0; i < teamStatus.length(); i++) {
                JSONObject team = teamStatus.getJSONObject(i);
                // All three collections are scanned in the order add, update, remove, and a later
                // match overwrites an earlier one. For example, a UID present in both updateTeams
                // and removeTeams gets the name from removeTeams.
                if (addTeams != null && addTeams.size() > 0) {
                    for (SharedFolderUpdateTeamDTO sharedFolderTeamDTO : addTeams) {
                        if (sharedFolderTeamDTO.getTeamUID().equals(new TeamUID(team.getString("team_uid")))) {
                            teamName = sharedFolderTeamDTO.getTeamName();
                        }
                    }
                }
                if (updateTeams!= null && updateTeams.size() > 0) {
                    for (SharedFolderTeamDTO sharedFolderTeamDTO : updateTeams) {
                        if (sharedFolderTeamDTO.getTeamUID().equals(new TeamUID(team.getString("team_uid")))) {
                            teamName = sharedFolderTeamDTO.getTeamName();
                        }
                    }
                }
                if (removeTeams != null && removeTeams.size() > 0) {
                    for (TeamDTO teamDTO : removeTeams) {
                        if (teamDTO.getTeamUID().equals(new TeamUID(team.getString("team_uid")))) {
                            teamName = teamDTO.getName();
                        }
                    }
                }

                // A missing team_uid or status throws JSONException, and the entries built so far
                // are returned.
                TeamStatusDTO teamStatusDTO = new TeamStatusDTO(new TeamUID(team.getString("team_uid")), team.getString("status"), teamName);
                allTeamStatuses.add(teamStatusDTO);
            }
        } catch (JSONException e) {
            // Team entries are logged with the user-status message text, along with the failing
            // index.
            Logger.log(SharedFolderUpdateCommand.class, "Error interpreting user status. Array index: " + i);
        }

        return allTeamStatuses;
    }
}
