package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.db.Record;

/**
 * Holds one Record for subscribers. Unlike the Event subclasses here, it carries no account id.
 */
public class DeleteRecordForTransferOwnerEvent {
    private Record Record;

    public DeleteRecordForTransferOwnerEvent(Record record) {
        this.Record = record;
    }

    public Record getRecord() {
        return Record;
    }
}
