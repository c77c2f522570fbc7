/*
 * Removes shared folders for the current account with one server command per folder, then syncs
 * when the subscription is active. A folder the user may manage is sent an update built from its
 * UID and revision alone, and the UI hears of a success through a SharedFolderDeleteEvent. A
 * folder the user can't manage gets an update that drops the user's own account from it instead. A
 * failure on one folder shows a dialog and the loop moves on to the next.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.events.Event;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.SharedFolderDeleteEvent;
import com.peldenia.keeperdesktop.server.clientencryption.SharedFolderUpdateCommand;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteSharedFolderTask extends Worker {

    private List<SharedFolder> sharedFoldersToDelete;

    public DeleteSharedFolderTask(final KeeperSession session, final List<SharedFolder> sharedFoldersToDelete) {
        super(session,false,"DeleteSharedFolder", new Status("Delete", true));
        this.sharedFoldersToDelete = sharedFoldersToDelete;
    }

    @Override
    public void dowork() {
        for (SharedFolder sharedFolder : sharedFoldersToDelete) {
            if (session.getPermissionDAO().canManageRecordsAndUsers(sharedFolder.getSharedFolderUID())) {
                SharedFolderUpdateCommand sharedFolderUpdateCommand = new SharedFolderUpdateCommand(session,
                        sharedFolder.getSharedFolderUID(), sharedFolder.getRevision());
                sharedFolderUpdateCommand.send();
                // Only a successful result raises the delete event, so a folder the server refused
                // stays in the UI.
                if (sharedFolderUpdateCommand.getCommandResult().isSuccess()) {
                    GlobalEventBus.sendEvent(new Event[]{new SharedFolderDeleteEvent(session.getAccountId(), sharedFolder.getSharedFolderUID())});
                } else {
                    SimpleDialog.showErrorDialog(Translation.get("titleFailed"), sharedFolderUpdateCommand.getCommandResult().getMessage());
                }
            } else {
                // The set holds just the current account id as an EmailID, the one user to remove;
                // this command's result isn't checked and no event is sent for it.
                Set<EmailID> removeUsers = new HashSet<>();
                removeUsers.add(new EmailID(session.getAccountId()));

                SharedFolderUpdateCommand sharedFolderUpdateCommand = new SharedFolderUpdateCommand(session,
                        sharedFolder.getSharedFolderUID(), sharedFolder.getRevision(), removeUsers);
                sharedFolderUpdateCommand.send();
            }
        }

        Logger.log(null, "Delete SharedFolder Task ended.");
        // FINISHED is set only after the optional sync call returns, mirroring the record delete
        // task.
        getStatus().setState(Status.State.COMPLETED);
        if (getSession().getLicense().isSubscriptionActive()) {
            InternetSyncTask.sync(false, false, session);
        }
        getStatus().setState(Status.State.FINISHED);
    }

}
