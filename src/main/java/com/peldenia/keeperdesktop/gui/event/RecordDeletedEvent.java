/*
 * An account-tagged event listing record UIDs. It is built from one UID or from a collection.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.events.Event;

import java.util.ArrayList;
import java.util.Collection;

public class RecordDeletedEvent extends Event {

    private final Collection<RecordUID> records;

    public RecordDeletedEvent(String accountId, RecordUID record) {
        super(accountId);
        // A single UID is wrapped in a new list of one, so getRecords has the same shape either
        // way.
        records = new ArrayList<>();
        records.add(record);
    }

    public RecordDeletedEvent(String accountId, Collection<RecordUID> records) {
        super(accountId);
        // The collection is stored as given, not copied.
        this.records = records;
    }

    public Collection<RecordUID> getRecords() {
        return records;
    }
}
