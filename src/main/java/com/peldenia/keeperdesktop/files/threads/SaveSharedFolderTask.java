/*
 * Saves changes to a shared folder in rounds, splitting large add, update and remove collections
 * into chunks per server command. Each round starts a sync and waits for it, then reads the
 * folder's current revision from the local DAO. It then takes the next chunk of every collection
 * and sends one SharedFolderUpdateCommand. The collections are consumed as they are sent, and the
 * rename travels only with the first successful round. A failed command stops the loop with an
 * error. Otherwise each round's per-item results produce either a success dialog or a results
 * panel, and a final sync and FinishedSavingSharedFolderEvent follow.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.SharedFolderDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateUserDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.TeamDTO;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.factory.CommandFactory;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.SharingResultsPanel;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.FinishedSavingSharedFolderEvent;
import com.peldenia.keeperdesktop.server.clientencryption.SharedFolderUpdateCommand;
import com.peldenia.keeperdesktop.server.result.SharedFolderUpdateResult;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a SharedFolderUpdate asynchronously, after waiting for an InternetSync
 */
public class SaveSharedFolderTask extends Worker {
    /**
     * Upper bound on entries taken from one collection per round; the map variant of subSet yields
     * up to this many, the set variant up to one fewer.
     */
    private static final int CHUNK_SIZE = 99;

    private final CommandFactory commandFactory;
    private final SharedFolderDTO sharedFolderDTO;
    /**
     * These nine collections are the caller's own, held without copying, so subSet empties them as
     * rounds are sent.
     */
    private final Map<EmailID, SharedFolderUpdateUserDTO> addUsers;
    private final Map<EmailID, SharedFolderUserDTO> updateUsers;
    private final Set<EmailID> removeUsers;
    private final Map<RecordUID, SharedFolderUpdateRecordDTO> addRecords;
    private final Map<RecordUID, SharedFolderRecordDTO> updateRecords;
    private final Set<RecordUID> removeRecords;
    private final Map<TeamUID, SharedFolderUpdateTeamDTO> addTeams;
    private final Map<TeamUID, SharedFolderTeamDTO> updateTeams;
    private final Set<TeamDTO> removeTeams;

    /**
     * New folder name; while non-null it keeps the loop running, and it is cleared after the first
     * successful command so later rounds send no name.
     */
    private String name;
    /**
     * Revision sent with the command; refreshed from the local folder before each round and from
     * the server result after it.
     */
    private long revision;

    public SaveSharedFolderTask(CommandFactory commandFactory, KeeperSession session,
                                SharedFolderDTO sharedFolderDTO,
            Map<EmailID, SharedFolderUpdateUserDTO> addUsers, Map<EmailID, SharedFolderUserDTO> updateUsers,
            Set<EmailID> removeUsers, Map<TeamUID, SharedFolderUpdateTeamDTO> addTeams, Map<TeamUID,
            SharedFolderTeamDTO> updateTeams, Set<TeamDTO> removeTeams,
                                Map<RecordUID, SharedFolderUpdateRecordDTO> addRecords, Map<RecordUID, SharedFolderRecordDTO> updateRecords,
            Set<RecordUID> removeRecords) {
        super(session, true, "save_shared_folder", new Status("save", true));

        // Null arguments become empty collections, so the loop condition and subSet never
        // dereference null.
        this.addUsers = addUsers == null ? new HashMap<>() : addUsers;
        this.updateUsers = updateUsers == null ? new HashMap<>() : updateUsers;
        this.removeUsers = removeUsers == null ? new HashSet<>() : removeUsers;
        this.addTeams = addTeams == null ? new HashMap<>(): addTeams;
        this.updateTeams = updateTeams == null ? new HashMap<>(): updateTeams;
        this.removeTeams = removeTeams == null ? new HashSet<>(): removeTeams;
        this.addRecords = addRecords == null ? new HashMap<>() : addRecords;
        this.updateRecords = updateRecords == null ? new HashMap<>() : updateRecords;
        this.removeRecords = removeRecords == null ? new HashSet<>() : removeRecords;
        this.sharedFolderDTO = sharedFolderDTO;
        this.commandFactory = commandFactory;

        this.name = sharedFolderDTO.getName();
        this.revision = sharedFolderDTO.getRevision();
    }

    @Override
    public void dowork() {
        boolean success = true;

        // Runs while any collection still has entries or the name is unsent. For example, 150
        // added users and nothing else take two rounds: 99, then the remaining 51.
        while (addUsers.size() > 0 || updateUsers.size() > 0 || removeUsers.size() > 0 || addRecords.size() > 0 || updateRecords.size() > 0 || removeRecords.size() > 0 ||addTeams.size() > 0 || updateTeams.size() > 0 || removeTeams.size() > 0 || name != null) {

            // Taken before the sync wait; the other chunks are taken inside the call below, left
            // to right, after it.
            Collection<SharedFolderUpdateUserDTO> myAddUsers = subSet(addUsers);

            // Waits for the sync thread so the revision read next reflects the server; a failed
            // join is only logged and the round continues.
            InternetSyncTask internetSync = InternetSyncTask.sync(false, false, session);
            try {
                if (internetSync != null) {
                    internetSync.getThread().join();
                }
            } catch (Exception e) {
                Logger.log(SaveSharedFolderTask.class, "error during the thread execution ", e);
            }

            SharedFolder sharedFolder = session.getSharedFolderDAO().
                    loadSharedFolder(sharedFolderDTO.getSharedFolderUID());

            // Falls back to the DTO's revision when the folder is not in the local database; a
            // revision of 0 sends the command as "add", anything else as "update".
            revision = sharedFolder != null ? sharedFolder.getRevision(): sharedFolderDTO.getRevision();

            SharedFolderUpdateCommand sharedFolderUpdateCommand = commandFactory.getSharedFolderUpdate(session,
                    sharedFolderDTO.getSharedFolderUID(), sharedFolderDTO.getSharedFolderKey(),
                    name,
                    revision, revision == 0 ? "add": "update", myAddUsers, subSet(updateUsers),
                    subSet(removeUsers), subSet(addRecords), subSet(updateRecords), subSet(removeRecords),
                    subSet(addTeams), subSet(updateTeams), subSet(removeTeams));

            SharedFolderUpdateResult sharedFolderUpdateResult = sharedFolderUpdateCommand.send();

            // A failed command shows the server message and ends the loop; chunks not yet sent
            // stay in their collections, and no final sync or event follows.
            if (!sharedFolderUpdateCommand.getCommandResult().isSuccess()) {
                SimpleDialog.showErrorDialog(Translation.get("titleFailed"),
                        sharedFolderUpdateCommand.getCommandResult().getMessage());
                success = false;
                break;
            }
            // Cleared only after success, so the name is sent once.
            name = null;

            this.revision = sharedFolderUpdateResult.getRevision();

            SharingResultsPanel sharingResultsPanel = new SharingResultsPanel();

            // Every per-item result list being null counts as full success; any non-null list
            // sends the details to a results panel instead, once per round.
            if (checkShareFolderUpdateResult(sharedFolderUpdateResult)) {
                SimpleDialog.showSuccessDialog(Translation.get("sharing.result"), Translation.get("sf_saved"));
            } else {
                sharingResultsPanel.addSharedFolderUpdateResultDetails(sharedFolderUpdateResult);
                GlobalEventBus.showPanel(sharingResultsPanel);
            }
        }

        // Set on both outcomes, after the loop ends.
        status.setState(Status.State.COMPLETED);

        if (success) {
            InternetSyncTask.sync(false, false, session);
            GlobalEventBus.sendEvent(new FinishedSavingSharedFolderEvent(session.getAccountId(), null));
        }
    }

    /**
     * Returns true only when all nine per-item status lists in the result are null.
     */
    private boolean checkShareFolderUpdateResult(SharedFolderUpdateResult result) {
        boolean checkShareFolder = result.getAddUsers() == null
                && result.getUpdateUsers() == null
                && result.getRemoveUsers() == null &&
                 result.getAddRecords() == null &&
                result.getUpdateRecords() == null
                && result.getRemoveRecords() == null &&
                result.getAddTeamStatus() == null &&
                result.getUpdateTeamStatus() == null &&
                result.getRemoveTeamStatus() == null;
        return checkShareFolder;


    }

    /**
     * Removes and returns the next chunk of values; null or empty input gives null. Fewer than 99
     * entries return all of them and clear the map. With 99 or more, the first 99 in iteration
     * order are returned and their keys removed afterwards, collected first so the map is not
     * changed while being iterated.
     */
    private <T> List<T> subSet(Map<? extends Object, T> map) {
        List<T> results;

        if (map == null || map.isEmpty()) {
            results = null;
        } else if (map.size() < CHUNK_SIZE) {
            results = new ArrayList<>(map.values());
            map.clear();
        } else {
            int i = 0;
            List<Object> keys = new ArrayList<>();
            results = new ArrayList<>();
            for (Map.Entry<? extends Object, T> entry : map.entrySet()) {
                results.add(entry.getValue());
                keys.add(entry.getKey());
                if (++i >= CHUNK_SIZE) break;
            }
            for (Object obj : keys) {
                map.remove(obj);
            }
        }
        return results;
    }

    /**
     * Same contract for sets, except that a set of 99 or more returns only the first 98 in
     * iteration order, as a view of a temporary list, and removes those elements; a set of exactly
     * 98 is returned whole and cleared.
     */
    private <T> List<T> subSet(Set<T> values) {
        List<T> results;
        if (values == null || values.isEmpty()) {
            results = null;
        } else if (values.size() < CHUNK_SIZE) {
            results = new ArrayList<>(values);
            values.clear();
        } else {
            results = new ArrayList<>(values).subList(0, CHUNK_SIZE - 1);
            for (T obj : results) {
                values.remove(obj);
            }
        }

        return results;
    }
}
