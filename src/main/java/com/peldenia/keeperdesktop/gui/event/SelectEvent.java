/*
 * An abstract base for account-tagged events that carry one Id, which subclasses supply through
 * this constructor.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.dto.typesafe.Id;
import com.peldenia.keeperdesktop.events.Event;

public abstract class SelectEvent extends Event {
    public final Id id;

    public SelectEvent(String accountId, Id id) {
        super(accountId);
        this.id = id;
    }
}
