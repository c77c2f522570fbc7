/*
 * Static helpers for lists and maps of records: exporting the owned records as a JSON array for
 * backup, narrowing records by search terms, and sorting them in place by a chosen order. The
 * private constructor keeps the class from being instantiated.
 */
package com.peldenia.keeperdesktop.controller;

import com.peldenia.keeperdesktop.classes.SortDirection;
import org.json.JSONArray;
import org.json.JSONException;
import com.peldenia.keeperdesktop.db.FolderRecordTitleComparator;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.db.RecordDateComparator;
import com.peldenia.keeperdesktop.db.RecordTitleComparator;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordUtil {
	
	private RecordUtil() {};
	
	public static JSONArray convertToJsonForBackup(RecordDAO recordDAO) throws JSONException {	
		JSONArray allRecords = new JSONArray();		
		try {
			// A record whose extra object is non-empty gets it nested under the "extra" key of its
			// data object, so each backup entry carries data and attachments together.
			for(Record dto : recordDAO.loadOwnedRecords()) {			
				if (dto.getExtra().length() > 0) {
					dto.getData().put("extra", dto.getExtra());
				}
				
				allRecords.put(dto.getData());		
			}
		} catch (Exception e) {
			// Any failure, including one from the DAO, is rethrown as a JSONException with the
			// original as its cause, so callers handle a single exception type.
			Logger.log(Record.class, "Error converting record to json for backup.");
			JSONException jsonException = new JSONException("Error converting record to json for backup.");
			jsonException.initCause(e);
			throw jsonException;
		}
				
		return allRecords;		
	}
	
	public static Map<RecordUID, Record> filter(Map<RecordUID, Record> records, String[] searchStrings) {
		// With no search terms, the same map passed in is returned rather than a copy.
		if (searchStrings.length == 0) {
			return records;
		}
		
		Map<RecordUID, Record> filteredList = new HashMap<RecordUID, Record>();
		
		for (Map.Entry<RecordUID, Record> p : records.entrySet()) {			
			if (matchFilter(p.getValue(), searchStrings)) {
				filteredList.put(p.getKey(), p.getValue());
			}
		}				
		return filteredList;
	}
	
	public static boolean matchFilter(Record r, String[] searchStrings) {
		// A single search term equal to the record UID, ignoring case, matches on its own.
		if (searchStrings.length == 1 && r.getRecordUID().get().equalsIgnoreCase(searchStrings[0])) {
			return true;
		}
		
		// Every non-empty term must occur in at least one field, so {"bank", "mail"} matches a
		// record titled "Bank" with login "me@mail". Only the field values are lowercased here,
		// not the term.
		for(String searchString : searchStrings) {
			if (searchString.length() > 0 && 
					!r.getTitle().toLowerCase().contains(searchString) && 
					!r.getLogin().toLowerCase().contains(searchString) && 
					!r.getPassword().toLowerCase().contains(searchString) &&
					!r.getNotes().toLowerCase().contains(searchString) &&
					!r.getLink().toLowerCase().contains(searchString) && 
					!r.customFieldsContain(searchString) &&
					!r.getFolder().toLowerCase().contains(searchString)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sorts the list of records based on the SortOrder parameter
	 */
	public static void sort(List<Record> records, SortOrder orderBy) {
		Comparator<Record> comparator = null;
		// A null or empty list returns before any comparator is built.
		if (records == null || records.isEmpty()) {
			return;
		}
		
		switch (orderBy) {
		
			case ORDER_BY_TITLE_ASC:
				comparator = new RecordTitleComparator(SortDirection.ASCENDING);
				break;
				
			case ORDER_BY_TITLE_DESC:
				comparator = new RecordTitleComparator(SortDirection.DESCENDING);
				break;			
				
			case ORDER_BY_DATE_DESC:
				comparator = new RecordDateComparator(SortDirection.ASCENDING);
				break;
				
			case ORDER_BY_DATE_ASC:
				comparator = new RecordDateComparator(SortDirection.DESCENDING);
				break;
			
			case ORDER_BY_FOLDER:
				comparator = new FolderRecordTitleComparator();
				break;
				
			// UNORDERED leaves the comparator null, so the list keeps its current order.
			default:
				// UNORDERED
				break;
		}
		
		if (comparator != null) {
			// Collections.sort reorders the caller's list in place and keeps equal elements in
			// their existing order.
			Collections.sort(records, comparator);
		}
	}
	
	public enum SortOrder {
		UNORDERED,
		ORDER_BY_TITLE_ASC,
		ORDER_BY_TITLE_DESC,
		ORDER_BY_DATE_ASC,
		ORDER_BY_DATE_DESC,
		ORDER_BY_FOLDER
	}

}
