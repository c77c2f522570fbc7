/*
 * An event with no payload. Its account id comes from the current login session at construction.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.events.Event;

/**
 * List view mode.
 */
public class ListViewEvent extends Event {
    public ListViewEvent() {
        super(LoginLogic.getSession().getAccountId());
    }
}
