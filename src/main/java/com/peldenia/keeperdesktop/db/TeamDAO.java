/*
 * Persists teams and their links to shared folders in the team and team_shared_folder tables. Team
 * keys and private keys are encrypted at rest on write and decrypted in getTeam. save(TeamDTO) is
 * an upsert built on insertTeam. save(TeamSharedFolderDTO, key) tries to create the shared_folder
 * row before linking the team to it. The removal paths removeTeamSharedFolder, delete and
 * deleteOthers collect the affected shared folder UIDs and pass them to the owned
 * SharedFolderDAO's deleteSharedFolderIfNeeded, and its RemovedDTO is returned to the caller.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.dto.RemovedDTO;
import com.peldenia.keeperdesktop.dto.TeamDTO;
import com.peldenia.keeperdesktop.dto.TeamSharedFolderDTO;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class TeamDAO extends DAO {

  /**
   * Built on this DAO's Database and used only to check shared folders after team links are
   * removed.
   */
  private final SharedFolderDAO sharedFolderDAO;

  public TeamDAO(Database database) {
    super(database);
    sharedFolderDAO = new SharedFolderDAO(database);
  }


  public TeamDTO getTeam(TeamUID teamUID){
    PreparedStatement ps = null;
    ResultSet rs = null;
    try{
      String query = "SELECT team_uid, team_key, team_key_type, name, team_private_key, restrict_edit, " +
              "restrict_share, restrict_view FROM team WHERE team_uid = ? ";
      ps = getConn().prepareStatement(query);
      ps.setString(1, teamUID.get());

      rs = ps.executeQuery();
      // An unknown team UID yields null, and so does any exception.
      if(!rs.next()) return null;

      TeamDTO teamDTO = new TeamDTO(
              teamUID,
              getAtRestEncrypter().decrypt(rs.getBytes("team_key")),
              rs.getInt("team_key_type"),
              rs.getString("name"),
              getAtRestEncrypter().decrypt(rs.getBytes("team_private_key")),
              rs.getBoolean("restrict_edit"),
              rs.getBoolean("restrict_share"),
              rs.getBoolean("restrict_view")
      );
      return teamDTO;
    }
    catch(Exception e){
      Logger.log(RecordMetaDataDAO.class, "Exception retrieving team: " + teamUID + "   ", e);
    }
    finally {
      close(rs);
      close(ps);
    }
    return null;
  }

  public boolean save(TeamDTO teamDto) {
    PreparedStatement ps = null;
    try {
      ps = getConn().prepareStatement("UPDATE team SET name = ?, " +
              "team_key = ?, " +
              "team_key_type = ?, " +
              "team_private_key = ?, " +
              "restrict_edit = ?, " +
              "restrict_share = ?, " +
              "restrict_view = ? " +
              "WHERE team_uid = ?");
      ps.setString(1, teamDto.getName());
      // The team key and the private key are both encrypted before storage, and getTeam decrypts
      // both when reading them back.
      ps.setBytes(2, getAtRestEncrypter().encrypt(teamDto.getTeamKey()));
      ps.setInt(3, teamDto.getTeamKeyType());
      ps.setBytes(4, getAtRestEncrypter().encrypt(teamDto.getTeamPrivateKey()));
      ps.setBoolean(5, teamDto.getRestrictEdit());
      ps.setBoolean(6, teamDto.getRestrictShare());
      ps.setBoolean(7, teamDto.getRestrictView());
      ps.setString(8, teamDto.getTeamUID().get());

      int rowsUpdated = ps.executeUpdate();
      // No updated row means the team is not stored yet, so the same DTO is inserted instead;
      // errors in either step end in false.
      if (rowsUpdated > 0) {
        return true;
      } else {
        return insertTeam(teamDto);
      }
    } catch (SQLException e) {
      Logger.log(TeamDAO.class, "Error updating team: " + teamDto, e);
      return false;
    } finally {
      close(ps);
    }
  }

  public boolean insertTeam(TeamDTO teamDto) {
    PreparedStatement ps = null;
    try {
      ps = getConn().prepareStatement("INSERT INTO team(" +
              "team_uid, " +
              "name, " +
              "team_key, " +
              "team_key_type, " +
              "team_private_key, " +
              "restrict_edit, " +
              "restrict_share, " +
              "restrict_view" +
              ") values(?,?,?,?,?,?,?,?)");
      ps.setString(1, teamDto.getTeamUID().get());
      ps.setString(2, teamDto.getName());
      ps.setBytes(3, getAtRestEncrypter().encrypt(teamDto.getTeamKey()));
      ps.setInt(4, teamDto.getTeamKeyType());
      ps.setBytes(5, getAtRestEncrypter().encrypt(teamDto.getTeamPrivateKey()));
      ps.setBoolean(6, teamDto.getRestrictEdit());
      ps.setBoolean(7, teamDto.getRestrictShare());
      ps.setBoolean(8, teamDto.getRestrictView());

      if (ps.executeUpdate() > 0) {
        return true;
      } else {
        Logger.log(TeamDAO.class, "Error inserting team: " + teamDto);
      }
    } catch (SQLException e) {
      Logger.log(TeamDAO.class, "Error inserting team: " + teamDto, e);
    } finally {
      close(ps);
    }
    return false;
  }

  public void save(TeamSharedFolderDTO teamSharedFolderDTO, byte[] sharedFolderKey){
    Logger.log(TeamDAO.class, teamSharedFolderDTO);

    PreparedStatement ps = null;

    try {
      // Any SQLException here is swallowed, so a failed folder insert does not stop the link
      // insert below.
      try {
        ps = getConn().prepareStatement(
                "INSERT INTO shared_folder (shared_folder_uid, encrypted_shared_folder_key) values (?,?)");
        ps.setString(1, teamSharedFolderDTO.getSharedFolderUID().get());
        ps.setBytes(2, getAtRestEncrypter().encrypt(sharedFolderKey));
        ps.executeUpdate();
      } catch(SQLException ignored) {
        //ok if this folder already exists
      } finally {
        close(ps);
      }

      ps = getConn().prepareStatement("INSERT INTO team_shared_folder (team_uid, shared_folder_uid) values (?,?)");
      ps.setString(1, teamSharedFolderDTO.getTeamUID().get());
      ps.setString(2, teamSharedFolderDTO.getSharedFolderUID().get());
      ps.executeUpdate();

      close(ps);

    } catch (SQLException e) {
      // A message containing "unique" is taken to mean the link already exists and is not logged;
      // other failures are logged, and the method returns nothing in either case.
      if (!e.getMessage().toLowerCase().contains("unique")) {
        Logger.log(TeamDAO.class, "Error inserting sharedFolderTeam: " + teamSharedFolderDTO, e);
      }
    } finally {
      close(ps);
    }
  }

  public RemovedDTO removeTeamSharedFolder(TeamUID teamUid, SharedFolderUID sharedFolderUid) {
    Logger.log(TeamDAO.class, "remove teamUid: ", teamUid, ", sharedFolderUid: ", sharedFolderUid);
    PreparedStatement ps = null;
    try {
      Connection conn = getConn();
      ps = conn.prepareStatement("DELETE FROM team_shared_folder WHERE team_uid=? and shared_folder_uid=?");
      ps.setString(1, teamUid.get());
      ps.setString(2, sharedFolderUid.get());
      ps.executeUpdate();
      close(ps);
    } catch (SQLException e) {
      Logger.log(TeamDAO.class, "Error removing teamUid: ", teamUid, ", sharedFolderUid: ", sharedFolderUid, e);
    } finally {
      close(ps);
    }

    // The folder is checked even when the delete above failed; deleteSharedFolderIfNeeded takes a
    // set, so the single UID is wrapped in one.
    Set<SharedFolderUID> sharedFoldersToCheck = new HashSet<>();
    sharedFoldersToCheck.add(sharedFolderUid);

    return sharedFolderDAO.deleteSharedFolderIfNeeded(sharedFoldersToCheck);
  }

  public RemovedDTO delete(TeamUID teamUid) {
    Logger.log(TeamDAO.class, "delete teamUid: ", teamUid);

    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      Set<SharedFolderUID> sharedFoldersToCheck = new HashSet<>();

      // Folder UIDs are collected before the link rows are deleted, because after that delete this
      // team's folders could no longer be looked up.
      ps = getConn().prepareStatement("SELECT shared_folder_uid FROM team_shared_folder WHERE team_uid=?");
      ps.setString(1, teamUid.get());
      rs = ps.executeQuery();

      while (rs.next()) {
        sharedFoldersToCheck.add(new SharedFolderUID(rs.getString(1)));
      }
      close(ps);

      ps = getConn().prepareStatement("DELETE FROM team_shared_folder WHERE team_uid=?");
      ps.setString(1, teamUid.get());
      ps.executeUpdate();
      close(ps);

      // The collected folders are checked only after the team row is gone; an SQLException at any
      // step returns an empty RemovedDTO and skips the folder check.
      ps = getConn().prepareStatement("DELETE FROM team WHERE team_uid=?");
      ps.setString(1, teamUid.get());
      ps.executeUpdate();

      return sharedFolderDAO.deleteSharedFolderIfNeeded(sharedFoldersToCheck);

    } catch (SQLException e) {
      Logger.log(TeamDAO.class, "error delete teamUid: ", teamUid, e);
    } finally {
      close(rs);
      close(ps);
    }
    return new RemovedDTO();
  }

  /**
   * Treats teamsReceived as the complete set of current teams and removes every stored team not in
   * it.
   */
  public RemovedDTO deleteOthers(Set<TeamUID> teamsReceived){

    RemovedDTO removedDTO = new RemovedDTO();
    Set<TeamUID> existingTeams = new HashSet<TeamUID>();

    PreparedStatement ps = null;
    ResultSet rs = null;
    try{
      ps = getConn().prepareStatement("SELECT team_uid FROM team");
      rs = ps.executeQuery();
      while (rs.next()) {
        existingTeams.add(new TeamUID(rs.getString("team_uid")));
      }

      close(ps);
    }
    catch(SQLException e){
      Logger.log(TeamDAO.class, "error getting teams", e);
    } finally {
      close(rs);
      close(ps);
    }

    // Example: stored teams {A, B, C} and teamsReceived {A, C} delete only B, merge B's RemovedDTO
    // and record B among the removed teams. If the SELECT failed before reading any row,
    // existingTeams is empty and nothing is deleted.
    for(TeamUID teamUid : existingTeams) {
      if(!teamsReceived.contains(teamUid)){
        removedDTO.add(delete(teamUid));
        removedDTO.getRemovedTeams().add(teamUid);
      }
    }

    return removedDTO;
  }

}
