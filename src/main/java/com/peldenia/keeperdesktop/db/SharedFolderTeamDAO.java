/*
 * Maintains shared_folder_team rows, each giving a team access to a shared folder, with
 * manage-records and manage-users flags and a team name encrypted at rest. updateSharedFolderTeam
 * works as an upsert: it runs an UPDATE keyed on the folder and team UIDs and calls
 * insertSharedFolderTeam when no row changed. removeSharedFolderTeam deletes the row for that
 * pair. Each method logs its inputs first and catches all exceptions, so failure shows only
 * through a false result or in the log.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.PreparedStatement;

public class SharedFolderTeamDAO extends DAO {

  public SharedFolderTeamDAO(Database database) {
    super(database);
  }

  public boolean updateSharedFolderTeam(SharedFolderTeamDTO sharedFolderTeamDTO) {
    Logger.log(
            SharedFolderTeamDAO.class,
            sharedFolderTeamDTO.getSharedFolderUID() + " : Shared Folder Uid , Shared Folder Team Id : " + sharedFolderTeamDTO.getTeamUID()
    );

    PreparedStatement ps = null;
    boolean retval = false;
    try {
      ps = getConn().prepareStatement("UPDATE shared_folder_team SET name = ?, manage_records = ?, manage_users = ? " +
              "WHERE shared_folder_uid = ? and team_uid = ?");
      // The name is stored encrypted with the at-rest encrypter, in the same way
      // insertSharedFolderTeam stores it.
      ps.setBytes(1, getAtRestEncrypter().encryptString(sharedFolderTeamDTO.getTeamName()));
      ps.setBoolean(2, sharedFolderTeamDTO.getCanManageRecords().get());
      ps.setBoolean(3, sharedFolderTeamDTO.getCanManageUsers().get());
      ps.setString(4, sharedFolderTeamDTO.getSharedFolderUID().get());
      ps.setString(5, sharedFolderTeamDTO.getTeamUID().get());
      int rowsUpdated = ps.executeUpdate();

      // Zero updated rows means no row exists yet for this folder and team, so the result becomes
      // whatever the insert returns.
      if (rowsUpdated <= 0) {
        retval = insertSharedFolderTeam(sharedFolderTeamDTO);
      } else {
        retval = true;
      }
    } catch (Exception e) {
      Logger.log(SharedFolderDAO.class, "updating shared folder team: " + sharedFolderTeamDTO, e);
    } finally {
      close(ps);
    }
    return retval;
  }

  public boolean insertSharedFolderTeam(SharedFolderTeamDTO sharedFolderTeamDTO) {
    Logger.log(
            SharedFolderTeamDAO.class,
            sharedFolderTeamDTO.getSharedFolderUID() + " : Shared Folder Uid , Shared Folder Team Id : " + sharedFolderTeamDTO.getTeamUID()
    );

    PreparedStatement ps = null;
    try {
      ps = getConn().prepareStatement("INSERT INTO shared_folder_team" +
              "(shared_folder_uid, team_uid, name, manage_records, manage_users) " +
              "values(?,?,?,?,?)");
      ps.setString(1, sharedFolderTeamDTO.getSharedFolderUID().get());
      ps.setString(2, sharedFolderTeamDTO.getTeamUID().get());
      ps.setBytes(3, getAtRestEncrypter().encryptString(sharedFolderTeamDTO.getTeamName()));
      ps.setBoolean(4, sharedFolderTeamDTO.getCanManageRecords().get());
      ps.setBoolean(5, sharedFolderTeamDTO.getCanManageUsers().get());

      int rowsUpdated = ps.executeUpdate();

      if (rowsUpdated <= 0) {
        Logger.log(SharedFolderDAO.class, "inserting shared folder team: " + sharedFolderTeamDTO);
      }

      // True only when exactly one row was inserted; exceptions are logged and return false.
      return rowsUpdated == 1;

    } catch (Exception e) {
      Logger.log(SharedFolderDAO.class, "inserting shared folder team: " + sharedFolderTeamDTO, e);
      return false;

    } finally {
      close(ps);
    }
  }

  public void removeSharedFolderTeam(SharedFolderTeamDTO removeSharedFolderTeamDTO) {
    Logger.log(
            SharedFolderTeamDAO.class,
                    removeSharedFolderTeamDTO.getSharedFolderUID() + " : Shared Folder Uid , " +
                            "Removing Shared Folder Team Id : " + removeSharedFolderTeamDTO.getTeamUID()
    );

    PreparedStatement ps = null;

    try {
      ps = getConn().prepareStatement("delete from shared_folder_team WHERE shared_folder_uid = ? " +
              "and team_uid = ? ");
      ps.setString(1, removeSharedFolderTeamDTO.getSharedFolderUID().get());
      ps.setString(2, removeSharedFolderTeamDTO.getTeamUID().get());

      // A zero count means the pair had no row; this is only logged and is not reported to the
      // caller.
      int rowsRemoved = ps.executeUpdate();
      Logger.log(SharedFolderTeamDTO.class, rowsRemoved, " : removed rows");
    } catch (Exception ex) {
      Logger.log(SharedFolderTeamDAO.class, "Exception retrieving permissions for records: ", ex);
    } finally {
      close(ps);
    }
  }
}
