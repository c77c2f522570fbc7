package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;

/**
 * This event represents the user selecting a record.
 */
public class SelectRecordEvent extends SelectEvent {

    /**
     * Instantiates a new instance of <code>SelectRecordEvent</code>.
     */
    public SelectRecordEvent(String accountId, RecordUID recordUID) {
        // Subclassed by SelectRecordInSharedFolderEvent, so a handler for this type may also
        // receive that one.
        super(accountId, recordUID);
    }
}
