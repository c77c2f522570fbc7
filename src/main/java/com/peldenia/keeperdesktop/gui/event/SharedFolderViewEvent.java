/*
 * Takes its account id from LoginLogic's current session at construction time, not from the
 * caller.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.events.Event;

public class SharedFolderViewEvent extends Event {
    public SharedFolderViewEvent() {
        super(LoginLogic.getSession().getAccountId());
    }
}
