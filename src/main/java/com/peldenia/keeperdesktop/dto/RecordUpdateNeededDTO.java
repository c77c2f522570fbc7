/*
 * Names a record by id together with a key type. The key type is meant to be one of the KEY_TYPE
 * constants 0, 1 or 2, but the constructor accepts any int without checking.
 */
package com.peldenia.keeperdesktop.dto;

public class RecordUpdateNeededDTO {
    public static int KEY_TYPE_NO_RECORDKEY = 0;
    public static int KEY_TYPE_DATAKEY = 1;
    public static int KEY_TYPE_PRIVATEKEY = 2;

    String recordUid;
    int keyType;

    public RecordUpdateNeededDTO(String recordUid, int keyType) {
        this.recordUid = recordUid;
        this.keyType = keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public String getRecordUid() {
        return recordUid;
    }
}
