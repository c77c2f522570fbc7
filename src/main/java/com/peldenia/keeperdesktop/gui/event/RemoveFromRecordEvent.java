/*
 * Pairs a record with one user permission for subscribers. Both are read through getters and carry
 * no account id.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.UserPermissionDTO;

/**
 * Remove a user permission from a record
 */
public class RemoveFromRecordEvent {

    private Record record;
    private UserPermissionDTO permission;

    public RemoveFromRecordEvent(Record record, UserPermissionDTO permission) {
        this.record = record;
        this.permission = permission;
    }

    public Record getRecord() {
        return record;
    }

    public UserPermissionDTO getPermission() {
        return permission;
    }
}
