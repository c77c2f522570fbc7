/*
 * An event tied only to an account id, with no further payload.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.events.Event;

public class SharedFolderCreateEvent extends Event {
    public SharedFolderCreateEvent(String accountId) {
        super(accountId);
    }
}
