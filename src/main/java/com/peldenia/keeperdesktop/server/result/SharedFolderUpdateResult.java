/*
 * Holds the outcome of a shared folder update. For each of users, records and teams it keeps three
 * status lists, split into added, updated and removed entries, together with the folder's UID, a
 * revision number and a result string. The constructor stores every list reference as passed,
 * without copying or null checks, and each getter hands back that same reference. Only the result
 * can change after construction, through its setter.
 */
package com.peldenia.keeperdesktop.server.result;

import com.peldenia.keeperdesktop.dto.RecordStatusDTO;
import com.peldenia.keeperdesktop.dto.TeamStatusDTO;
import com.peldenia.keeperdesktop.dto.UserStatusDTO;

import java.util.ArrayList;

public class SharedFolderUpdateResult
{
	private ArrayList<UserStatusDTO> addUsers;
	private ArrayList<UserStatusDTO> updateUsers;
	private ArrayList<UserStatusDTO> removeUsers;
	private ArrayList<RecordStatusDTO> addRecords;
	private ArrayList<RecordStatusDTO> updateRecords;
	private ArrayList<RecordStatusDTO> removeRecords;
	private ArrayList<TeamStatusDTO> addTeamStatus;
	private ArrayList<TeamStatusDTO> updateTeamStatus;
	private ArrayList<TeamStatusDTO> removeTeamStatus;
	private long revision;
	private String sharedFolderUID;
	private String result;

	/**
	 * Parameters come in groups of three per kind, always add, update, remove, with users first,
	 * then records, then teams. Swapping two lists of the same element type still compiles, so
	 * callers must keep this order.
	 */
	public SharedFolderUpdateResult(ArrayList<UserStatusDTO> addUsers, ArrayList<UserStatusDTO> updateUsers, ArrayList<UserStatusDTO> removeUsers,
								    ArrayList<RecordStatusDTO> addRecords, ArrayList<RecordStatusDTO> updateRecords, ArrayList<RecordStatusDTO> removeRecords,
									ArrayList<TeamStatusDTO> addTeamStatus, ArrayList<TeamStatusDTO> updateTeamStatus, ArrayList<TeamStatusDTO> removeTeamStatus,
									long revision, String sharedFolderUID, String result)
	{
		this.addUsers = addUsers;
		this.updateUsers = updateUsers;
		this.removeUsers = removeUsers;
		this.addRecords = addRecords;
		this.updateRecords = updateRecords;
		this.removeRecords = removeRecords;
		this.addTeamStatus = addTeamStatus;
		this.updateTeamStatus = updateTeamStatus;
		this.removeTeamStatus = removeTeamStatus;
		this.revision = revision;
		this.sharedFolderUID = sharedFolderUID;
		this.result = result;
	}

	public ArrayList<UserStatusDTO> getAddUsers() {
		return addUsers;
	}

	public ArrayList<UserStatusDTO> getUpdateUsers() {
		return updateUsers;
	}

	public ArrayList<UserStatusDTO> getRemoveUsers() {
		return removeUsers;
	}

	public ArrayList<RecordStatusDTO> getAddRecords() {
		return addRecords;
	}

	public ArrayList<RecordStatusDTO> getUpdateRecords() {
		return updateRecords;
	}

	public ArrayList<RecordStatusDTO> getRemoveRecords() {
		return removeRecords;
	}

	public ArrayList<TeamStatusDTO> getUpdateTeamStatus() {
		return updateTeamStatus;
	}

	public ArrayList<TeamStatusDTO> getRemoveTeamStatus() {
		return removeTeamStatus;
	}

	public ArrayList<TeamStatusDTO> getAddTeamStatus() {
		return addTeamStatus;
	}

	public long getRevision() {
		return revision;
	}

	public String getSharedFolderUID() {
		return sharedFolderUID;
	}

	public String getResult() {
		return result;
	}

	/**
	 * This is the only mutator, so a caller can overwrite the result string after the status lists
	 * have been fixed by the constructor.
	 */
	public void setResult(String result) {
		this.result = result;
	}
}
