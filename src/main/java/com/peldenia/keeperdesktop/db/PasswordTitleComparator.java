/*
 * Sorts KeeperRecord entries by title without regard to case, in the direction given at
 * construction.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.classes.SortDirection;

import java.util.Comparator;

public class PasswordTitleComparator implements Comparator<KeeperRecord>
{
    private final SortDirection sort;

    public PasswordTitleComparator(SortDirection sort)
    {
        this.sort = sort;
    }

    /**
     * Orders records by title, ignoring case. DESCENDING just swaps the arguments, so "Z" comes
     * first.
     */
    public int compare(KeeperRecord passwordRecord, KeeperRecord passwordRecord1)
    {
        // Any direction other than ASCENDING, null included, takes the reversed branch. A null
        // title on either record throws NullPointerException.
        if (sort == SortDirection.ASCENDING)
        {
            return passwordRecord.getTitle().compareToIgnoreCase(passwordRecord1.getTitle());
        }
        else
        {
            return passwordRecord1.getTitle().compareToIgnoreCase(passwordRecord.getTitle());
        }
    }
}
