/*
 * Applies one sync-down JSON response to the local database and to the in-memory session. Removals
 * are handled first, then teams, shared folders, record metadata and records, and finally sharing
 * changes and pending shares. Keys are unwrapped in a chain: the data key or the RSA private key
 * opens team, folder and record keys; team keys open the folder keys listed under each team;
 * folder keys and metadata supply record keys; record keys decrypt record data. Fields carry state
 * between the steps: per-record encrypters and keys that processRecords reads, and sets of
 * received uids that a full sync uses to delete everything else. The collected sets are never
 * cleared, so each instance serves a single process call.
 */
package com.peldenia.keeperdesktop.responseprocessor;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.RSAEncryptionUtil;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.controller.RecordMergeUtil;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.db.SharedFolderDAO;
import com.peldenia.keeperdesktop.db.TeamDAO;
import com.peldenia.keeperdesktop.dto.RecordDTO;
import com.peldenia.keeperdesktop.dto.RecordMetaDataDTO;
import com.peldenia.keeperdesktop.dto.RemovedDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderMetaDataDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.TeamDTO;
import com.peldenia.keeperdesktop.dto.TeamSharedFolderDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.events.Event;
import com.peldenia.keeperdesktop.files.FileUtils;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.event.FullSyncEvent;
import com.peldenia.keeperdesktop.gui.event.RecordDeletedEvent;
import com.peldenia.keeperdesktop.gui.event.RecordModifiedEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderDeleteEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderModifiedEvent;
import com.peldenia.keeperdesktop.server.clientencryption.SyncDownCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Built with the account's session, database and keys, then driven by a single call to process,
 * which returns the pending-share entries.
 */
public class SyncDownProcessor {

    /**
     * In-memory session whose record and shared-folder maps are updated while the response is
     * applied.
     */
    private final KeeperSession session;
    private final JSONObject syncResponse;
    private final RecordDAO recordDAO;
    private final SharedFolderDAO sharedFolderDAO;
    private final TeamDAO teamDAO;
    private final RecordMergeUtil recordMergeUtil;
    /**
     * Opens every item with key type 1: team keys, shared-folder keys and record keys. For record
     * key type 0 it also serves directly as the record's decrypter.
     */
    private final BCStrongEncrypter dataKeyEncrypter;
    /**
     * RSA private key used for every item with key type 2.
     */
    private final byte[] privateKey;
    /**
     * Filled by processSharedFolderRecords and processRecordMetaData, then read by processRecords.
     * Metadata runs after shared folders, so a metadata key replaces a shared-folder key for the
     * same record.
     */
    private final Map<RecordUID, BCStrongEncrypter> recordDecryptionMethod = new HashMap<>();
    /**
     * Raw key bytes that go into each Record. For key type 0 this is a freshly generated key,
     * while decryption still uses the data key.
     */
    private final Map<RecordUID, byte[]> recordKeys = new HashMap<>();
    private final Database database;
    /**
     * Uids from the records array and from sharing changes. A full sync deletes every other
     * record; an incremental sync sends these uids in the modified event.
     */
    private final Set<RecordUID> recordsReceived = new HashSet<>();
    /**
     * Only teams whose keys decrypted and were saved; a full sync deletes every other team.
     */
    private final Set<TeamUID> teamsReceived = new HashSet<>();
    /**
     * Records whose type-1 key failed to decrypt, handed to cleanBadRecordUid on a full sync.
     */
    private final Set<RecordUID> badRecordUids = new HashSet<>();
    /**
     * Uids seen in record_meta_data, added before key handling, so a full sync keeps their
     * metadata rows even when their keys failed.
     */
    private final Set<RecordUID> recordMetaDataReceived = new HashSet<>();
    /**
     * Set at the start of process and read by processSharedFolders and processRecords, so it must
     * be assigned before those run.
     */
    private boolean fullSync;

    /**
     * All three DAOs share the given database, so rows written by one step are visible to the
     * later steps.
     */
    public SyncDownProcessor(KeeperSession session, BCStrongEncrypter dataKeyEncrypter, byte[] privateKey, Database database, JSONObject syncResponse) {
        this.session = session;
        this.syncResponse = syncResponse;
        this.privateKey = privateKey;
        this.dataKeyEncrypter = dataKeyEncrypter;
        this.database = database;
        this.recordDAO = new RecordDAO(database);
        this.sharedFolderDAO = new SharedFolderDAO(database);
        this.teamDAO = new TeamDAO(database);
        this.recordMergeUtil = new RecordMergeUtil();
    }

    /**
     * Drops removed records from both session record maps. It then posts at most one folder-delete
     * event and one record-delete event, skipping any empty set. The session's shared-folder map
     * is not touched here.
     */
    private void remove(RemovedDTO removed) {
        for (RecordUID recordUID : removed.getRemovedRecords()) {
             session.getAllRecords().remove(recordUID);
             session.getFilteredRecords().remove(recordUID);
        }
        if (removed.getRemovedSharedFolders().size() > 0) {
            GlobalEventBus.sendEvent(new Event[]{new SharedFolderDeleteEvent(database.getAccountId(), removed.getRemovedSharedFolders())});
        }
        if (removed.getRemovedRecords().size() > 0) {
            GlobalEventBus.sendEvent(new Event[]{new RecordDeletedEvent(database.getAccountId(), removed.getRemovedRecords())});
        }
    }

    /**
     * Removals and team and folder parsing run before records, because processRecords depends on
     * the decrypters registered by the shared-folder and metadata passes. Sharing changes are read
     * before the full-sync cleanup so their uids count as received. The return value lists the
     * pending_shares_from entries.
     */
    public List<String> process() {
        long starttime = System.currentTimeMillis();
        // optBoolean yields false when the key is absent, so a response without full_sync is
        // handled as incremental.
        fullSync = syncResponse.optBoolean("full_sync");
        RemovedDTO removedRecords = processRemovedRecords(syncResponse.optJSONArray("removed_records"));
        RemovedDTO removedSharedFolders = processRemovedSharedFolders(syncResponse.optJSONArray("removed_shared_folders"));
        RemovedDTO removedTeams = processRemovedTeams(syncResponse.optJSONArray("removed_teams"));
        // Each remove call only updates the session and posts events; the database rows were
        // already changed by the DAO calls inside the process methods.
        remove(removedRecords);
        remove(removedSharedFolders);
        remove(removedTeams);

        // Folders that the teams' removed_shared_folders lists take away are applied to the
        // session like the other removals.
        RemovedDTO removed = processTeams(syncResponse.optJSONArray("teams"));
        remove(removed);

        SharedFolderResults sharedFolders = processSharedFolders(syncResponse.optJSONArray("shared_folders"));
        remove(sharedFolders.removed);

        // Must run before processRecords, because it registers the decrypters for owned and
        // directly shared records.
        List<RecordMetaDataDTO> recordMetaData = processRecordMetaData(syncResponse.optJSONArray("record_meta_data"));
        RecordResults recordResults = processRecords(syncResponse.optJSONArray("records"));
        // Server copies are saved only for records that already had one; see processRecords.
        recordDAO.saveRecords(recordResults.records);
        recordDAO.saveServerRecords(recordResults.serverRecords);
        recordDAO.saveMetaData(recordMetaData);
        sharedFolderDAO.saveSharedFolders(sharedFolders.sharedFolders);
        sharedFolderDAO.saveSharedFolderMetaData(sharedFolders.metaData);

        processSharingChanges(syncResponse.optJSONArray("sharing_changes"));
        List<String> pendingShares = processPendingShares(syncResponse.optJSONArray("pending_shares_from"));

        // optLong yields 0 when revision is missing, and that 0 is stored as the new revision.
        database.setLongSetting("last_sync_revision", syncResponse.optLong("revision"), true);

        // Checks the removed flag in the database after saving, so merged records that are flagged
        // removed stay out of the session map.
        for (Record record : recordResults.records) {
            if (recordDAO.isRemoved(record.getRecordUID()) == false) {
                session.getAllRecords().put(record.getRecordUID(), record);
            }
        }

        List<SharedFolderUID> sharedFoldersReceived = new ArrayList<>();
        // Each folder is reloaded from the database rather than reusing the parsed object, and a
        // folder that loads as null is left out of the session map.
        for (SharedFolder receivedSharedFolder : sharedFolders.sharedFolders) {
            sharedFoldersReceived.add(receivedSharedFolder.getSharedFolderUID());
            SharedFolder sharedFolder = sharedFolderDAO.loadSharedFolder(receivedSharedFolder.getSharedFolderUID());
            if (sharedFolder != null) {
                session.getAllSharedFolders().put(sharedFolder.getSharedFolderUID(), sharedFolder);
            }
        }

        // A full sync deletes every team, folder, metadata row and record that was not received. A
        // team whose key failed to decrypt is not in teamsReceived, so its row is deleted as well.
        if (fullSync) {
            if (badRecordUids.size() > 0) {
                cleanBadRecordUid(badRecordUids);
            }
            teamDAO.deleteOthers(teamsReceived);
            sharedFolderDAO.deleteOtherSharedFolders(sharedFoldersReceived);
            recordDAO.deleteOtherRecordMetaData(recordMetaDataReceived);
            recordDAO.deleteOtherRecords(recordsReceived);
            // Keeps session records whose revision is 0 or less, such as those cleanBadRecordUid
            // creates with revision 0, because the server cannot have sent them.
            session.getAllRecords().values().removeIf(record -> record.getRevision() > 0 && !recordsReceived.contains(record.getRecordUID()));
            GlobalEventBus.sendEvent(new Event[]{new FullSyncEvent(database.getAccountId())});
        } else {
            // Incremental sync: events are sent only for non-empty sets, and no removal cleanup is
            // done beyond the explicit lists.
            if (recordsReceived.size() > 0) {
                GlobalEventBus.sendEvent(new Event[]{new RecordModifiedEvent(database.getAccountId(), recordsReceived)});
            }
            if (sharedFolders.sharedFolders.size() > 0) {
                GlobalEventBus.sendEvent(new Event[]{new SharedFolderModifiedEvent(database.getAccountId(), sharedFoldersReceived)});
            }
        }

        Logger.log(SyncDownProcessor.class, "process time for data=", System.currentTimeMillis() - starttime);

        return pendingShares;
    }

    /**
     * For each uid, merges whatever teamDAO.delete reports as removed and also adds the team uid
     * itself. A missing array yields an empty result.
     */
    private RemovedDTO processRemovedTeams(JSONArray jsonArray) {
        RemovedDTO result = new RemovedDTO();
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                TeamUID teamUID = new TeamUID(jsonArray.optString(i));
                result.add(teamDAO.delete(teamUID));
                result.getRemovedTeams().add(teamUID);
            }
        }
        return result;
    }

    /**
     * Each listed folder uid is detached from the team, and the DAO's removal report is merged
     * into the result.
     */
    private RemovedDTO processTeamRemovedFolders(TeamDTO teamDTO, JSONArray jsonArray) {
        RemovedDTO result = new RemovedDTO();
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                result.add(teamDAO.removeTeamSharedFolder(teamDTO.getTeamUID(), new SharedFolderUID(jsonArray.optString(i))));
            }
        }
        return result;
    }

    /**
     * Merges the metadata removal result for each folder and adds the folder uid itself, so remove
     * sends a folder-delete event for it.
     */
    private RemovedDTO processRemovedSharedFolders(JSONArray jsonArray) {
        RemovedDTO result = new RemovedDTO(new HashSet<>());
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                SharedFolderUID sharedFolderUID = new SharedFolderUID(jsonArray.optString(i));
                result.add(sharedFolderDAO.removeMetaData(sharedFolderUID));
                result.add(sharedFolderUID);
            }
        }
        return result;
    }

    /**
     * Only detaches the listed teams from the folder; nothing is returned and no event is sent.
     */
    private void processSharedFolderRemovedTeams(SharedFolderUID sharedFolderUID, JSONArray jsonArray) {
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                sharedFolderDAO.removeTeam(sharedFolderUID, new TeamUID(jsonArray.optString(i)));
            }
        }
    }

    /**
     * Usernames are passed to the DAO as plain strings.
     */
    private void processSharedFolderRemovedUsers(SharedFolderUID sharedFolderUID, JSONArray jsonArray) {
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                sharedFolderDAO.removeUser(sharedFolderUID, jsonArray.optString(i));
            }
        }
    }

    /**
     * Only records whose folder link the DAO reports as removed are passed to
     * deleteRecordsIfNeeded. For example, with ["a","b"] where only "a" was linked, only "a" is
     * checked. A missing array yields an empty RemovedDTO.
     */
    private RemovedDTO processSharedFolderRemovedRecords(SharedFolderUID sharedFolderUID, JSONArray jsonArray) {
        if (jsonArray != null) {
            Set<RecordUID> recordsToCheck = new HashSet<>();
            for (int i=0;i<jsonArray.length();i++) {
                if (sharedFolderDAO.removeRecord(sharedFolderUID, jsonArray.optString(i))) {
                    recordsToCheck.add(new RecordUID(jsonArray.optString(i)));
                }
            }
            return recordDAO.deleteRecordsIfNeeded(recordsToCheck);
        }
        return new RemovedDTO();
    }

    /**
     * For each uid, merges the report from removeRecordMetaData; session and events are handled
     * afterwards by remove.
     */
    private RemovedDTO processRemovedRecords(JSONArray jsonArray) {
        RemovedDTO result = new RemovedDTO();
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                result.add(recordDAO.removeRecordMetaData(new RecordUID(jsonArray.optString(i))));
            }
        }
        return result;
    }

    /**
     * Key type 1 is wrapped with the data key, type 2 with the user's RSA private key; other types
     * skip the team. An exception skips only the team that threw; the remaining teams are still
     * processed.
     */
    private RemovedDTO processTeams(JSONArray teams) {
        RemovedDTO result = new RemovedDTO();
        if (teams == null) return result;
        // Declared outside the loop so the catch block can log the team that failed.
        JSONObject team = null;
        int i = 0;
        for (i = 0; i < teams.length(); i++) {
            try {
                team = teams.optJSONObject(i);
                byte[] teamKey;
                // optInt yields 0 when team_key_type is missing, which takes the else branch and
                // skips the team.
                int keyType = team.optInt("team_key_type");
                if (keyType == 1) {
                    teamKey = dataKeyEncrypter.decrypt(URLSafeBase64.decode(team.optString("team_key")));
                } else if (keyType == 2) {
                    teamKey = RSAEncryptionUtil.decryptWithPrivateKey(privateKey, URLSafeBase64.decode(team.optString("team_key")));
                } else {
                    Logger.log(SyncDownProcessor.class, "Error interpreting 'teams'.  Array index: ", i, team);
                    continue;
                }
                // The decrypted team key opens the team's private key, which type-2 folder keys
                // under this team need.
                BCStrongEncrypter teamEncrypter = new BCStrongEncrypter(teamKey);
                byte[] teamPrivateKey = teamEncrypter.decrypt(URLSafeBase64.decode(team.optString("team_private_key")));
                TeamDTO teamDTO = new TeamDTO(new TeamUID(team.optString("team_uid")), teamKey, keyType, team.optString("name"), teamPrivateKey, team.optBoolean("restrict_edit"), team.optBoolean("restrict_share"), team.optBoolean("restrict_view"));
                Logger.log(SyncDownProcessor.class, teamDTO, ", ", i);
                teamDAO.save(teamDTO);
                // Added only after a successful save, so a team that throws earlier is not counted
                // as received.
                teamsReceived.add(teamDTO.getTeamUID());
                // Folder keys are stored before removed_shared_folders is applied, so a folder
                // listed in both ends up removed from the team.
                processTeamSharedFolders(teamDTO, team.optJSONArray("shared_folder_keys"), teamEncrypter);
                result.add(processTeamRemovedFolders(teamDTO, team.optJSONArray("removed_shared_folders")));
            } catch (Exception e) {
                Logger.log(SyncDownProcessor.class, "Error interpreting teams: ", i, ", ", team, e);
            }
        }
        return result;
    }

    /**
     * Key type 1 is opened with the team's symmetric key and type 2 with the team's RSA private
     * key; any other type is logged and skipped. An exception skips only that entry, and a missing
     * array does nothing.
     */
    private void processTeamSharedFolders(TeamDTO teamDTO, JSONArray sharedFolderKeys, BCStrongEncrypter teamEncrypter) {

        if (sharedFolderKeys == null) return;
        JSONObject teamSharedFolder = null;
        for (int i=0;i<sharedFolderKeys.length();i++) {
            // Declared per entry and set before decryption, so the catch block can log which
            // folder failed.
            SharedFolderUID sharedFolderUID = null;
            try {
                teamSharedFolder = sharedFolderKeys.getJSONObject(i);
                byte[] sharedFolderKey;
                int keyType = teamSharedFolder.optInt("key_type");
                sharedFolderUID = new SharedFolderUID(teamSharedFolder.optString("shared_folder_uid"));
                if (keyType == 1) {
                    sharedFolderKey = teamEncrypter.decrypt(URLSafeBase64.decode(teamSharedFolder.optString("shared_folder_key")));
                } else if (keyType == 2) {
                    sharedFolderKey = RSAEncryptionUtil.decryptWithPrivateKey(teamDTO.getTeamPrivateKey(), URLSafeBase64.decode(teamSharedFolder.optString("shared_folder_key")));
                } else {
                    Logger.log(SyncDownProcessor.class, "Error interpreting shared folder keys: ", i, ", ", sharedFolderUID);
                    continue;
                }
                TeamSharedFolderDTO teamSharedFolderDTO = new TeamSharedFolderDTO(teamDTO.getTeamUID(), sharedFolderUID);
                Logger.log(SyncDownProcessor.class, teamSharedFolderDTO, ", ", i);
                teamDAO.save(teamSharedFolderDTO, sharedFolderKey);
            } catch (Exception e) {
                Logger.log(SyncDownProcessor.class, "Error interpreting teamSharedFolder: ", i, ", ", sharedFolderUID, ", ", teamSharedFolder, e);
            }
        }

    }

    private SharedFolderResults processSharedFolders(JSONArray sharedFoldersJson) {
        // A missing array yields empty metadata and folder lists and an empty removal set.
        if (sharedFoldersJson == null)
            return new SharedFolderResults(new ArrayList<SharedFolderMetaDataDTO>(), new ArrayList<SharedFolder>(), new RemovedDTO());
        JSONObject sharedFolderJson = null;
        int i = 0;
        List<SharedFolder> sharedFolders = new ArrayList<>();
        List<SharedFolderMetaDataDTO> sharedFolderMetaData = new ArrayList<>();
        RemovedDTO removed = new RemovedDTO();

        for (i = 0; i < sharedFoldersJson.length(); i++) {
            try {
                sharedFolderJson = sharedFoldersJson.getJSONObject(i);
                SharedFolderUID sharedFolderUID = new SharedFolderUID(sharedFolderJson.getString("shared_folder_uid"));
                // without a key type the key of the locally stored shared folder is used
                byte[] sharedFolderKey;
                SharedFolderMetaDataDTO sharedFolderMetaDataDTO = null;
                // A key_type means the response carries this user's own key and permissions for
                // the folder. Without it, the locally stored key is reused and no metadata is
                // produced. A folder unknown locally is then skipped.
                if (sharedFolderJson.has("key_type")) {
                    int sharedFolderKeyType = sharedFolderJson.optInt("key_type");
                    if (sharedFolderKeyType == 1) {
                        // getString throws when shared_folder_key is missing, which skips the
                        // whole folder through the outer catch.
                        sharedFolderKey = dataKeyEncrypter.decrypt(URLSafeBase64.decode(sharedFolderJson.getString("shared_folder_key")));
                    } else if (sharedFolderKeyType == 2) {
                        sharedFolderKey = RSAEncryptionUtil.decryptWithPrivateKey(privateKey, URLSafeBase64.decode(sharedFolderJson.optString("shared_folder_key")));
                    } else {
                        Logger.log(SyncDownProcessor.class, "invalid key type ", sharedFolderJson);
                        continue;
                    }
                    sharedFolderMetaDataDTO = new SharedFolderMetaDataDTO(sharedFolderUID, new CanManageRecords(sharedFolderJson.optBoolean("manage_records")), new CanManageUsers(sharedFolderJson.optBoolean("manage_users")));
                } else {
                    SharedFolderDTO existingSharedFolder = sharedFolderDAO.getSharedFolder(sharedFolderUID);
                    if (existingSharedFolder == null) {
                        Logger.log(SyncDownProcessor.class, "no shared folder key ", sharedFolderUID, ", ", i);
                        continue;
                    }
                    sharedFolderKey = existingSharedFolder.getSharedFolderKey();
                }
                BCStrongEncrypter sharedFolderEncrypter = new BCStrongEncrypter(sharedFolderKey);
                String name;
                // A name that fails to decrypt does not drop the folder; it is stored with a
                // placeholder name.
                try {
                    name = sharedFolderEncrypter.decryptString(URLSafeBase64.decode(sharedFolderJson.getString("name")));
                } catch (Exception ex) {
                    name = "decryption error";
                }
                SharedFolder sharedFolder = new SharedFolder(sharedFolderUID, sharedFolderKey, sharedFolderJson.getLong("revision"), name);
                Logger.log(SyncDownCommand.class, sharedFolder, ", ", i);
                // Added before its records, teams and users are parsed. Those calls then fill this
                // same object, and an exception after this point leaves the folder in the list.
                sharedFolders.add(sharedFolder);
                if (sharedFolderMetaDataDTO != null) {
                    Logger.log(SyncDownProcessor.class, sharedFolderMetaDataDTO, ", ", i);
                    sharedFolderMetaData.add(sharedFolderMetaDataDTO);
                }

                // The folder is passed both as the source of its uid and as the destination that
                // collects the entries.
                Set<RecordUID> sfRecordsReceived = processSharedFolderRecords(sharedFolder, sharedFolderEncrypter, sharedFolderJson.optJSONArray("records"), sharedFolder);
                Set<TeamUID> sfTeamsReceived = processSharedFolderTeams(sharedFolder, sharedFolderJson.optJSONArray("teams"), sharedFolder);
                Set<EmailID> sfUsersReceived = processSharedFolderUsers(sharedFolder, sharedFolderJson.optJSONArray("users"), sharedFolder);

                // A full sync at either level replaces the folder's users, teams and record links
                // with exactly what was received. Otherwise only the explicit removal lists are
                // applied, and only removed records feed the result.
                if(fullSync || sharedFolderJson.optBoolean("full_sync")) {
                    sharedFolderDAO.removeOtherUsers(sharedFolder.getSharedFolderUID(), sfUsersReceived);
                    sharedFolderDAO.removeOtherTeams(sharedFolder.getSharedFolderUID(), sfTeamsReceived);
                    sharedFolderDAO.removeOtherRecords(sharedFolder.getSharedFolderUID(), sfRecordsReceived);
                } else {
                    removed.add(processSharedFolderRemovedRecords(sharedFolder.getSharedFolderUID(), sharedFolderJson.optJSONArray("records_removed")));
                    processSharedFolderRemovedUsers(sharedFolder.getSharedFolderUID(), sharedFolderJson.optJSONArray("users_removed"));
                    processSharedFolderRemovedTeams(sharedFolder.getSharedFolderUID(), sharedFolderJson.optJSONArray("teams_removed"));
                }
            } catch (Exception e) {
                Logger.log(SyncDownCommand.class, "Error index: ", i, ", shared folder: ", sharedFolderJson, e);
            }
        }
        return new SharedFolderResults(sharedFolderMetaData, sharedFolders, removed);
    }

    /**
     * An entry that lacks name, team_uid or either flag throws and is skipped alone. The local set
     * is separate from the field of the same name, so folder teams never reach the full-sync team
     * cleanup.
     */
    private Set<TeamUID> processSharedFolderTeams(SharedFolderDTO sharedFolderDTO, JSONArray jsonArray, SharedFolder destination) {
        Set<TeamUID> teamsReceived = new HashSet<>();
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                try {
                    JSONObject sharedFolderTeam = jsonArray.getJSONObject(i);
                    SharedFolderTeamDTO sharedFolderTeamDTO = new SharedFolderTeamDTO(sharedFolderDTO.getSharedFolderUID(), sharedFolderTeam.getString("name"), new TeamUID(sharedFolderTeam.getString("team_uid")), new CanManageUsers(sharedFolderTeam.getBoolean("manage_users")), new CanManageRecords(sharedFolderTeam.getBoolean("manage_records")));
                    Logger.log(SyncDownCommand.class, sharedFolderTeamDTO, ", ", i);
                    destination.getTeams().add(sharedFolderTeamDTO);
                    teamsReceived.add(sharedFolderTeamDTO.getTeamUID());
                } catch (Exception e) {
                    Logger.log(SyncDownProcessor.class, "error processing json: ", i, jsonArray, e);
                }
            }
        }
        return teamsReceived;
    }

    /**
     * Users are keyed by username as EmailID, and an entry missing any field is skipped. The
     * returned set drives removeOtherUsers on a full sync.
     */
    private Set<EmailID> processSharedFolderUsers(SharedFolderDTO sharedFolderDTO, JSONArray jsonArray, SharedFolder destination) {
        Set<EmailID> usersReceived = new HashSet<>();
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                try {
                    JSONObject sharedFolderUser = jsonArray.getJSONObject(i);
                    SharedFolderUserDTO sharedFolderUserDTO = new SharedFolderUserDTO(sharedFolderDTO.getSharedFolderUID(), new EmailID(sharedFolderUser.getString("username")), new CanManageRecords(sharedFolderUser.getBoolean("manage_records")), new CanManageUsers(sharedFolderUser.getBoolean("manage_users")));
                    Logger.log(SyncDownCommand.class, sharedFolderUserDTO, ", ", i);
                    destination.getUsers().add(sharedFolderUserDTO);
                    usersReceived.add(sharedFolderUserDTO.getEmail());
                } catch (Exception e) {
                    Logger.log(SyncDownProcessor.class, "error processing json: ", i, jsonArray, e);
                }
            }
        }
        return usersReceived;
    }

    /**
     * Each record key is decrypted with the folder key and registered in both per-record maps so
     * processRecords can decrypt the record. An entry whose key fails is not returned, so a full
     * sync drops its folder link.
     */
    private Set<RecordUID> processSharedFolderRecords(SharedFolderDTO sharedFolderDTO, BCStrongEncrypter sharedFolderEncrypter, JSONArray jsonArray, SharedFolder destination) {
        Set<RecordUID> sfRecordsReceived = new HashSet<>();
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                try {
                    JSONObject sharedFolderRecord = jsonArray.getJSONObject(i);
                    byte[] recordKey = sharedFolderEncrypter.decrypt(URLSafeBase64.decode(sharedFolderRecord.getString("record_key")));
                    SharedFolderUpdateRecordDTO sharedFolderRecordDTO = new SharedFolderUpdateRecordDTO(sharedFolderDTO.getSharedFolderUID(), new RecordUID(sharedFolderRecord.getString("record_uid")), recordKey, new CanShare(sharedFolderRecord.getBoolean("can_share")), new CanEdit(sharedFolderRecord.getBoolean("can_edit")));
                    Logger.log(SyncDownProcessor.class, sharedFolderRecordDTO, ", ", i);
                    destination.addNewRecord(sharedFolderRecordDTO);
                    sfRecordsReceived.add(sharedFolderRecordDTO.getRecordUID());
                    recordDecryptionMethod.put(sharedFolderRecordDTO.getRecordUID(), new BCStrongEncrypter(recordKey));
                    recordKeys.put(sharedFolderRecordDTO.getRecordUID(), recordKey);
                } catch (Exception e) {
                    Logger.log(SyncDownProcessor.class, "error processing json: ", i, jsonArray, e);
                }
            }
        }
        return sfRecordsReceived;
    }

    private List<RecordMetaDataDTO> processRecordMetaData(JSONArray jsonArray) {
        List<RecordMetaDataDTO> results = new ArrayList<>();
        if (jsonArray == null) return results;
        long startTime = System.currentTimeMillis();
        for (int i=0;i<jsonArray.length();i++) {
            try {
                JSONObject recordMetaData = jsonArray.getJSONObject(i);
                int recordKeyType = recordMetaData.optInt("record_key_type");
                byte[] recordKey = null;
                RecordUID recordUID = new RecordUID(recordMetaData.getString("record_uid"));
                // Added before the key is handled, so even entries that later fail count as
                // received.
                recordMetaDataReceived.add(recordUID);
                // Type 0: the record's data is decrypted with the data key itself. A new random
                // key is generated and a key update of type 0 is requested for it.
                if (recordKeyType == 0) {
                    recordKey = BCEncryptionUtil.generateKey();
                    recordDecryptionMethod.put(recordUID, dataKeyEncrypter);
                    recordDAO.requestKeyUpdate(recordUID, recordKey, 0);
                } else if (recordKeyType == 1) {
                    try {
                        recordKey = dataKeyEncrypter.decrypt(URLSafeBase64.decode(recordMetaData.getString("record_key")));
                        recordDecryptionMethod.put(recordUID, new BCStrongEncrypter(recordKey));
                    } catch (Exception badRecordException) {
                        badRecordUids.add(recordUID);
                        throw badRecordException;
                    }
                } else if (recordKeyType == 2) {
                    // Type 2 keys are RSA-wrapped; after decryption a key update of type 2 is
                    // requested.
                    recordKey = RSAEncryptionUtil.decryptWithPrivateKey(privateKey, URLSafeBase64.decode(recordMetaData.getString("record_key")));
                    recordDecryptionMethod.put(recordUID, new BCStrongEncrypter(recordKey));
                    recordDAO.requestKeyUpdate(recordUID, recordKey, 2);
                } else {
                    Logger.log(SyncDownProcessor.class, "unsupported record key type: ", recordMetaData, ", recordKeyType=", recordKeyType, ", ", i);
                    continue;
                }
                recordKeys.put(recordUID, recordKey);
                // getBoolean throws when can_edit, can_share or owner is missing. The entry is
                // then left out of the results, but its decrypter stays registered and its record
                // still decrypts.
                RecordMetaDataDTO recordMetaDataUpdateDTO = new RecordMetaDataDTO(recordUID, new CanEdit(recordMetaData.getBoolean("can_edit")), new CanShare(recordMetaData.getBoolean("can_share")), recordMetaData.getBoolean("owner"));
                Logger.log(SyncDownCommand.class, recordMetaDataUpdateDTO, ", keyType=", recordKeyType, ", ", i);
                results.add(recordMetaDataUpdateDTO);
            } catch (Exception e) {
                Logger.log(SyncDownProcessor.class, "error processing json: ", i, ", ", jsonArray, e);
            }
        }
        Logger.log(SyncDownProcessor.class, "processing time for record_meta_data: ", System.currentTimeMillis() - startTime);
        return results;
    }

    private RecordResults processRecords(JSONArray jsonArray) {
        // A missing array yields two empty lists.
        if (jsonArray == null)
            return new RecordResults(new ArrayList<Record>(), new ArrayList<RecordDTO>());

        long startTime = System.currentTimeMillis();
        List<Record> records = new ArrayList<>();
        List<RecordDTO> serverRecords = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {

            try {
                JSONObject record = jsonArray.getJSONObject(i);
                RecordUID recordUID = new RecordUID(record.getString("record_uid"));
                // Counted before decryption, so a record that cannot be decrypted still escapes
                // the full-sync deletion.
                recordsReceived.add(recordUID);
                BCStrongEncrypter decryptionMethod = recordDecryptionMethod.get(recordUID);
                // On a full sync, a record without a key from this response is skipped. On an
                // incremental sync, the key stored in the database is used and cached for later
                // records.
                if (decryptionMethod == null) {
                    if (fullSync) {
                        Logger.log(SyncDownProcessor.class, "record key was not received for: ", recordUID);
                        continue;
                    } else {
                        byte[] recordKey = recordDAO.getRecordKey(recordUID);
                        if (recordKey == null) {
                            Logger.log(SyncDownProcessor.class, "cannot decrypt record, no record key found for ", recordUID);
                            continue;
                        }
                        decryptionMethod = new BCStrongEncrypter(recordKey);
                        recordDecryptionMethod.put(recordUID, decryptionMethod);
                        recordKeys.put(recordUID, recordKey);
                    }
                }
                String extraString = record.optString("extra");
                String dataString = record.getString("data");

                JSONObject data;
                // Blank data becomes an empty object, while data that fails to decrypt or parse
                // skips the record entirely.
                if (!StringUtil.isBlank(dataString)) {
                    try {

                        data = new JSONObject(decryptionMethod.decryptString(URLSafeBase64.decode(dataString)));
                    } catch (Exception ex) {
                        Logger.log(SyncDownProcessor.class, "error decrypting ", i, record, ex);
                        if (fullSync && session.getAllRecords().get(recordUID) == null) {
                        } else {
                        }
                        continue;
                    }
                } else {
                    data = new JSONObject();
                }
                JSONObject extra;
                // Unlike data, a failure in extra keeps the record with an empty extra object.
                if (!StringUtil.isBlank(extraString)) {
                    try {
                        extra = new JSONObject(decryptionMethod.decryptString(URLSafeBase64.decode(extraString)));
                        JSONObject uData = null;
                        try {
                            // udata is optional; when absent, null is passed to cleanFileIds.
                            uData = record.getJSONObject("udata");
                        } catch (Exception ignored) {
                        }

                        FileUtils.cleanFileIds(uData, extra);
                    } catch (Exception e) {
                        Logger.log(SyncDownProcessor.class, "error processing extra for: ", i, jsonArray, e);
                        extra = new JSONObject();
                    }
                } else {
                    extra = new JSONObject();
                }
                // getLong, getInt and getBoolean throw on missing fields, which skips the record
                // through the outer catch.
                Record recordFromSyncDown = new Record(recordUID, recordKeys.get(recordUID), record.getLong("revision"), record.getInt("version"), record.getBoolean("shared"), record.getLong("client_modified_time"), extra, data);
                Record currentRecordFromDatabase = session.getAllRecords().get(recordUID);
                // The previous server copy is looked up only when the session already holds the
                // record. A first-seen record gets null here, is merged alone, and gets no server
                // copy.
                RecordDTO recordFromPreviousSyncDown = currentRecordFromDatabase == null ? null : recordDAO.getServerRecord(recordUID);
                Record mergedRecord = recordMergeUtil.mergeRecord(recordFromSyncDown, currentRecordFromDatabase, recordFromPreviousSyncDown);
                // A null merge result means nothing is saved for this record.
                if(mergedRecord != null) {
                    Logger.log(SyncDownProcessor.class, mergedRecord, ", ", i);
                    records.add(mergedRecord);
                    if(recordFromPreviousSyncDown != null) {
                        // The decrypted server version is kept as the new server copy only when a
                        // previous one existed.
                        serverRecords.add(recordFromSyncDown);
                    }
                }
            } catch (Exception e) {
                Logger.log(SyncDownProcessor.class, "error processing record: ", i, ", ", jsonArray.opt(i), e);
            }
        }
        Logger.log(SyncDownProcessor.class, "done processing records, elapsed time=", System.currentTimeMillis() - startTime);
        return new RecordResults(records, serverRecords);
    }

    // Re-saves owned records whose key could not be decrypted under a new uid and marks the old ones for deletion.
    private void cleanBadRecordUid(Set<RecordUID> recordUids) {
        // Works through the session's database and record DAO rather than this instance's own
        // DAOs.
        PermissionDAO permissionDAO = new PermissionDAO(session.getDatabase());
        for (RecordUID recordUID : recordUids) {
            try {
                Record record = session.getRecordDAO().getRecord(recordUID);
                RecordDTO syncUpRecord = null;
                // Only records that exist locally and that the user owns are copied; others are
                // left as they are.
                if (record != null && permissionDAO.isOwner(recordUID)) {
                    // The new uid is a random salt encoded as URL-safe base64. The copy keeps the
                    // old key, version, shared flag, extra and data, with revision 0 and the
                    // current time as client time.
                    syncUpRecord = new RecordDTO(new RecordUID(URLSafeBase64.encode(BCEncryptionUtil.generateSalt())), record.getRecordKey(), 0L, record.getVersion(), record.isShared(), System.currentTimeMillis(), record.getExtra(), record.getData());
                    session.getRecordDAO().saveNewRecord(syncUpRecord);
                    session.getRecordDAO().markForDelete(recordUID);
                }
            } catch (Exception e) {
                Logger.log(SyncDownProcessor.class, "error cleaning recordUid: ", recordUID);
            }
        }
    }

    private void processNonSharedData(JSONArray jsonArray) {
        if (jsonArray == null) return;
        for (int i=0;i<jsonArray.length();i++) {
            try {
                JSONObject nonSharedData = jsonArray.getJSONObject(i);
                dataKeyEncrypter.decryptString(URLSafeBase64.decode(nonSharedData.getString("data")));
            } catch (Exception e) {
                Logger.log(SyncDownProcessor.class, "error processing json: ", i, jsonArray, e);
            }
        }
    }

    /**
     * Records are grouped into newly shared and newly unshared, then written in two batched calls
     * that run even when a list is empty. An entry missing shared or record_uid is logged and
     * skipped.
     */
    private void processSharingChanges(JSONArray jsonArray) {
        if (jsonArray == null) return;
        List<RecordUID> changeToNotShared = new ArrayList<>();
        List<RecordUID> changeToShared = new ArrayList<>();
        for (int i=0;i<jsonArray.length();i++) {
            try {
                JSONObject sharingChange = jsonArray.getJSONObject(i);
                boolean shared = sharingChange.getBoolean("shared");
                RecordUID recordUID = new RecordUID(sharingChange.getString("record_uid"));
                // Counting these uids as received keeps them from the full-sync record deletion
                // that runs later in process.
                recordsReceived.add(recordUID);
                if (shared) {
                    changeToShared.add(recordUID);
                } else {
                    changeToNotShared.add(recordUID);
                }
                Logger.log(SyncDownProcessor.class, recordUID, ", shared=", shared, ", ", i);
            } catch (Exception e) {
                Logger.log(SyncDownProcessor.class, "error processing json: ", i, jsonArray, e);
            }
        }
        recordDAO.updateSharingChange(changeToNotShared, false);
        recordDAO.updateSharingChange(changeToShared, true);
    }

    /**
     * Collects the pending_shares_from entries as strings; an entry that getString rejects is
     * logged and skipped.
     */
    private List<String> processPendingShares(JSONArray jsonArray) {
        List<String> pendingShares = new ArrayList<>();
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                try {
                    pendingShares.add(jsonArray.getString(i));
                } catch (Exception e) {
                    Logger.log(SyncDownProcessor.class, "error in pending share json", e);
                }
            }
        }
        return pendingShares;
    }

    /**
     * Pairs the merged records to save with the server copies to save.
     */
    private class RecordResults {
        final Collection<Record> records;
        final Collection<RecordDTO> serverRecords;

        public RecordResults(Collection<Record> records, Collection<RecordDTO> serverRecords) {
            this.records = records;
            this.serverRecords = serverRecords;
        }
    }

    /**
     * Carries the folders and their metadata to save, along with the records that folder link
     * removals deleted.
     */
    private class SharedFolderResults {
        final Collection<SharedFolderMetaDataDTO> metaData;
        final Collection<SharedFolder> sharedFolders;
        final RemovedDTO removed;

        public SharedFolderResults(Collection<SharedFolderMetaDataDTO> metaData, Collection<SharedFolder> sharedFolders, RemovedDTO removed) {
            this.metaData = metaData;
            this.sharedFolders = sharedFolders;
            this.removed = removed;
        }
    }
}
