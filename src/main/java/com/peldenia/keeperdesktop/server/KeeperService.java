/*
 * Concrete JSON service bound to a session; the no-argument constructor leaves keeperSession
 * unset.
 */
package com.peldenia.keeperdesktop.server;

import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class KeeperService extends JSONService {
    protected KeeperService() {
    }

    public KeeperService(KeeperSession keeperSession) {
        this.keeperSession = keeperSession;
    }
}
