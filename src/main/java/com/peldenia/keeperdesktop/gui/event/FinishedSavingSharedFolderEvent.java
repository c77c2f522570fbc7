/*
 * An account-tagged event naming, by its UID, the shared folder it concerns.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.events.Event;

public class FinishedSavingSharedFolderEvent extends Event {
    public final SharedFolderUID sharedFolderUID;

    public FinishedSavingSharedFolderEvent(String accountId, SharedFolderUID sharedFolderUID) {
        super(accountId);
        this.sharedFolderUID = sharedFolderUID;
    }
}
