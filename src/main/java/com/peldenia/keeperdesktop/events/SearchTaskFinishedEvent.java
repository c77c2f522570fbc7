/*
 * Reports the outcome of a search for one account: the matched records and shared folders keyed by
 * their uid, plus the search strings used.
 */
package com.peldenia.keeperdesktop.events;

import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

import java.util.Map;

public class SearchTaskFinishedEvent extends Event {
	
	public final Map<RecordUID, Record> filteredRecords;
	public final String[] searchStrings;
	public final Map<SharedFolderUID, SharedFolder> filteredSharedFolders;

	public SearchTaskFinishedEvent(String accountId, Map<RecordUID, Record> filteredRecords,
        Map<SharedFolderUID, SharedFolder> filteredSharedFolders, String[] searchStrings) {
		super(accountId);
        // The maps and array are stored as given, not copied, so later changes by the sender show
        // through these final fields.
        this.filteredRecords = filteredRecords;
		this.searchStrings = searchStrings;
        this.filteredSharedFolders = filteredSharedFolders;
    }
}
