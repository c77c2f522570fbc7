/*
 * Holds only the session for which a user report is requested.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class UserReportEvent {
    public final KeeperSession session;

    public UserReportEvent(KeeperSession session) {
        this.session = session;
    }
}
