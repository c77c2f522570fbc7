/*
 * Mutable holder for a shared folder's data: its revision, id, key bytes, name, two permission
 * flags and maps of its records, users and teams. No constructor is declared, so a new instance
 * starts with revision zero, both flags false, and a null id, key, name and maps until a caller
 * fills them. Getters return the stored array and map references and setters keep the ones passed
 * in, so a change made through any holder's reference shows up in every other holder.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;

import java.util.HashMap;

/**
 * Data Transfer Object. This class is used to to store meta data about
 * a shared folder
 * 
 */
public class BadSharedFolderDTO {
	private long revision;
	private SharedFolderUID sharedFolderUID; /* keybased guid */
	private boolean manageRecords;
	private boolean manageUsers;
	private byte[] sharedFolderKey;
	private String name;
	/**
	 * Records and users are keyed by plain strings, while teams are keyed by TeamUID.
	 */
	private HashMap<String, SharedFolderRecordDTO> sharedFolderRecords;
	private HashMap<String, SharedFolderUserDTO> sharedFolderUsers;
	private HashMap<TeamUID, SharedFolderTeamDTO> sharedFolderTeams;

	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public SharedFolderUID getSharedFolderUID() {
		return sharedFolderUID;
	}

	/**
	 * The setter is spelled with "Uid" and the getter with "UID"; both work on the same
	 * sharedFolderUID field.
	 */
	public void setSharedFolderUid(SharedFolderUID sharedFolderUid) {
		this.sharedFolderUID = sharedFolderUid;
	}

	public byte[] getSharedFolderKey() {
		return sharedFolderKey;
	}

	public void setSharedFolderKey(byte[] sharedFolderKey) {
		this.sharedFolderKey = sharedFolderKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isManageRecords() {
		return manageRecords;
	}

	public void setManageRecords(boolean manageRecords) {
		this.manageRecords = manageRecords;
	}

	public boolean isManageUsers() {
		return manageUsers;
	}

	public void setManageUsers(boolean manageUsers) {
		this.manageUsers = manageUsers;
	}

	public HashMap<String, SharedFolderRecordDTO> getSharedFolderRecords() {
		return sharedFolderRecords;
	}

	public void setSharedFolderRecords(
			HashMap<String, SharedFolderRecordDTO> sharedFolderRecords) {
		this.sharedFolderRecords = sharedFolderRecords;
	}

	public HashMap<TeamUID, SharedFolderTeamDTO> getSharedFolderTeams() {
		return sharedFolderTeams;
	}

	public void setSharedFolderTeams(HashMap<TeamUID, SharedFolderTeamDTO> sharedFolderTeams) {
		this.sharedFolderTeams = sharedFolderTeams;
	}

	public HashMap<String, SharedFolderUserDTO> getSharedFolderUsers() {
		return sharedFolderUsers;
	}

	public void setSharedFolderUsers(
			HashMap<String, SharedFolderUserDTO> sharedFolderUsers) {
		this.sharedFolderUsers = sharedFolderUsers;
	}

}
