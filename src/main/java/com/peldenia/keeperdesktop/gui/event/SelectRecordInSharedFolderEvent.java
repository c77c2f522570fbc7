/*
 * Carries a record selection made inside a shared folder. The account and record go to the
 * record-selection parent, and the shared folder is kept alongside.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

public class SelectRecordInSharedFolderEvent extends SelectRecordEvent {
    private final SharedFolderUID sharedFolderUID;

    /**
     * The shared folder UID is stored as given, with no checks.
     */
    public SelectRecordInSharedFolderEvent(String accountId, RecordUID recordUID, SharedFolderUID sharedFolderUID) {
        super(accountId, recordUID);
        this.sharedFolderUID = sharedFolderUID;
    }

    public SharedFolderUID getSharedFolderUID() {
        return sharedFolderUID;
    }
}
