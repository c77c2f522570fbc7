/*
 * An account-tagged event listing modified record UIDs. It is built from one UID or from a
 * collection, which is stored as given.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.events.Event;

import java.util.ArrayList;
import java.util.Collection;

public class RecordModifiedEvent extends Event {
    public final Collection<RecordUID> modifiedRecords;

    public RecordModifiedEvent(String accountId, RecordUID recordUID) {
        super(accountId);
        this.modifiedRecords = new ArrayList<>();
        modifiedRecords.add(recordUID);
    }

    public RecordModifiedEvent(String accountId, Collection<RecordUID> modifiedRecords) {
        super(accountId);
        this.modifiedRecords = modifiedRecords;
    }

    @Override
    public String toString() {
        // Prints the count and only the first id. Three ids give ", 3, " followed by the first; an
        // empty collection gives just ", 0".
        return super.toString() + ", " + modifiedRecords.size() + (modifiedRecords.isEmpty() ? "" : ", " + modifiedRecords.iterator().next());
    }

}
