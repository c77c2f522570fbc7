/*
 * Narrows the shared folders to match a record search: each folder is rebuilt with only its
 * records that survived the record filter. A folder is kept if any of its records survive or if
 * its own name matches the terms.
 */
package com.peldenia.keeperdesktop.controller;

import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class SharedFolderUtil {
	
	private SharedFolderUtil() {};
	
	public static Map<SharedFolderUID, SharedFolder> filterSharedFolders(Map<SharedFolderUID, SharedFolder> allSharedFolders, Map<RecordUID, Record> filteredRecords, String[] searchStrings) {
		// With no search terms, the input map is returned unchanged.
		if (searchStrings.length == 0) {
			return allSharedFolders;
		}
		
		Map<SharedFolderUID, SharedFolder> filteredSharedFolders = new HashMap<SharedFolderUID, SharedFolder>();
		
		for (SharedFolder sharedFolder : allSharedFolders.values()) {
			SharedFolder filteredFolder = filterSharedfolder(sharedFolder, filteredRecords, searchStrings);
			// A null result means the folder neither kept a record nor matched by name, so it is
			// left out.
			if (filteredFolder != null) {
				filteredSharedFolders.put(filteredFolder.getSharedFolderUID(), filteredFolder);
			}
		}
		
		return filteredSharedFolders;
	}
	
	public static SharedFolder filterSharedfolder(SharedFolder sharedFolder, Map<RecordUID, Record> filteredRecords, String[] searchStrings) {
		// The copy keeps the UID, key, revision and name but starts with only the records that are
		// added below.
		SharedFolder filteredFolder = new SharedFolder(sharedFolder.getSharedFolderUID(), sharedFolder.getSharedFolderKey(), sharedFolder.getRevision(), sharedFolder.getName());
		
		for (SharedFolderRecordDTO sharedFolderRecordDTO : sharedFolder.getRecords()) {
			Record record = filteredRecords.get(sharedFolderRecordDTO.getRecordUID());
			if (record != null) {
				filteredFolder.getRecords().add(sharedFolderRecordDTO);
			}
		}
		
		if (filteredFolder.getRecords().size() > 0 || filterSharedFolderByName(sharedFolder, searchStrings)) {
			return filteredFolder;
		}
		
		return null;
	}
	
	private static boolean filterSharedFolderByName(SharedFolder sharedFolder, String[] searchStrings) {
		// A single term that exactly equals the folder UID, case included, is enough to match.
		if (searchStrings.length == 1 && searchStrings[0].equals(sharedFolder.getSharedFolderUID().get())) {
			return true;
		}
		for (String searchString : searchStrings) {
			// Every term must appear in the name, and this check is case-sensitive, unlike the
			// record search; an empty term always passes.
			if (!sharedFolder.getName().contains(searchString)) {
				return false;
			}
		}
		
		return true;
	}

}
