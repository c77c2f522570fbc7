/*
 * Holds one team's membership in a shared folder: the folder UID inherited from
 * SharedFolderObject, the team's name and UID, and two permission values that the setters can
 * change after construction. Equality compares the four own fields and then defers to the
 * superclass, and toString joins the same values with commas.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;

public class SharedFolderTeamDTO extends SharedFolderObject {

    private final String teamName;
    private final TeamUID teamUID;
    /**
     * These two fields are not final, so setManageUsers and setManageRecords change them in place;
     * because equals reads them, two instances that were equal can stop being equal after a set.
     */
    private CanManageUsers manageUsers;
    private CanManageRecords manageRecords;


    public SharedFolderTeamDTO(SharedFolderUID sharedFolderUID, String teamName, TeamUID teamUID, CanManageUsers manageUsers, CanManageRecords manageRecords) {
        super(sharedFolderUID);
        this.teamName = teamName;
        this.teamUID = teamUID;
        this.manageUsers = manageUsers;
        this.manageRecords = manageRecords;
    }

    public String getTeamName() {
        return teamName;
    }

    public TeamUID getTeamUID() {
        return teamUID;
    }

    public CanManageUsers getCanManageUsers() {
        return manageUsers;
    }

    public CanManageRecords getCanManageRecords() {
        return manageRecords;
    }

    public void setManageUsers(CanManageUsers ma) {
        this.manageUsers = ma;
    }

    public void setManageRecords(CanManageRecords mr) {
        this.manageRecords = mr;
    }

    public String toString() {
        return sharedFolderUID + ", " + teamName + ", " + teamUID + ", " + getCanManageUsers() + ", " + getCanManageRecords();
    }

    /**
     * Compares manageRecords, then manageUsers, then name, then UID, and last the superclass
     * state. A null argument returns false, but a null field on this instance makes the call throw
     * NullPointerException.
     */
    public boolean equals(SharedFolderTeamDTO rhs) {
        if (rhs == null) {
            return false;
        }
        if (!manageRecords.equals(rhs.manageRecords)) {
            return false;
        }
        if (!manageUsers.equals(rhs.manageUsers)) {
            return false;
        }
        if (!teamName.equals(rhs.teamName)) {
            return false;
        }
        if (!teamUID.equals(rhs.teamUID)) {
            return false;
        }
        return super.equals(rhs);
    }

    /**
     * Any SharedFolderTeamDTO, including a SharedFolderUpdateTeamDTO, goes to the typed overload.
     * That class does not override equals, so its keyType and teamKey play no part in the
     * comparison. Every other type is unequal.
     */
    public boolean equals(Object rhs) {
        if (rhs instanceof SharedFolderTeamDTO) {
            return equals((SharedFolderTeamDTO) rhs);
        } else {
            return false;
        }
    }
}
