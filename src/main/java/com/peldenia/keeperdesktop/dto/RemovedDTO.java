/*
 * Collects the ids of removed shared folders, records and teams in three collections. The
 * constructors either create these as empty ArrayLists or store the ones they are given. Further
 * removals are merged in through add, either from another RemovedDTO or one folder id at a time.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Data Transfer Object. This class is used to to store meta data about
 * a shared folder and a list of records recently removed
 *
 */
public class RemovedDTO {
    private final Collection<SharedFolderUID> removedSharedFolders;
    private final Collection<RecordUID> removedRecords;
    private final Collection<TeamUID> removedTeams;

    public RemovedDTO() {
        this(new ArrayList<SharedFolderUID>(), new ArrayList<RecordUID>(), new ArrayList<TeamUID>());
    }

    public RemovedDTO(Collection<RecordUID> removedRecords) {
        this(new ArrayList<SharedFolderUID>(), removedRecords, new ArrayList<TeamUID>());
    }

    public RemovedDTO(Collection<SharedFolderUID> removedSharedFolders, Collection<RecordUID> removedRecords) {
        this(removedSharedFolders, removedRecords, new ArrayList<TeamUID>());
    }

    public RemovedDTO(Collection<SharedFolderUID> removedSharedFolders, Collection<RecordUID> removedRecords, Collection<TeamUID> removedTeams) {
        // Given collections are kept as they are, so a later add writes straight into the caller's
        // collection.
        this.removedSharedFolders = removedSharedFolders;
        this.removedRecords = removedRecords;
        this.removedTeams = removedTeams;
    }

    public Collection<SharedFolderUID> getRemovedSharedFolders() {
        return removedSharedFolders;
    }

    public Collection<RecordUID> getRemovedRecords() {
        return removedRecords;
    }

    public Collection<TeamUID> getRemovedTeams() {
        return removedTeams;
    }

    /**
     * Merges only records and shared folders; the other DTO's removed teams are not copied. With
     * the default ArrayLists, merging the same removal twice leaves each id in the list twice,
     * since nothing removes duplicates.
     */
    public void add(RemovedDTO removed) {
        removedRecords.addAll(removed.getRemovedRecords());
        removedSharedFolders.addAll(removed.getRemovedSharedFolders());
    }

    /**
     * Appends the id without checking whether it is already present.
     */
    public void add(SharedFolderUID sharedFolderUid) {
        removedSharedFolders.add(sharedFolderUid);
    }
}
