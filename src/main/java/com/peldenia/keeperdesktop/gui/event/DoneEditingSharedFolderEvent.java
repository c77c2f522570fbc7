/*
 * Adds the shared folder concerned to a done-editing event. toString extends the parent's output,
 * giving for example "..., type=SAVE, sharedFolder=...".
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.db.SharedFolder;

/**
 * Done editing a shared folder.
 */
public class DoneEditingSharedFolderEvent extends DoneEditingEvent {
    /**
     * Stored by reference and may be whatever the caller passed; toString prints it through string
     * concatenation, which also copes with null.
     */
    public final SharedFolder sharedFolder;

    public DoneEditingSharedFolderEvent(String accountId, TypeOfEdit typeOfEdit, SharedFolder sharedFolder) {
        super(accountId, typeOfEdit);
        this.sharedFolder = sharedFolder;
    }

    @Override
    public String toString() {
        return super.toString() + ", " +
                "sharedFolder=" + sharedFolder;
    }
}
