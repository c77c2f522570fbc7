/*
 * Immutable record of one shared folder's id and its two permission values, manage records and
 * manage users. The permissions are held as typed wrappers and all three fields are set once in
 * the constructor.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

/**
 * Data Transfer Object. This class is used to to store meta data about
 * a shared folder
 * 
 *
 */
public class SharedFolderMetaDataDTO {

	private final SharedFolderUID sharedFolderUID;
	private final CanManageRecords manageRecords;
	private final CanManageUsers manageUsers;

	public SharedFolderMetaDataDTO(SharedFolderUID sharedFolderUID, CanManageRecords manageRecords, CanManageUsers manageUsers) {
		this.sharedFolderUID = sharedFolderUID;
		this.manageRecords = manageRecords;
		this.manageUsers = manageUsers;
	}

	public SharedFolderUID getSharedFolderUID() {
		return sharedFolderUID;
	}

	public CanManageRecords getCanManageRecords() {
		return manageRecords;
	}

	public CanManageUsers getCanManageUsers() {
		return manageUsers;
	}

	@Override
	public String toString() {
		// The permission parts print through the wrapper types' own toString.
		return sharedFolderUID + ", " + manageRecords + ", " + manageUsers;
	}
}
