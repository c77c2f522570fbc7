/*
 * Holds everything decoded from one sync-down response. It keeps maps of teams, records, record
 * metadata, shared folders, non-shared data and sharing changes, all keyed by string IDs. It also
 * keeps arrays of removed team, folder and record IDs and of pending shared users, plus the
 * revision and a full-sync flag. Every field is final and set once by the constructor, and the
 * getters return the stored references directly. hasData tells callers whether the response
 * carries anything to apply.
 */
package com.peldenia.keeperdesktop.server.result;

import com.peldenia.keeperdesktop.dto.BadSharedFolderDTO;
import com.peldenia.keeperdesktop.dto.NonSharedDataDTO;
import com.peldenia.keeperdesktop.dto.RecordDTO;
import com.peldenia.keeperdesktop.dto.RecordMetaDataDTO;
import com.peldenia.keeperdesktop.dto.SharingChangesDTO;
import com.peldenia.keeperdesktop.dto.TeamDTO;

import java.util.HashMap;

public class SyncDownResult
{
	private final HashMap<String,TeamDTO> teams;
	private final HashMap<String,RecordMetaDataDTO> recordMetaData;
	private final HashMap<String,BadSharedFolderDTO> sharedFolders;
	private final HashMap<String,RecordDTO> records;
	private final HashMap<String,NonSharedDataDTO> nonSharedData;
	private final String [] pendingSharedUsers;
	private final HashMap<String,SharingChangesDTO> sharedChanges;
	private final String [] removedTeams;
	private final String [] removedSharedFolders;
	private final String [] removedRecords;
	/**
	 * The revision is carried separately from the data, and hasData does not look at it, so a
	 * result can report a revision yet still say it has no data.
	 */
	private final long revision;
	private final boolean fullsync;

	/**
	 * The argument order differs from the field order: records comes second, and the removed
	 * arrays arrive as folders, records, teams. Match callers against this parameter list, not
	 * against the field declarations.
	 */
	public SyncDownResult(HashMap<String,TeamDTO> teams, HashMap<String,RecordDTO> records, HashMap<String,RecordMetaDataDTO> recordMetaData, HashMap<String,BadSharedFolderDTO> sharedFolders,
						  HashMap<String,NonSharedDataDTO> nonSharedData, String [] pendingSharedUsers, HashMap<String,SharingChangesDTO> sharedChanges, String [] removedSharedFolders,
						  String [] removedRecords, String [] removedTeams, long revision, boolean fullsync )
	{
		this.teams = teams;
		this.recordMetaData = recordMetaData;
		this.sharedFolders = sharedFolders;
		this.records = records;
		this.nonSharedData = nonSharedData;
		this.pendingSharedUsers = pendingSharedUsers;
		this.sharedChanges = sharedChanges;
		this.removedTeams = removedTeams;
		this.removedSharedFolders = removedSharedFolders;
		this.removedRecords = removedRecords;
		this.revision = revision;
		this.fullsync = fullsync;
	}

	/**
	 * Returns true when any of eight collections is both non-null and non-empty, with null treated
	 * as empty. teams, pendingSharedUsers, revision and fullsync are not checked. For example, a
	 * result holding one team and nothing else returns false.
	 */
	public boolean hasData()
	{
		return ((recordMetaData != null && recordMetaData.size() > 0) ||
				(sharedFolders != null && sharedFolders.size() > 0) ||
				(records != null && records.size() > 0) ||
				(nonSharedData != null && nonSharedData.size() > 0) ||
				(sharedChanges != null && sharedChanges.size() > 0 ) ||
				(removedSharedFolders != null && removedSharedFolders.length > 0)||
				(removedRecords != null && removedRecords.length > 0) ||
				(removedTeams != null && removedTeams.length > 0));
	}

	public HashMap<String,TeamDTO> getTeams()
	{
		return teams;
	}

	public HashMap<String,RecordMetaDataDTO> getRecordMetaData()
	{
		return recordMetaData;
	}

	public HashMap<String,BadSharedFolderDTO> getSharedFolders() {
		return sharedFolders;
	}

	public HashMap<String,RecordDTO> getRecords() {
		return records;
	}

	public HashMap<String,NonSharedDataDTO> getNonSharedData() {
		return nonSharedData;
	}

	public HashMap<String,SharingChangesDTO> getSharedChanges() {
		return sharedChanges;
	}

	public String[] getRemovedSharedFolders() {
		return removedSharedFolders;
	}

	public String[] getRemovedRecords() {
		return removedRecords;
	}

	public String[] getRemovedTeams()
	{
		return removedTeams;
	}

	public long getRevision() {
		return revision;
	}

	public boolean isFullsync() {
		return fullsync;
	}

	public String [] getPendingSharedUsers()
	{
		return pendingSharedUsers;
	}
}
