/*
 * An event with no payload beyond the account id passed in.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.events.Event;

public class DeleteSelectedRecordsEvent extends Event {
    public DeleteSelectedRecordsEvent(String accountId) {
        super(accountId);
    }
}
