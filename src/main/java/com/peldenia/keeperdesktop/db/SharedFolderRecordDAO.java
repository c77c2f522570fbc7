/*
 * Reads shared_folder_record rows, each linking a record to a shared folder with reshare and edit
 * flags. Both public lookups go through getSharedFolderRecordDto. Looking up by record UID alone
 * returns every folder link for that record. Adding a folder UID must yield exactly one row, or
 * the caller gets null. Query failures are logged and yield an empty list.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.util.Logger;
import com.google.inject.Inject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class SharedFolderRecordDAO extends DAO {

  @Inject
  public SharedFolderRecordDAO(Database database) {
    super(database);
  }

  public ArrayList<SharedFolderRecordDTO> getSharedFolderRecordDtoByRecordUid(RecordUID recordUID) {
    return getSharedFolderRecordDto(null, recordUID);
  }

  public SharedFolderRecordDTO getSharedFolderRecordDtoByRecordAndFolder(SharedFolderUID folderUID, RecordUID recordUID){
    ArrayList<SharedFolderRecordDTO> list = getSharedFolderRecordDto(folderUID, recordUID);

    // Zero rows (the record is not in that folder) and more than one row both log and return null,
    // so callers must handle null.
    if (list.size() != 1) {
      Logger.log(SharedFolderRecordDAO.class, "Expected only one item in list. Found: " + list.size());
      return null;
    }

    return list.get(0);

  }

  private ArrayList<SharedFolderRecordDTO> getSharedFolderRecordDto(SharedFolderUID folderUID, RecordUID recordUID) {
    ArrayList<SharedFolderRecordDTO> arrSharedFolderRecordDto = new ArrayList<>();
    PreparedStatement ps = null;
    ResultSet rs = null;

    try{
      // The folder condition and its second placeholder are added only when folderUID is non-null,
      // which keeps the parameter indexes in step with the SQL.
      String query = "SELECT " +
              "shared_folder_uid, record_uid, can_reshare, can_edit " +
              "FROM shared_folder_record " +
              "WHERE record_uid = ? " + (folderUID != null ? " AND shared_folder_uid = ?" : "");
      ps = getConn().prepareStatement(query);

      ps.setString(1, recordUID.get());
      if (folderUID != null) {
        ps.setString(2, folderUID.get());
      }

      rs = ps.executeQuery();

      while (rs.next()) {
        SharedFolderRecordDTO sharedFolderRecordDto = new SharedFolderRecordDTO(
                new SharedFolderUID(rs.getString("shared_folder_uid")),
                recordUID,
                new CanShare(rs.getBoolean("can_reshare")),
                new CanEdit(rs.getBoolean("can_edit"))
        );

        arrSharedFolderRecordDto.add(sharedFolderRecordDto);
      }

      return arrSharedFolderRecordDto;

    } catch (Exception ex) {
      Logger.log(SharedFolderRecordDAO.class,"Exception retrieving shared_folder_record rows for recordUID: " + recordUID + "   ", ex);
    } finally {
      close(rs);
      close(ps);
    }
    return new ArrayList<>();
  }


}
