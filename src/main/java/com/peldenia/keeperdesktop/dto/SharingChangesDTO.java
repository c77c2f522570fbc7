/*
 * Mutable bean pairing a record UID string with a flag for whether that record is shared. Until
 * the setters run, the fields hold null and false.
 */
package com.peldenia.keeperdesktop.dto;

public class SharingChangesDTO {

    private String recordUID;
    private boolean shared;

    public String getRecordUID() {
        return recordUID;
    }

    public void setRecordUID(String recordUID) {
        this.recordUID = recordUID;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
