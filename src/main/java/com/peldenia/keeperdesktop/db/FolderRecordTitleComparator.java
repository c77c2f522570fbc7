/*
 * Orders records by folder and then by title, both ignoring case. Records in a blank folder go
 * after records in a named folder.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.classes.StringUtil;

import java.util.Comparator;

public class FolderRecordTitleComparator implements Comparator<Record> {
	@Override
	public int compare(Record record1, Record record2) {
		final String folder1 = record1.getFolder();
		final String folder2 = record2.getFolder();
		final String title1 = record1.getTitle();
		final String title2 = record2.getTitle();

		int folderComparison = stringCompareBlanksLast(folder1, folder2);

		if (folderComparison == 0) {
			return title1.compareToIgnoreCase(title2);
		} else {
			return folderComparison;
		}
	}

	/**
	 * Flips the case-insensitive result when either string is blank. Comparing "" with "Work"
	 * gives a negative value, which becomes positive, so the blank folder sorts last.
	 */
	private int stringCompareBlanksLast(String str1, String str2) {
		int result = str1.compareToIgnoreCase(str2);
		if (StringUtil.isBlank(str1) || StringUtil.isBlank(str2)) {
			result *= -1;
		}
		return result;
	}
}
