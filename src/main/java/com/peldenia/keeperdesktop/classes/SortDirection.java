/*
 * Sort direction flag; the comparator treats anything but ASCENDING as descending.
 */
package com.peldenia.keeperdesktop.classes;

public enum SortDirection
{
    ASCENDING, DESCENDING
}
