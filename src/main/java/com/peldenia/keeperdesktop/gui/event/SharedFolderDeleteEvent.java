/*
 * Names the shared folders to delete for one account, whether one or many, and always exposes them
 * as a collection.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.events.Event;

import java.util.ArrayList;
import java.util.Collection;

public class SharedFolderDeleteEvent extends Event {
    private final Collection<SharedFolderUID> sharedFolders;

    /**
     * A single UID is wrapped in a new one-element list, so getSharedFolders has the same shape
     * either way.
     */
    public SharedFolderDeleteEvent(String accountId, SharedFolderUID sharedFolderUID) {
        super(accountId);
        sharedFolders = new ArrayList<>();
        sharedFolders.add(sharedFolderUID);
    }

    /**
     * The caller's collection is kept by reference, not copied.
     */
    public SharedFolderDeleteEvent(String accountId, Collection<SharedFolderUID> sharedFolders) {
        super(accountId);
        this.sharedFolders = sharedFolders;
    }

    public Collection<SharedFolderUID> getSharedFolders() {
        return this.sharedFolders;
    }
}
