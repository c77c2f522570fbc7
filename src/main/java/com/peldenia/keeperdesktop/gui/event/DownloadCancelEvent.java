/*
 * Bundles an encrypted file and a session in public final fields, stored exactly as given with no
 * null checks.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.files.EncryptedFile;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class DownloadCancelEvent {

    public final EncryptedFile file;
    public final KeeperSession session;

    public DownloadCancelEvent(EncryptedFile file, KeeperSession session) {
	this.file = file;
	this.session = session;
    }

}
