/*
 * Carries the set of shared folder UIDs it is given. It is not tied to an account id.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

import java.util.Set;

public class DeleteSharedFolderEvent {

    private final Set<SharedFolderUID> sharedFolderUids;

    public DeleteSharedFolderEvent(Set<SharedFolderUID> sharedFoldersDeleted) {
        // The set is stored by reference, so later changes the sender makes to it show through the
        // getter.
        this.sharedFolderUids = sharedFoldersDeleted;
    }

    public Set<SharedFolderUID> getSharedFolderUids() {
        return sharedFolderUids;
    }
}
