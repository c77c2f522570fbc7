/*
 * An event with no payload. Its account id comes from the current login session at construction.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.events.Event;

/**
 * Recent view mode.
 */
public class RecentViewEvent extends Event {
    public RecentViewEvent() {
        super(LoginLogic.getSession().getAccountId());
    }
}
