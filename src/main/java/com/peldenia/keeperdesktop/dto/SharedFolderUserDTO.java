/*
 * Holds one user's membership in a shared folder, identified by EmailID, with two mutable
 * permission values. Equality compares the permissions, the email and the inherited folder UID.
 * Ordering compares email text without regard to case, so a list of these sorts alphabetically by
 * email.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

public class SharedFolderUserDTO extends SharedFolderObject implements Comparable<SharedFolderUserDTO> {

    private final EmailID email;
    /**
     * Changed by the one-line setters below; equals reads these fields, so a set alters equality.
     */
    private CanManageRecords manageRecords;
    private CanManageUsers manageUsers;

    public SharedFolderUserDTO(SharedFolderUID sharedFolderUID, EmailID email, CanManageRecords manageRecords, CanManageUsers manageUsers) {
        super(sharedFolderUID);
        this.email = email;
        this.manageRecords = manageRecords;
        this.manageUsers = manageUsers;
    }

    public EmailID getEmail() {
        return email;
    }

    public CanManageRecords getManageRecords() {
        return manageRecords;
    }
    public CanManageUsers getManageUsers() {
        return manageUsers;
    }
    public void setManageRecords(CanManageRecords manageRecords) { this.manageRecords = manageRecords; }
    public void setManageUsers(CanManageUsers manageUsers) { this.manageUsers = manageUsers; }

    public String toString() {
        return sharedFolderUID + ", " + email + ", " + manageRecords + ", " + manageUsers;
    }

    /**
     * Checks permissions first, then email, then superclass state. A null argument returns false,
     * while a null field on this instance throws NullPointerException.
     */
    public boolean equals(SharedFolderUserDTO rhs) {
        if (rhs == null) {
            return false;
        }
        if (!manageRecords.equals(rhs.manageRecords)) {
            return false;
        }
        if (!manageUsers.equals(rhs.manageUsers)) {
            return false;
        }
        if (!email.equals(rhs.email)) {
            return false;
        }
        return super.equals(rhs);
    }

    /**
     * Also accepts SharedFolderUpdateUserDTO, whose key fields are not compared. An update entry
     * therefore equals a plain entry with the same folder, email and permissions.
     */
    @Override public boolean equals(Object rhs) {
        if (rhs instanceof SharedFolderUserDTO) {
            return equals((SharedFolderUserDTO) rhs);
        } else {
            return false;
        }
    }

    /**
     * Lowercases both strings from EmailID.get() and compares them, so "Bob" and "bob" give 0 and
     * "alice" sorts before "Bob". When both emails are null it returns -1.
     */
    @Override public int compareTo(SharedFolderUserDTO s) {
        if (email == null && s.getEmail() == null) {
            return -1;
        }else{
            return email.get().toLowerCase().compareTo(s.getEmail().get().toLowerCase());
        }
    }

}
