/*
 * Immutable pair of a record id and a status code string, both set once in the constructor;
 * neither is checked for null.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;

public class RecordStatusDTO {
    private final RecordUID recordUID;
    private final String statusCode;

    public RecordStatusDTO(RecordUID recordUID, String statusCode) {
        this.recordUID = recordUID;
        this.statusCode = statusCode;
    }

    public RecordUID getRecordUID() {
        return recordUID;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
