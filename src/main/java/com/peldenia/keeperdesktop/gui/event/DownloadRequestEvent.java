/*
 * Bundles an encrypted file, its field, the session, a record and an auto-open flag into one
 * download request, and stamps the time it was created.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.EncryptedFile;
import com.peldenia.keeperdesktop.files.FileField;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

public class DownloadRequestEvent {

    public final EncryptedFile file;
    public final FileField field;
    public final KeeperSession session;
    /**
     * Unlike the other fields it is private, and it is read only through getUpdateRecordDTO.
     */
    private final Record updateRecordDTO;
    public final boolean autoOpen;
    public final long timeOfRequest;


    public DownloadRequestEvent(final EncryptedFile file, final FileField field, final KeeperSession session, final Record updateRecordDTO, final boolean autoOpen) {
        this.updateRecordDTO = updateRecordDTO;
        this.file = file;
        this.field = field;
        this.session = session;
        this.autoOpen = autoOpen;
        // Epoch milliseconds at construction, so it marks when the request was made, not when a
        // subscriber handles it.
        this.timeOfRequest = System.currentTimeMillis();
    }

    public Record getUpdateRecordDTO() {
        return updateRecordDTO;
    }
}
