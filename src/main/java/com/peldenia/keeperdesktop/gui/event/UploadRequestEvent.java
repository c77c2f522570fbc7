/*
 * Describes one request to encrypt and upload files into a record for a session. Most inputs are
 * fixed at construction, while the sync task and the record stay mutable so they can be set
 * afterwards.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;

import java.io.File;
import java.util.List;

public class UploadRequestEvent {
    public final KeeperSession session;
    public final RecordUID destinationRecord;
    public final List<File> files;
    /**
     * The total size is supplied by the caller and is not computed from files here.
     */
    public final long size;
    public final Status status;
    public InternetSyncTask syncTask;
    /**
     * Null until setRecord is called.
     */
    private Record record;

    public UploadRequestEvent(KeeperSession session, RecordUID destinationRecord, List<File> files, long size) {
        this.session = session;
        this.destinationRecord = destinationRecord;
        this.files = files;
        this.status = new Status("encrypting_and_uploading", true);
        this.size = size;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }
}
