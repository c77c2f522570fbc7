/*
 * An event with no payload. Its account id comes from the current login session when the event is
 * constructed.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.events.Event;

public class CommitPasswordEvent extends Event {
    public CommitPasswordEvent() {
        super(LoginLogic.getSession().getAccountId());
    }
}
