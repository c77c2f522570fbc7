/*
 * Extends the shared-folder DTO with in-memory lists of its records, teams and users. The getters
 * return the live lists, so callers fill teams and users by changing those lists directly; records
 * can also be added through addNewRecord. isNew is true only when the revision is 0.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.dto.SharedFolderDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

import java.util.ArrayList;
import java.util.List;

public class SharedFolder extends SharedFolderDTO {

  private final List<SharedFolderRecordDTO> records = new ArrayList<>();
  private final List<SharedFolderTeamDTO> teams = new ArrayList<>();
  private final List<SharedFolderUserDTO> users = new ArrayList<>();

  public SharedFolder(SharedFolderUID sharedFolderUID, byte[] sharedFolderKey, long revision, String name) {
    super(sharedFolderUID, sharedFolderKey, revision, name);
  }

  public void addNewRecord(SharedFolderRecordDTO record){
    this.records.add(record);
  }

  public boolean isNew(){
    return this.getRevision() == 0;
  }

  /**
   * Returns the list itself, not a copy, so any change a caller makes shows up in this folder.
   */
  public List<SharedFolderRecordDTO> getRecords() {
    return this.records;
  }

  public List<SharedFolderTeamDTO> getTeams() {
    return this.teams;
  }

  public List<SharedFolderUserDTO> getUsers() {
    return this.users;
  }
}
