/*
 * Adds a public key and a key type to a shared-folder user entry. The constructor enforces that
 * the key is present exactly when the type is not 1. keyType is kept as given, with no range check
 * beyond that rule, and toString appends it to the inherited text.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

public class SharedFolderUpdateUserDTO extends SharedFolderUserDTO {
    private final byte[] usersPublicKey;
    private final int keyType;

    public SharedFolderUpdateUserDTO(SharedFolderUID sharedFolderUID, EmailID email, CanManageRecords manageRecords, CanManageUsers manageUsers,
                                     byte[] usersPublicKey, int keyType)
    {
        super(sharedFolderUID, email, manageRecords, manageUsers);
        this.usersPublicKey = usersPublicKey;
        this.keyType = keyType;
        // Type 1 requires a null public key. Every other value, such as 3, requires a non-null
        // key, though its length is not checked.
        if (keyType == 1) {
            if (usersPublicKey  != null) {
                throw new IllegalStateException("should user datakey encrypter");
            }
        } else {
            if (usersPublicKey == null) {
                throw new IllegalStateException("must supply users public key");
            }
        }
    }

    public byte[] getUsersPublicKey() {
        return this.usersPublicKey;
    }

    public int getKeyType() {
        return this.keyType;
    }

    public String toString() {
        return super.toString() + ", keyType=" + keyType;
    }
}
