/*
 * Immutable pair of a record id string and a revision number, both fixed in the constructor.
 */
package com.peldenia.keeperdesktop.dto;

public class RecordConversionDTO {

    private final String uid;
    private final long revision;

    public RecordConversionDTO(String uid, long revision) {
        this.uid = uid;
        this.revision = revision;
    }
    public String getUid() {
        return uid;
    }
    public long getRevision() {
        return revision;
    }
}
