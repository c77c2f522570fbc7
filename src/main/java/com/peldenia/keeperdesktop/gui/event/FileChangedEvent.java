/*
 * Reports that a file was added to or deleted from a record, and logs the change as soon as the
 * event is built.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.EncryptedFile;
import com.peldenia.keeperdesktop.util.Logger;

public class FileChangedEvent {

    public enum Type { DELETE, ADD }

    public final Record record;
    public final Type type;
    public final EncryptedFile ef;

    public FileChangedEvent(Record record, Type type, EncryptedFile ef) {
        this.record = record;
        this.type = type;
        this.ef = ef;

        // Logging here calls methods on record, type and ef, so none of the three may be null.
        Logger.log(null, "File Changed Event: ", record.getRecordUID(), ", ", record.getTitle(), ", ", type.name(), ", ", ef.getName(), " - ", ef.getTitle());
    }

}
