/*
 * An event with no payload. Its account id comes from the current login session at construction.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.events.Event;

/**
 * Folder view mode.
 */
public class FolderViewEvent extends Event {
    public FolderViewEvent() {
        super(LoginLogic.getSession().getAccountId());
    }
}
