/*
 * Deletes a batch of records locally, tells the UI, and syncs the change to the server when the
 * subscription is active. Each record is checked for remove permission: allowed ones are marked
 * for delete in the database and their UIDs gathered, and refused ones are only logged. One
 * RecordDeletedEvent then carries the gathered set, followed by a user report event.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.events.Event;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.event.RecordDeletedEvent;
import com.peldenia.keeperdesktop.gui.event.UserReportEvent;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteRecordsTask extends Worker {

    private List<Record> recordsToBeDeleted;

    public DeleteRecordsTask(KeeperSession session,List<Record> records) {
        super(session,false,"DeleteRecords",new Status("Delete",true));
        this.recordsToBeDeleted = records;
    }

    @Override
    public void dowork() {
        Set<RecordUID> recordsToDelete = new HashSet<>();
        RecordDAO recordDAO = new RecordDAO(session.getDatabase());

        for (Record record : recordsToBeDeleted) {
            PermissionDAO permissionDAO = new PermissionDAO(session.getDatabase());
            if (permissionDAO.canRemove(record.getRecordUID())) {
                recordDAO.markForDelete(record.getRecordUID());
                recordsToDelete.add(record.getRecordUID());
            } else {
                Logger.log(DeleteRecordsTask.class, record.getTitle() + " doesn't have the permissions to delete");
            }
        }

        // Sent even when no record was allowed and the set is empty, so listeners must cope with a
        // delete event that has no UIDs.
        GlobalEventBus.sendEvent(new Event[]{new RecordDeletedEvent(session.getAccountId(), recordsToDelete)});
        GlobalEventBus.sendEvent(new UserReportEvent(session));

        // The sync call sits between COMPLETED and FINISHED, so FINISHED is set only once the
        // optional sync has returned.
        getStatus().setState(Status.State.COMPLETED);
        if (getSession().getLicense().isSubscriptionActive()) {
            InternetSyncTask.sync(false, false, session);
        }
        getStatus().setState(Status.State.FINISHED);
    }
}
