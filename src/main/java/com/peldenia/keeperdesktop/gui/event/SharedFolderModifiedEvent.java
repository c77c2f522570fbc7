/*
 * Lists the shared folders changed for one account. A single UID and a whole list both end up in
 * the same List field.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.events.Event;

import java.util.ArrayList;
import java.util.List;

public class SharedFolderModifiedEvent extends Event {
    private final List<SharedFolderUID> sharedFolders;

    /**
     * Wraps the single UID in a new, mutable one-element ArrayList.
     */
    public SharedFolderModifiedEvent(String accountId, SharedFolderUID sharedFolderUID) {
        super(accountId);
        sharedFolders = new ArrayList<>();
        sharedFolders.add(sharedFolderUID);
    }

    /**
     * Keeps the given list itself, so callers holding it see the same contents.
     */
    public SharedFolderModifiedEvent(String accountId, List<SharedFolderUID> sharedFolders) {
        super(accountId);
        this.sharedFolders = sharedFolders;
    }

    public List<SharedFolderUID> getSharedFolders() {
        return sharedFolders;
    }

    /**
     * Appends only the folder count. For example, three folders give the parent's text followed by
     * ", 3".
     */
    @Override
    public String toString() {
        return super.toString() + ", " + sharedFolders.size();
    }
}
