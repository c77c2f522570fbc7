/*
 * Base class for objects tied to a shared folder, identified by the folder id. Hash code and
 * equality depend only on that id, so subclasses get id-based identity unless they override these
 * methods. A null id makes hashCode, equals and toString throw NullPointerException.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

public class SharedFolderObject {

    /**
     * Package-private and final, so subclasses in this package read it directly but cannot
     * reassign it.
     */
    final SharedFolderUID sharedFolderUID;

    public SharedFolderObject(SharedFolderUID sharedFolderUID) {
        this.sharedFolderUID = sharedFolderUID;
    }

    public SharedFolderUID getSharedFolderUID() {
        return sharedFolderUID;
    }

    @Override
    public int hashCode() {
        return sharedFolderUID.hashCode();
    }

    public boolean equals(SharedFolderObject other) {
        if (other == null) return false;
        return sharedFolderUID.equals(other.sharedFolderUID);
    }

    @Override
    public boolean equals(Object obj) {
        // Sends any SharedFolderObject, subclasses included, to the typed overload; any other
        // object is unequal.
        return (obj instanceof SharedFolderObject) ? equals((SharedFolderObject) obj) : false;
    }

    @Override
    public String toString() {
        return sharedFolderUID.toString();
    }
}
