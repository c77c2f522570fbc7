/*
 * An event carrying only the account id it is given.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.events.Event;

/**
 * Start editing.
 */
public class EditEvent extends Event {
    public EditEvent(String accountId) {
        super(accountId);
    }
}
