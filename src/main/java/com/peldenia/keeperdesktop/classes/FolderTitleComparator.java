/*
 * Orders records by folder name, ignoring case, with blank folders placed after named ones;
 * records in the same folder are then ordered by title, also ignoring case.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.keeperdesktop.db.KeeperRecord;

import java.util.Comparator;

public class FolderTitleComparator implements Comparator<KeeperRecord> {
    public FolderTitleComparator() {
    }

    @Override
    public int compare(KeeperRecord p1, KeeperRecord p2) {
        String folder1 = p1.getFolder();
        String folder2 = p2.getFolder();
        String title1 = p1.getTitle();
        String title2 = p2.getTitle();
        int folderComparison = stringCompareBlanksLast(folder1, folder2);
        if(folderComparison == 0) {
            return title1.compareToIgnoreCase(title2);
        }
        return folderComparison;
    }

    // Blank strings sort after non-blank ones
    private int stringCompareBlanksLast(String str1, String str2) {
        int result = str1.compareToIgnoreCase(str2);
        if(!StringUtil.isBlank(str1) && !StringUtil.isBlank(str2))
            return result;
        // When either string is blank, the sign is flipped so the blank one sorts last. For
        // example, "" versus "Work" compares negative, and negating it makes the result positive.
        return result * -1;
    }
}
