package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.classes.SortDirection;

import java.util.Comparator;

/**
 * Orders by title, ignoring case. ASCENDING puts "a" before "B"; DESCENDING reverses it.
 */
public class RecordTitleComparator implements Comparator<Record> {

    private final SortDirection sort;

    public RecordTitleComparator(SortDirection sort) {
        this.sort = sort;
    }

    @Override
    public int compare(Record r1, Record r2) {
        int compare = r1.getTitle().compareToIgnoreCase(r2.getTitle());

        // Any other value, null included, keeps ascending order. A null title throws
        // NullPointerException.
        if (this.sort == SortDirection.DESCENDING) {
            compare = -compare;
        }

        return compare;
    }

}
