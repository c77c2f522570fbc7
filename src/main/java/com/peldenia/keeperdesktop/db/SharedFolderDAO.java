/*
 * Stores shared folders and their team, user and record links in local SQL tables, encrypting
 * names, keys and emails at rest with the inherited encrypter and decrypting them on load. A load
 * reads one shared_folder row, hands it to assembleSharedFolder, and then runs one query each to
 * fill the folder's team, user and record lists. A save writes the folder row first and then each
 * child row, trying an update and inserting only when the update changed no row. The remove and
 * delete methods bring local rows in line with sets received from elsewhere, and deletes cascade:
 * a folder goes with its child rows, and the records it linked are then passed to a RecordDAO.
 * Most methods log and swallow failures, returning null, false, or an empty or partial result.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.dto.RemovedDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderMetaDataDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Every statement and result set is closed in a finally block, while the connection from getConn
 * is shared by all methods and is never closed in this class.
 */
public class SharedFolderDAO extends DAO {
    /**
     * Built over the same Database, it handles the records whose links to a folder were just
     * deleted, through delete and removeOtherRecords.
     */
    private final RecordDAO recordDAO;

    public SharedFolderDAO(Database database) {
        super(database);
        recordDAO = new RecordDAO(database);
    }

    /**
     * Reads only the folder row and decrypts its key and name, without loading teams, users or
     * records. It returns null when no row has the UID, and also on any exception, which is
     * logged.
     */
    public SharedFolderDTO getSharedFolder(SharedFolderUID sharedFolderUID){
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConn();
            String query = "select encrypted_name, revision, encrypted_shared_folder_key from shared_folder where shared_folder_uid=? ";
            ps = conn.prepareStatement(query);
            ps.setString(1, sharedFolderUID.get());
            rs = ps.executeQuery();
            // A missing row and a failure both give null, so a caller cannot tell the two apart
            // from the result.
            if(!rs.next()){
                return null;
            }
            // The constructor takes the UID, the decrypted key, the revision and the decrypted
            // name in that order, and saveSharedFolder writes the same three values back
            // encrypted.
            return new SharedFolderDTO(
                    sharedFolderUID,
                    getAtRestEncrypter().decrypt(rs.getBytes("encrypted_shared_folder_key")),
                    rs.getLong("revision"),
                    getAtRestEncrypter().decryptString(rs.getBytes("encrypted_name")));
        } catch (Exception ex) {
            Logger.log(SharedFolderDAO.class, "Exception loading all shared folders: ", ex);
            return null;
        }
        finally {
            // Only the result set and statement are closed here, because the connection belongs to
            // the DAO and other methods reuse it.
            close(rs);
            close(ps);
        }
    }
    
    /**
     * Loads every folder with its teams, users and records. On a failure partway through, the
     * folders read so far are still returned. A folder that fails to assemble is left out of the
     * map, and the loop goes on with the next folder.
     */
    public HashMap<SharedFolderUID, SharedFolder> loadAllSharedFolders() {
        HashMap<SharedFolderUID, SharedFolder> sharedFolders = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "select sf.shared_folder_uid, sf.encrypted_name, sf.revision, sf.encrypted_shared_folder_key, sf.manage_users, sf.manage_records from shared_folder sf ";
            ps = getConn().prepareStatement(query);
            rs = ps.executeQuery();

            // Each row is assembled with three child queries of its own, so n folders cost 1 + 3n
            // queries. For example, 4 folders cost 13.
            while (rs.next()) {
                SharedFolder sharedFolder = assembleSharedFolder(rs);
                if (sharedFolder == null) {
                    continue;
                }
                sharedFolders.put(sharedFolder.getSharedFolderUID(), sharedFolder);
            }
        } catch (Exception ex) {
            Logger.log(SharedFolderDAO.class, "Exception loading all shared folders: ", ex);
            // Returning from the catch still runs finally, so the partial map comes back with its
            // statement and result set closed.
            return sharedFolders;
        } finally {
            close(rs);
            close(ps);
        }
        return sharedFolders;
    }

    public SharedFolder loadSharedFolder(SharedFolderUID sharedFolderUID ) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The column list matches loadAllSharedFolders so that assembleSharedFolder can read
            // the same names from this row.
            String query = "select sf.shared_folder_uid, sf.encrypted_name, sf.revision, sf.encrypted_shared_folder_key, sf.manage_users, sf.manage_records " +
                    "from shared_folder sf where sf.shared_folder_uid=?";
            ps = getConn().prepareStatement(query);
            ps.setString(1, sharedFolderUID.get());
            rs = ps.executeQuery();

            if (!rs.next()) {
                return null;
            }
            // The result set stays open until finally, after assembleSharedFolder has read the row
            // and run its own child queries.
            return assembleSharedFolder(rs);
        } catch (Exception ex) {
            Logger.log(SharedFolderDAO.class, "Exception loading all shared folders: ", ex);
            return null;
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Writes each folder row before that folder's teams, users and records. Failures inside the
     * per-row savers are caught there, so the loop goes on. An SQLException while preparing a
     * statement ends the whole save, and folders already written stay written.
     */
    public void saveSharedFolders(Collection<SharedFolder> sharedFolders) {
        PreparedStatement psUpdate = null;
        PreparedStatement psInsert = null;
        PreparedStatement psUpdateTeam = null;
        PreparedStatement psInsertTeam = null;
        PreparedStatement psUpdateUser = null;
        PreparedStatement psInsertUser = null;
        PreparedStatement psUpdateRecord = null;
        PreparedStatement psInsertRecord = null;
        try {
            Connection conn = getConn();
            for (SharedFolder sharedFolder : sharedFolders) {
                // Both statements are prepared fresh for each folder and closed right after use.
                // The finally block closes whichever were prepared last if an exception cuts the
                // loop short.
                psUpdate = conn.prepareStatement("UPDATE shared_folder SET encrypted_name=?, revision=?, encrypted_shared_folder_key=? WHERE shared_folder_uid=?");
                psInsert = conn.prepareStatement("INSERT INTO shared_folder (encrypted_name, revision, encrypted_shared_folder_key, shared_folder_uid) VALUES (?,?,?,?)");
                Logger.log(SharedFolderDAO.class, "save ", sharedFolder);
                // A SharedFolder is passed where a SharedFolderDTO is expected, so only the name,
                // revision, key and UID reach the folder row here. The manage_users and
                // manage_records columns are written by saveSharedFolderMetaData instead.
                saveSharedFolder(sharedFolder, psUpdate, psInsert);
                close(psUpdate);
                close(psInsert);

                for (SharedFolderTeamDTO sharedFolderTeamDTO : sharedFolder.getTeams()) {
                    psUpdateTeam = conn.prepareStatement("UPDATE shared_folder_team SET name=?, manage_users=?, manage_records=? WHERE shared_folder_uid=? AND team_uid=?");
                    psInsertTeam = conn.prepareStatement("INSERT INTO shared_folder_team (name, manage_users, manage_records, shared_folder_uid, team_uid) VALUES (?,?,?,?,?)");
                    saveSharedFolderTeam(sharedFolderTeamDTO, psUpdateTeam, psInsertTeam);
                    close(psUpdateTeam);
                    close(psInsertTeam);
                }
                for (SharedFolderUserDTO sharedFolderUserDTO : sharedFolder.getUsers()) {
                    // The update matches users by the pk that saveSharedFolderUser looks up, not
                    // by folder and email, because the email column holds encrypted bytes.
                    psUpdateUser = conn.prepareStatement("UPDATE shared_folder_users SET manage_users=?, manage_records=? WHERE pk=?");
                    psInsertUser = conn.prepareStatement("INSERT INTO shared_folder_users (shared_folder_uid, manage_users, manage_records, encrypted_email) VALUES (?,?,?,?)");
                    saveSharedFolderUser(sharedFolderUserDTO, psUpdateUser, psInsertUser);
                    close(psUpdateUser);
                    close(psInsertUser);

                }
                for (SharedFolderRecordDTO sharedFolderRecordDTO : sharedFolder.getRecords()) {
                    psUpdateRecord = conn.prepareStatement("UPDATE shared_folder_record SET can_edit=?, can_reshare=? WHERE shared_folder_uid=? AND record_uid=?");
                    psInsertRecord = conn.prepareStatement("INSERT INTO shared_folder_record (can_edit, can_reshare, shared_folder_uid, record_uid) VALUES (?,?,?,?)");
                    saveSharedFolderRecord(sharedFolderRecordDTO, psUpdateRecord, psInsertRecord);
                    close(psUpdateRecord);
                    close(psInsertRecord);
                }
            }
        }
        catch (SQLException e) {
            // Only an SQLException from preparing statements reaches this catch. The saver methods
            // handle their own SQLExceptions.
            Logger.log(SharedFolderDAO.class, e);
        }
        finally {
            close(psUpdate);
            close(psInsert);
            close(psUpdateTeam);
            close(psInsertTeam);
            close(psUpdateUser);
            close(psInsertUser);
            close(psUpdateRecord);
            close(psInsertRecord);
        }
    }

    /**
     * The update runs first, and the insert runs only when it changed zero rows. For example, a
     * UID not yet in the table makes executeUpdate return 0, so the same four values are bound to
     * the insert in its own column order. An SQLException whose message contains "unique" in any
     * letter case is dropped without logging. Any other exception is logged, and the caller moves
     * on.
     */
    private void saveSharedFolder(SharedFolderDTO sharedFolderDTO, PreparedStatement psUpdate, PreparedStatement psInsert) {
        try {
            int pos = 1;
            psUpdate.setBytes(pos++, getAtRestEncrypter().encryptString(sharedFolderDTO.getName()));
            psUpdate.setLong(pos++, sharedFolderDTO.getRevision());
            psUpdate.setBytes(pos++, getAtRestEncrypter().encrypt(sharedFolderDTO.getSharedFolderKey()));
            psUpdate.setString(pos++, sharedFolderDTO.getSharedFolderUID().get());
            if (psUpdate.executeUpdate() == 0) {
                pos = 1;
                psInsert.setBytes(pos++, getAtRestEncrypter().encryptString(sharedFolderDTO.getName()));
                psInsert.setLong(pos++, sharedFolderDTO.getRevision());
                psInsert.setBytes(pos++, getAtRestEncrypter().encrypt(sharedFolderDTO.getSharedFolderKey()));
                psInsert.setString(pos++, sharedFolderDTO.getSharedFolderUID().get());
                psInsert.executeUpdate();
            }
        }
        catch (Exception e) {
            // The null check comes first because getMessage may return null, and calling
            // toLowerCase on null would throw out of the catch block.
            if (e.getMessage() != null && e instanceof SQLException) {
                if (e.getMessage().toLowerCase().contains("unique")) {
                    return;
                }
            }
            Logger.log(SharedFolderDAO.class, "save " + sharedFolderDTO, e);
        }
    }

    /**
     * Finds the existing row by decrypting each stored email of the folder. A positive pk updates
     * only the two flags and leaves the stored email as it is. Any other value, such as the -1
     * that getPrimaryKey returns when nothing matches, inserts a new row with the email encrypted.
     */
    private void saveSharedFolderUser(SharedFolderUserDTO sharedFolderUserDTO, PreparedStatement psUpdate, PreparedStatement psInsert) {
        try {
            // getPrimaryKey decrypts up to every user row of the folder on each call, so saving m
            // users of a folder that already holds m users costs on the order of m squared
            // decryptions.
            int pk = getPrimaryKey(sharedFolderUserDTO.getSharedFolderUID(), sharedFolderUserDTO.getEmail().get());
            if (pk > 0) {
                int pos = 1;
                psUpdate.setBoolean(pos++, sharedFolderUserDTO.getManageUsers().get());
                psUpdate.setBoolean(pos++, sharedFolderUserDTO.getManageRecords().get());
                psUpdate.setInt(pos++, pk);
                psUpdate.executeUpdate();
            }
            else {
                int pos = 1;
                psInsert.setString(pos++, sharedFolderUserDTO.getSharedFolderUID().get());
                psInsert.setBoolean(pos++, sharedFolderUserDTO.getManageUsers().get());
                psInsert.setBoolean(pos++, sharedFolderUserDTO.getManageRecords().get());
                psInsert.setBytes(pos++, getAtRestEncrypter().encryptString(sharedFolderUserDTO.getEmail().get()));
                psInsert.executeUpdate();
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e instanceof SQLException) {
                if (e.getMessage().toLowerCase().contains("unique")) {
                    return;
                }
            }
            Logger.log(SharedFolderDAO.class, "save " + sharedFolderUserDTO, e);
        }
    }

    /**
     * Follows the same update-then-insert steps, keyed by folder UID plus record UID. CanShare is
     * stored in the can_reshare column, which loadRecords reads back into CanShare.
     */
    private void saveSharedFolderRecord(SharedFolderRecordDTO sharedFolderRecordDTO, PreparedStatement psUpdate, PreparedStatement psInsert) {
        try {
            int pos = 1;
            psUpdate.setBoolean(pos++, sharedFolderRecordDTO.getCanEdit().get());
            psUpdate.setBoolean(pos++, sharedFolderRecordDTO.getCanShare().get());
            psUpdate.setString(pos++, sharedFolderRecordDTO.getSharedFolderUID().get());
            psUpdate.setString(pos++, sharedFolderRecordDTO.getRecordUID().get());
            if (psUpdate.executeUpdate() == 0) {
                pos = 1;
                psInsert.setBoolean(pos++, sharedFolderRecordDTO.getCanEdit().get());
                psInsert.setBoolean(pos++, sharedFolderRecordDTO.getCanShare().get());
                psInsert.setString(pos++, sharedFolderRecordDTO.getSharedFolderUID().get());
                psInsert.setString(pos++, sharedFolderRecordDTO.getRecordUID().get());
                psInsert.executeUpdate();
            }
        }
        catch (SQLException e) {
            // This catch takes only SQLException. Unless the message mentions "unique", the
            // exception is logged together with its vendor error code.
            if (e.getMessage() == null || !e.getMessage().toLowerCase().contains("unique")) {
                Logger.log(SharedFolderDAO.class, "save ", sharedFolderRecordDTO, "Error code: ", e.getErrorCode(), e);
            }
        }
    }

    /**
     * The team name is encrypted before it is bound to either statement, and the row is matched by
     * folder UID plus team UID. An insert follows only when the update matched nothing.
     */
    private void saveSharedFolderTeam(SharedFolderTeamDTO sharedFolderTeamDTO, PreparedStatement psUpdate, PreparedStatement psInsert) {

        try {
            int pos = 1;
            psUpdate.setBytes(pos++, getAtRestEncrypter().encryptString(sharedFolderTeamDTO.getTeamName()));
            psUpdate.setBoolean(pos++, sharedFolderTeamDTO.getCanManageUsers().get());
            psUpdate.setBoolean(pos++, sharedFolderTeamDTO.getCanManageRecords().get());
            psUpdate.setString(pos++, sharedFolderTeamDTO.getSharedFolderUID().get());
            psUpdate.setString(pos++, sharedFolderTeamDTO.getTeamUID().get());
            if (psUpdate.executeUpdate() == 0) {
                pos = 1;
                psInsert.setBytes(pos++, getAtRestEncrypter().encryptString(sharedFolderTeamDTO.getTeamName()));
                psInsert.setBoolean(pos++, sharedFolderTeamDTO.getCanManageUsers().get());
                psInsert.setBoolean(pos++, sharedFolderTeamDTO.getCanManageRecords().get());
                psInsert.setString(pos++, sharedFolderTeamDTO.getSharedFolderUID().get());
                psInsert.setString(pos++, sharedFolderTeamDTO.getTeamUID().get());
                psInsert.executeUpdate();
            }
        }
        catch (SQLException e) {
            // Messages that mention "unique" are dropped silently. Any other SQLException is
            // logged, and the caller goes on to the next team.
            if (!e.getMessage().toLowerCase().contains("unique")) {
                Logger.log(SharedFolderDAO.class, "save " + sharedFolderTeamDTO, e);
            }
        }
    }

    /**
     * Only updates folder rows that already exist: an entry for a UID with no shared_folder row
     * changes nothing, because no insert follows. The manage_users value written here is what
     * deleteSharedFolderIfNeeded treats as direct membership.
     */
    public void saveSharedFolderMetaData(Collection<SharedFolderMetaDataDTO> sharedFolderMetaData) {
        PreparedStatement ps = null;
        try {
            for (SharedFolderMetaDataDTO sharedFolderMetaDataDTO: sharedFolderMetaData){
                Logger.log(SharedFolderDAO.class, "save ", sharedFolderMetaData);
                // One statement is prepared for each entry and closed after use. The finally block
                // closes the last one if an exception ends the loop early.
                ps = getConn().prepareStatement("UPDATE shared_folder SET manage_users=?, manage_records=? WHERE shared_folder_uid=?");
                saveSharedFolderMetaData(sharedFolderMetaDataDTO, ps);
                close(ps);
            }
        }
        catch (SQLException e) {
            Logger.log(SharedFolderDAO.class, e);
        } finally {
            close(ps);
        }
    }

    /**
     * Binds the two flags and then the UID, in the order of the placeholders. A failure is logged,
     * and the loop in the public overload continues.
     */
    private void saveSharedFolderMetaData(SharedFolderMetaDataDTO sharedFolderMetaDataDTO, PreparedStatement ps) {
        try {
            int pos = 1;
            ps.setBoolean(pos++, sharedFolderMetaDataDTO.getCanManageUsers().get());
            ps.setBoolean(pos++, sharedFolderMetaDataDTO.getCanManageRecords().get());
            ps.setString(pos++, sharedFolderMetaDataDTO.getSharedFolderUID().get());
            ps.executeUpdate();
        }
        catch (SQLException e) {
            Logger.log(SharedFolderDAO.class, "Error saving ", sharedFolderMetaDataDTO, e);
        }
    }

    /**
     * Deletes one folder-to-record link and returns true only when at least one row went. It
     * returns false when nothing matched or on an SQLException. Unlike removeOtherRecords and
     * delete, it does not pass the record to recordDAO.
     */
    public boolean removeRecord(SharedFolderUID sharedFolderUid, String recordUid){
        PreparedStatement ps = null;
        try {
            int pos = 1;
            ps = getConn().prepareStatement("DELETE FROM shared_folder_record WHERE shared_folder_uid=? AND record_uid=?");
            ps.setString(pos++, sharedFolderUid.get());
            ps.setString(pos++, recordUid);
            return ps.executeUpdate() > 0;
        }
        catch (SQLException e) {
            Logger.log(SharedFolderDAO.class, "remove sf ", sharedFolderUid, " record ", recordUid, e);
            return false;
        }
        finally {
            close(ps);
        }
    }

    /**
     * Deletes the link between the folder and one team. A link that does not exist is not treated
     * as an error.
     */
    public void removeTeam(SharedFolderUID sharedFolderUid, TeamUID teamUid){
        PreparedStatement ps = null;
        try {
            int pos = 1;
            ps = getConn().prepareStatement("DELETE FROM shared_folder_team WHERE shared_folder_uid=? AND team_uid=?");
            ps.setString(pos++, sharedFolderUid.get());
            ps.setString(pos++, teamUid.get());
            ps.executeUpdate();
        }
        catch (SQLException e) {
            Logger.log(SharedFolderDAO.class, "remove sf ", sharedFolderUid, " team ", teamUid, e);
        }
        finally {
            close(ps);
        }
    }

    /**
     * Finds the row through getPrimaryKey by decrypted email and then deletes it by pk. When no
     * email matches, getPrimaryKey's -1 is bound as the key. Catching Exception also covers the
     * SQLException that getPrimaryKey declares and any failure while decrypting.
     */
    public void removeUser(SharedFolderUID sharedFolderUid, String username){
        PreparedStatement ps = null;
        try {
            int pos = 1;
            ps = getConn().prepareStatement("DELETE FROM shared_folder_users WHERE pk=?");
            ps.setInt(pos++, getPrimaryKey(sharedFolderUid, username));
            ps.executeUpdate();
        }
        catch (Exception e) {
            Logger.log(SharedFolderDAO.class, "remove sf ", sharedFolderUid, " user ", username, e);
        }
        finally {
            close(ps);
        }
    }

    // Emails are stored encrypted, so the matching row is found by decrypting each one; -1 if none matches.
    private int getPrimaryKey(SharedFolderUID sharedFolderUid, String username) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Stops at the first row whose decrypted email equals username exactly, including
            // letter case. Errors are left to the caller through the throws clause.
            ps = getConn().prepareStatement("SELECT encrypted_email, pk FROM shared_folder_users WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUid.get());
            rs = ps.executeQuery();
            while (rs.next()) {
                if (username.equals(getAtRestEncrypter().decryptString(rs.getBytes("encrypted_email"))) ){
                    return rs.getInt("pk");
                }
            }
            return -1;
        }
        finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Removes a folder together with all its child rows. It returns a RemovedDTO that names the
     * folder plus whatever recordDAO removed.
     */
    private RemovedDTO delete(SharedFolderUID sharedFolderUid) {
        Logger.log(SharedFolderDAO.class, "delete sharedFolderUid: ", sharedFolderUid);
        RemovedDTO result = new RemovedDTO();
        result.add(sharedFolderUid);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The record UIDs are collected before the link rows are deleted, because after that
            // delete they could no longer be read.
            Set<RecordUID> recordsToCheck = new HashSet<>();
            ps = getConn().prepareStatement("SELECT record_uid FROM shared_folder_record WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUid.get());
            rs = ps.executeQuery();
            while (rs.next()) {
                recordsToCheck.add(new RecordUID(rs.getString(1)));
            }
            close(ps);

            ps = getConn().prepareStatement("DELETE FROM shared_folder_record WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUid.get());
            // count is the number of record links deleted. When it is zero there are no records to
            // pass on, so recordDAO is not called.
            int count = ps.executeUpdate();
            close(ps);

            ps = getConn().prepareStatement("DELETE FROM shared_folder_users WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUid.get());
            ps.executeUpdate();
            close(ps);

            ps = getConn().prepareStatement("DELETE FROM shared_folder_team WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUid.get());
            ps.executeUpdate();
            close(ps);

            // The folder row is deleted last, after the record, user and team rows that refer to
            // its UID.
            ps = getConn().prepareStatement("DELETE FROM shared_folder WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUid.get());
            ps.executeUpdate();
            close(ps);

            if (count > 0){
                result.add(recordDAO.deleteRecordsIfNeeded(recordsToCheck));
            }
        }
        catch (SQLException e) {
            Logger.log(TeamDAO.class, "error delete sharedFolderUid: ", sharedFolderUid);
            // On failure the result still names the folder, even if no row was removed, and the
            // later deletes in the sequence are skipped.
            return  result;
            } finally {
            close(rs);
            close(ps);
        }
        return result;
    }

    /**
     * Clears the folder's two flags instead of deleting the row, then lets
     * deleteSharedFolderIfNeeded decide whether the folder should go. For example, if the update
     * hits one row and no team_shared_folder row names the folder, the now-null manage_users fails
     * both checks and the folder is deleted with its children. When no row matched or the update
     * failed, an empty RemovedDTO is returned.
     */
    public RemovedDTO removeMetaData(SharedFolderUID sharedFolderUid) {
        Logger.log(SharedFolderDAO.class, "remove sharedFolderUid: ", sharedFolderUid);

        PreparedStatement ps = null;
        ResultSet rs = null;
        int count = 0;
        try {
            ps = getConn().prepareStatement("UPDATE shared_folder SET manage_users=null, manage_records=null WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUid.get());
            count = ps.executeUpdate();
        }
        catch (SQLException e) {
            Logger.log(TeamDAO.class, "error removing sharedFolderUid: ", sharedFolderUid);
        } finally {
            close(rs);
            close(ps);
        }

        if (count > 0) {
            Set<SharedFolderUID> sharedFoldersToCheck = new HashSet<>();
            sharedFoldersToCheck.add(sharedFolderUid);
            return deleteSharedFolderIfNeeded(sharedFoldersToCheck);
        }
        return new RemovedDTO();
    }

    /**
     * Keeps a folder when its own row still has manage_users set or when any team_shared_folder
     * row names it, and deletes it otherwise. A UID with no shared_folder row at all also fails
     * the first check.
     */
    protected RemovedDTO deleteSharedFolderIfNeeded(Set<SharedFolderUID> sharedFoldersToCheck){
        Set<SharedFolderUID> sharedFoldersToDelete = new HashSet<>();
        PreparedStatement psDirectMember = null;
        PreparedStatement psTeamMember = null;
        ResultSet rs = null;
        try {
            psDirectMember = getConn().prepareStatement("SELECT shared_folder_uid FROM shared_folder WHERE shared_folder_uid=? AND manage_users IS NOT NULL");
            psTeamMember = getConn().prepareStatement("SELECT shared_folder_uid FROM team_shared_folder WHERE shared_folder_uid=? limit 1");
            for (SharedFolderUID sharedFolderUID: sharedFoldersToCheck) {
                psDirectMember.setString(1, sharedFolderUID.get());
                rs = psDirectMember.executeQuery();
                // The team query runs only after the direct check finds nothing, and limit 1 is
                // enough because only the existence of a row matters.
                if (!rs.next()){
                    close(rs);
                    psTeamMember.setString(1, sharedFolderUID.get());
                    rs = psTeamMember.executeQuery();
                    if (!rs.next()){
                        sharedFoldersToDelete.add(sharedFolderUID);
                    }
                }
                close(rs);
            }
        }
        catch (SQLException e) {
            // If a check fails partway through, the folders already marked are still deleted
            // below, after the finally block.
            Logger.log(SharedFolderDAO.class, e);
        }
        finally {
            close(rs);
            close(psDirectMember);
            close(psTeamMember);
        }

        // The result starts with every folder marked for deletion and an empty second set, and
        // each delete's result is then merged into it.
        RemovedDTO result = new RemovedDTO(sharedFoldersToDelete, new HashSet<>());
        for (SharedFolderUID sharedFolderUid: sharedFoldersToDelete) {
            result.add(delete(sharedFolderUid));
        }
        return  result;
    }

    /**
     * Brings the local table in line with a received list: each stored folder UID missing from
     * sharedFoldersReceived is deleted with its children. For example, stored A, B, C and received
     * A, C delete only B. If reading the stored UIDs fails, only those read so far are compared.
     * The RemovedDTO returned by each delete is discarded.
     */
    public void deleteOtherSharedFolders(Collection<SharedFolderUID> sharedFoldersReceived){
        Set<SharedFolderUID> existingSharedfolders = new HashSet<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getConn().prepareStatement("SELECT shared_folder_uid FROM shared_folder");
            rs = ps.executeQuery();
            while (rs.next()) {
                existingSharedfolders.add(new SharedFolderUID(rs.getString("shared_folder_uid")));
            }
            close(ps);
        }
        catch (SQLException e) {
            Logger.log(SharedFolderDAO.class, "error getting shared folders", e);
        } finally {
            close(rs);
            close(ps);
        }

        for(SharedFolderUID sharedFolderUID : existingSharedfolders) {
            if (!sharedFoldersReceived.contains(sharedFolderUID)){
                delete(sharedFolderUID);
            }
        }
    }

    /**
     * Deletes each user row of the folder whose decrypted email, wrapped as an EmailID, is not in
     * sfUsersReceived, so the match depends on EmailID equality. Any failure, including one while
     * decrypting, stops the scan, and rows deleted before it stay deleted.
     */
    public void removeOtherUsers(SharedFolderUID sharedFolderUID, Set<EmailID> sfUsersReceived) {
        PreparedStatement ps = null;
        PreparedStatement psRemoveUser = null;
        ResultSet rs = null;
        try {
            psRemoveUser = getConn().prepareStatement("DELETE FROM shared_folder_users WHERE pk=?");
            ps = getConn().prepareStatement("SELECT pk, encrypted_email FROM shared_folder_users WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUID.get());
            rs = ps.executeQuery();
            while (rs.next()) {
                if (!sfUsersReceived.contains(new EmailID(getAtRestEncrypter().decryptString(rs.getBytes("encrypted_email"))))) {
                    psRemoveUser.setInt(1, rs.getInt("pk"));
                    // The delete runs while the select's result set is still open on the same
                    // connection.
                    psRemoveUser.execute();
                }
            }
            close(ps);
        }
        catch (Exception e) {
            Logger.log(SharedFolderDAO.class, "error removing users", e);
        } finally {
            close(rs);
            close(ps);
            close(psRemoveUser);
        }
    }

    /**
     * Applies the same reconciliation to teams. It compares the plain team_uid values wrapped in
     * TeamUID, so nothing is decrypted.
     */
    public void removeOtherTeams(SharedFolderUID sharedFolderUID, Set<TeamUID> sfTeamsReceived) {
        PreparedStatement ps = null;
        PreparedStatement psRemoveTeam = null;
        ResultSet rs = null;
        try {
            psRemoveTeam = getConn().prepareStatement("DELETE FROM shared_folder_team WHERE shared_folder_uid=? AND team_uid=?");
            ps = getConn().prepareStatement("SELECT team_uid FROM shared_folder_team WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUID.get());
            rs = ps.executeQuery();
            while (rs.next()) {
                if (!sfTeamsReceived.contains(new TeamUID(rs.getString("team_uid")))) {
                    psRemoveTeam.setString(1, sharedFolderUID.get());
                    // The folder UID is bound again on each delete, together with the team UID
                    // read from the current row.
                    psRemoveTeam.setString(2, rs.getString("team_uid"));
                    psRemoveTeam.execute();
                }
            }
            close(ps);
        }
        catch (SQLException e) {
            Logger.log(SharedFolderDAO.class, "error removing teams", e);
        } finally {
            close(rs);
            close(ps);
            close(psRemoveTeam);
        }
    }

    /**
     * Removes the record links that are not in sfRecordsReceived and remembers the UID of each one
     * removed.
     */
    public void removeOtherRecords(SharedFolderUID sharedFolderUID, Set<RecordUID> sfRecordsReceived){
        Set<RecordUID> recordsToCheck = new HashSet<>();
        PreparedStatement ps = null;
        PreparedStatement psRemoveTeam = null;
        ResultSet rs = null;
        try {
            psRemoveTeam = getConn().prepareStatement("DELETE FROM shared_folder_record WHERE shared_folder_uid=? AND record_uid=?");
            ps = getConn().prepareStatement("SELECT record_uid FROM shared_folder_record WHERE shared_folder_uid=?");
            ps.setString(1, sharedFolderUID.get());
            rs = ps.executeQuery();
            while (rs.next()) {
                RecordUID recordUID = new RecordUID(rs.getString("record_uid"));
                if (!sfRecordsReceived.contains(recordUID)) {
                    psRemoveTeam.setString(1, sharedFolderUID.get());
                    psRemoveTeam.setString(2, recordUID.get());
                    psRemoveTeam.execute();
                    recordsToCheck.add(recordUID);
                }
            }
            close(ps);
        }
        catch (SQLException e) {
            Logger.log(SharedFolderDAO.class, "error removing teams", e);
        } finally {
            close(rs);
            close(ps);
            close(psRemoveTeam);
        }
        // Runs after the finally block, so it also sees links removed before an exception. When no
        // link was removed, it receives an empty set.
        recordDAO.deleteRecordsIfNeeded(recordsToCheck);
    }

    /**
     * Builds the folder from the caller's current row without moving the cursor, then fills its
     * lists with three more queries. Each loader catches its own failures, so a failing child
     * query leaves that list partly or wholly empty, but the folder is still returned. Null comes
     * back only when reading or decrypting this row, or building the folder, throws.
     */
    private SharedFolder assembleSharedFolder(ResultSet rs) {
        SharedFolderUID sharedFolderUID = null;
        try {
            sharedFolderUID = new SharedFolderUID(rs.getString("shared_folder_uid"));
            SharedFolder sharedFolder = new SharedFolder(
                    sharedFolderUID,
                    getAtRestEncrypter().decrypt(rs.getBytes("encrypted_shared_folder_key")),
                    rs.getLong("revision"),
                    getAtRestEncrypter().decryptString(rs.getBytes("encrypted_name")));

            loadTeams(sharedFolder);
            loadUsers(sharedFolder);
            loadRecords(sharedFolder);
            return sharedFolder;
        } catch (Exception e) {
            Logger.log(SharedFolderDAO.class, sharedFolderUID, e);
            return null;
        }
    }

    /**
     * Adds one team per link row and decrypts each name. Teams keep the query's ORDER BY name
     * order and are not sorted again afterwards, unlike users and records.
     */
    private void loadTeams(SharedFolder sharedFolder) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getConn().prepareStatement("SELECT team_uid, name, manage_users, manage_records FROM shared_folder_team WHERE shared_folder_uid = ? ORDER BY name");
            ps.setString(1, sharedFolder.getSharedFolderUID().get());

            rs = ps.executeQuery();
            while (rs.next()) {
                sharedFolder.getTeams().add(new SharedFolderTeamDTO(
                        sharedFolder.getSharedFolderUID(),
                        getAtRestEncrypter().decryptString(rs.getBytes("name")),
                        new TeamUID(rs.getString("team_uid")),
                        new CanManageUsers(rs.getBoolean("manage_users")),
                        new CanManageRecords(rs.getBoolean("manage_records"))));
            }
        } catch (Exception ex) {
            Logger.log(SharedFolderDAO.class, "Exception loading all shared folder users: ", ex);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Adds one user per row with the email decrypted into an EmailID. Rows added before an
     * exception stay in the list, unsorted.
     */
    private void loadUsers(SharedFolder sharedFolder) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "select encrypted_email, manage_users, manage_records from shared_folder_users where shared_folder_uid=?";
            ps = getConn().prepareStatement(query);
            ps.setString(1, sharedFolder.getSharedFolderUID().get());

            rs = ps.executeQuery();
            while (rs.next()) {
                // The constructor takes the manage_records flag before the manage_users flag, the
                // reverse of the column order in the query.
                sharedFolder.getUsers().add( new SharedFolderUserDTO(
                        sharedFolder.getSharedFolderUID(),
                        new EmailID(getAtRestEncrypter().decryptString(rs.getBytes("encrypted_email"))),
                        new CanManageRecords(rs.getBoolean("manage_records")),
                        new CanManageUsers(rs.getBoolean("manage_users"))));
            }
            // Sorting uses the natural ordering of SharedFolderUserDTO.
            Collections.sort(sharedFolder.getUsers());
        } catch (Exception ex) {
            Logger.log(SharedFolderDAO.class, "Exception loading all shared folder users: ", sharedFolder, ex);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * The folder UID is read back from each row instead of taken from the folder; the where clause
     * makes the two equal.
     */
    private void loadRecords(SharedFolder sharedFolder) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "select sfr.shared_folder_uid, sfr.record_uid, sfr.can_edit, sfr.can_reshare" +
                    " from shared_folder_record sfr where sfr.shared_folder_uid=?";
            ps = getConn().prepareStatement(query);
            ps.setString(1, sharedFolder.getSharedFolderUID().get());

            rs = ps.executeQuery();
            while (rs.next()) {
                // The arguments go in the order folder UID, record UID, can_reshare as CanShare,
                // then can_edit as CanEdit.
                sharedFolder.getRecords().add(new SharedFolderRecordDTO(new SharedFolderUID(rs.getString("shared_folder_uid")),
                        new RecordUID(rs.getString("record_uid")), new CanShare(rs.getBoolean("can_reshare")),
                        new CanEdit(rs.getBoolean("can_edit"))));
            }
            // Records are sorted by the natural ordering of SharedFolderRecordDTO once all rows
            // are read.
            Collections.sort(sharedFolder.getRecords());
        } catch (Exception ex) {
            Logger.log(SharedFolderDAO.class, "Exception loading all shared folder records: ", ex);
        } finally {
            close(rs);
            close(ps);
        }
    }
}
