package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

/**
 * This event represents the user selecting a shared folder.
 */
public class SelectSharedFolderEvent extends SelectEvent {

    /**
     * Instantiates a new instance of <code>SelectSharedFolderEvent</code>.
     */
    public SelectSharedFolderEvent(String accountId, SharedFolderUID sharedFolderID) {
        // The shared folder UID becomes the selected item held by SelectEvent.
        super(accountId, sharedFolderID);
    }
}
