/*
 * An event carrying only the account id it is given; the type itself is the message.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.events.Event;

public class CancelEditingEvent extends Event {
    public CancelEditingEvent(String accountId) {
        super(accountId);
    }
}
