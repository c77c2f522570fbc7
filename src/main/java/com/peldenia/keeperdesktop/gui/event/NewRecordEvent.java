/*
 * An event carrying only the account id it is given.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.events.Event;

/**
 * Create a new record.
 */
public class NewRecordEvent extends Event {
    public NewRecordEvent(String accountId) {
        super(accountId);
    }
}
