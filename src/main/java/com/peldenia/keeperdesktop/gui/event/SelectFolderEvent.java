package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.FolderID;

/**
 * This event represents the user selecting a folder in the vault tree.
 */
public class SelectFolderEvent extends SelectEvent {

    /**
     * Instantiates a new instance of <code>SelectFolderEvent</code>.
     */
    public SelectFolderEvent(String accountId, FolderID folderUID) {
        // The folder UID is passed up as the selected item, so handlers of SelectEvent see it
        // alongside records and shared folders.
        super(accountId, folderUID);
    }
}
