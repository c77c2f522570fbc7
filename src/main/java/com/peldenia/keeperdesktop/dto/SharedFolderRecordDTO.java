/*
 * Links one record to one shared folder, with can-share and can-edit values that can be changed.
 * Equality needs the same folder, record and both permission objects. Hash code uses only the
 * folder id, so all records of one folder land in the same hash bucket while staying consistent
 * with equals. Sorting looks up both records in the current login session's record map and orders
 * them by title.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

public class SharedFolderRecordDTO extends SharedFolderObject implements Comparable<SharedFolderRecordDTO>{

    private final RecordUID recordUID;

    private CanShare canShare;
    private CanEdit canEdit;

    public SharedFolderRecordDTO(SharedFolderUID sharedFolderUID, RecordUID recordUID, CanShare canShare, CanEdit canEdit) {
        super(sharedFolderUID);
        this.recordUID = recordUID;
        this.canShare = canShare;
        this.canEdit = canEdit;
    }

    public RecordUID getRecordUID() {
        return recordUID;
    }

    public CanShare getCanShare() {
    	return canShare;
    }
    
    public CanEdit getCanEdit() {
    	return canEdit;
    }
    
    public void setCanEdit(CanEdit canEdit) {
    	this.canEdit = canEdit;
    }
    
    public void setCanShare(CanShare canShare) {
    	this.canShare = canShare;
    }
    
    @Override
    public String toString() {
        return super.toString() + ", " + recordUID + ", " + canShare + ", " + canEdit;
    }

    @Override
    public int hashCode() {
        return sharedFolderUID.hashCode();
    }

    public boolean equals(SharedFolderRecordDTO other) {
        if (other == null) return false;
        // The permissions are compared with != by reference, so two DTOs count as equal only when
        // they point to the very same wrapper instances.
        if (canEdit != other.canEdit) return false;
        if (canShare != other.canShare) return false;
        if (!recordUID.equals(other.recordUID)) return false;

        // Finishes with the folder-id check from SharedFolderObject.
        return super.equals(other);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof SharedFolderRecordDTO) ? equals((SharedFolderRecordDTO)obj) : false;
    }

    // Orders by record title, case-insensitive; records not found in the session sort first
    @Override
    public int compareTo(SharedFolderRecordDTO sharedFolderRecordDTO) {
        // Reads the record map from the current login session on every call, so the order depends
        // on what that session holds at the moment of sorting.
        Record me = (Record) LoginLogic.getSession().getAllRecords().get(recordUID);
        Record compare = (Record) LoginLogic.getSession().getAllRecords().get(sharedFolderRecordDTO.getRecordUID());
        if(me != null && compare != null)
            return me.getTitle().toLowerCase().compareTo(compare.getTitle().toLowerCase());
        // Returns -1 when either lookup fails, even if only the other record is missing. So
        // a.compareTo(b) and b.compareTo(a) can both be -1.
        return -1;
    }
}
