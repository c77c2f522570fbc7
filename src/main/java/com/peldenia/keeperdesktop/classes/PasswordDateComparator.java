/*
 * Orders records by last-used value through Double.compare, smallest first for ASCENDING and
 * largest first for any other direction.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.keeperdesktop.db.KeeperRecord;

import java.util.Comparator;

public class PasswordDateComparator implements Comparator<KeeperRecord>
{
    private final SortDirection sort;
    
    public PasswordDateComparator(SortDirection sort)
    {
        this.sort = sort;
    }
    
    public int compare(KeeperRecord passwordRecord, KeeperRecord passwordRecord1)
    {
        if (sort == SortDirection.ASCENDING)
        {
            return Double.compare(passwordRecord.getLastUsed(), passwordRecord1.getLastUsed());
        }
        else
        {
            // Swapping the arguments reverses the order, e.g. values 5 and 9 give -1 ascending and
            // 1 here; a null direction also lands here.
            return Double.compare(passwordRecord1.getLastUsed(), passwordRecord.getLastUsed());
        }
    }
}
