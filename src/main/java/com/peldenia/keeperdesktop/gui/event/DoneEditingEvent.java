/*
 * An account-tagged event that records which kind of edit ended, chosen from the nested enum.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.events.Event;

/**
 * Done editing.
 */
public class DoneEditingEvent extends Event {

    public static enum TypeOfEdit {
        SAVE,
        SWITCH,
        DELETE,
        SHARE_RECORD
    }

    /**
     * Public and not final, so any holder of the event can change the kind of edit after
     * construction.
     */
    public TypeOfEdit type;

    public DoneEditingEvent(String accountId, TypeOfEdit typeOfEdit) {
        super(accountId);
        this.type = typeOfEdit;
    }


    @Override
    public String toString() {
        return super.toString() + ", type=" + type;
    }
}
