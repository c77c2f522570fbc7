/*
 * Orders records by client modified time, and the ASCENDING direction negates the natural order so
 * that later times come first.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.classes.SortDirection;

import java.util.Comparator;

public class RecordDateComparator implements Comparator<Record> {

    private final SortDirection sort;

    public RecordDateComparator(SortDirection sort) {
        this.sort = sort;
    }

    @Override
    public int compare(Record r1, Record r2) {
        // Compares the longs explicitly into -1, 0 or 1 instead of subtracting, since a difference
        // of two longs may not fit in an int.
        int compare = r1.getClientModifiedTime() > r2.getClientModifiedTime() ? 1 : (r1.getClientModifiedTime() < r2.getClientModifiedTime() ? -1 : 0);

        if (this.sort == SortDirection.ASCENDING) {
            compare = -compare;
        }

        return compare;
    }

}
