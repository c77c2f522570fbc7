/*
 * An event carrying only the account id it is given.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.events.Event;

/**
 * Full sync runs.
 */
public class FullSyncEvent extends Event {
    public FullSyncEvent(String accountId) {
        super(accountId);
    }
}
