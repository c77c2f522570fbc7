/*
 * Extends a shared-folder record entry with the raw record key bytes, passed through unchanged.
 * Unlike the team and user update DTOs, this constructor makes no length or null check on the key.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

public class SharedFolderUpdateRecordDTO extends SharedFolderRecordDTO {

    private final byte[] recordKey;

    public SharedFolderUpdateRecordDTO(SharedFolderUID sharedFolderUid, RecordUID recordUid, byte[] recordKey, CanShare canShare, CanEdit canEdit) {
        super(sharedFolderUid, recordUid, canShare, canEdit);
        this.recordKey = recordKey;
    }

    /**
     * Returns the same array the constructor received, so any change made through it is seen by
     * every holder.
     */
    public byte[] getRecordKey() {
        return recordKey;
    }
}
