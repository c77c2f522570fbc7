/*
 * Adds a team key and its type to a shared-folder team entry. The constructor checks the key
 * length against the type, so a bad combination fails at construction. Only types 1 and 3 survive,
 * and 2 is folded into 1 before the check.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;

public class SharedFolderUpdateTeamDTO extends SharedFolderTeamDTO {

    private final int keyType;
    private final byte[] teamKey;

    public SharedFolderUpdateTeamDTO(SharedFolderUID sharedFolderUID, String teamName, TeamUID teamUid,
                                     CanManageUsers manageUsers, CanManageRecords manageRecords, int keyType, byte[] teamKey)
    {
        super(sharedFolderUID, teamName, teamUid, manageUsers, manageRecords);
        // Type 2 is stored as 1 and must then pass the 32-byte check; for example, keyType 2 with
        // a 32-byte key gives getKeyType() 1.
        this.keyType = keyType == 2 ? 1 : keyType;
        this.teamKey = teamKey;
        // Type 3 needs at least 100 bytes and type 1 exactly 32. A null teamKey with either type
        // throws NullPointerException on length. Any other type, such as 0 or -1, throws "bad key
        // type".
        if (this.keyType == 3) {
            if (teamKey.length < 100) {
                throw new IllegalStateException("bad key");
            }
        } else if (this.keyType == 1) {
            if (teamKey.length != 32) {
                throw new IllegalStateException("bad key");
            }
        } else {
            throw new IllegalStateException("bad key type");
        }

    }

    public int getKeyType() { return keyType; }
    public byte[] teamKey() {
        return teamKey;
    }

    public String toString() {
        return super.toString() + ", keyType=" + keyType;
    }
}
