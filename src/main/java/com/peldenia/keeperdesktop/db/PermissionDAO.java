/*
 * Answers permission questions about records and shared folders by running fixed SQL lookups
 * against the local database held by the DAO base class. Each record check tries up to three
 * sources in order: the record's own metadata row, then a shared folder that holds the record,
 * then a team linked to such a folder. Each shared-folder check tries the folder's own flags, then
 * a linked team. The first source that finds a row wins and is returned as a PermissionDTO naming
 * where the right came from, and addPermissions writes that source into a JSON object. The boolean
 * and typesafe wrappers only test whether such a DTO was found.
 */
package com.peldenia.keeperdesktop.db;

import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.CanView;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PermissionDAO extends DAO {

    public PermissionDAO(Database db) {
        super(db);
    }

    /**
     * True when a single source grants both edit and share. Two sources that each grant one right
     * do not count, because getCanEditAndShare requires both flags in the same row.
     */
    public boolean canEditAndShare(RecordUID uid) {
        return getCanEditAndShare(uid) != null;
    }

    /**
     * The same three-source lookup as getCanEdit, reduced to a CanEdit flag. The source of the
     * right is dropped; callers that need it use getCanEdit directly.
     */
    public CanEdit canEdit(RecordUID uid) {
        return new CanEdit(getCanEdit(uid) != null);
    }

    public CanShare canShare(RecordUID uid) {
        return new CanShare(getCanShare(uid) != null);
    }

    /**
     * Needs only some record_meta_data row for the record, with no flag conditions. A record
     * reachable only through a shared folder or team therefore gives false.
     */
    public boolean canRemove(RecordUID uid) {
        return getNativePermission("SELECT record_uid FROM record_meta_data WHERE record_uid=?", uid.get()) != null;
    }

    /**
     * Delegates to the restrict-view chain, not to getCanView. A record seen only through a team
     * with restrict_view set therefore yields a false CanView.
     */
    public CanView canView(RecordUID uid) {
        return new CanView(getCanRestrictPasswordView(uid) != null);
    }

    public boolean canManageRecordsAndUsers(SharedFolderUID uid) {
        return getCanManageRecordsAndUsers(uid) != null;
    }

    /**
     * Folder checks use only two sources: the folder's own row, then a team linked to it.
     */
    public CanManageRecords canManageRecords(SharedFolderUID uid) {
        return new CanManageRecords(getCanManageRecords(uid) != null);
    }

    public CanManageUsers canManageUsers(SharedFolderUID uid) {
        return new CanManageUsers(getCanManageUsers(uid) != null);
    }

    /*****************************************************************************************************************
     *************************************       Restrict Password View       ****************************************
     ****************************************************************************************************************/
    private PermissionDTO getCanRestrictPasswordView(RecordUID uid) {
        // A record_meta_data row for the record, with no flag conditions, is enough for the first
        // step. The DTO returned here has neither a folder nor a team set.
        PermissionDTO permission = getNativePermission("SELECT record_uid FROM record_meta_data WHERE record_uid=?", uid.get());
        if (permission == null) {
            // Only shared folder rows whose manage_users column is not null count in this step.
            // LIMIT 1 keeps the first matching folder when the record sits in several.
            permission = getSharedFolderPermission("SELECT shared_folder_uid FROM shared_folder_record JOIN shared_folder USING (shared_folder_uid) WHERE manage_users IS NOT NULL AND record_uid=? LIMIT 1", uid.get());
        }

        if (permission == null) {
            // The team step adds restrict_view=0. This is the only difference from getCanView, so
            // a team that restricts viewing cannot grant the right here.
            permission = getSharedFolderAndTeamPermission("SELECT shared_folder_uid, team_uid FROM shared_folder_record JOIN team_shared_folder USING (shared_folder_uid) JOIN team USING (team_uid) WHERE restrict_view=0 AND record_uid=? LIMIT 1", uid.get());
        }

        return permission;
    }

    /*****************************************************************************************************************
     **************************************       Password View Only       *******************************************
     ****************************************************************************************************************/
    public PermissionDTO getCanView(RecordUID uid) {
        PermissionDTO permission = getNativePermission("SELECT record_uid FROM record_meta_data WHERE record_uid=?", uid.get());
        if (permission == null) {
            permission = getSharedFolderPermission("SELECT shared_folder_uid FROM shared_folder_record JOIN shared_folder USING (shared_folder_uid) WHERE manage_users IS NOT NULL AND record_uid=? LIMIT 1", uid.get());
        }

        if (permission == null) {
            permission = getSharedFolderAndTeamPermission("SELECT shared_folder_uid, team_uid FROM shared_folder_record JOIN team_shared_folder USING (shared_folder_uid) JOIN team USING (team_uid) WHERE record_uid=? LIMIT 1", uid.get());
        }

        return permission;
    }

    /*****************************************************************************************************************
     ****************************************       Can Edit And Share       *******************************************
     ****************************************************************************************************************/
    public PermissionDTO getCanEditAndShare(RecordUID uid) {
        // Both flags must be set in the same metadata row. For example, a row with can_edit=1 and
        // can_share=0 fails this step, and the lookup falls through to the shared folder query.
        PermissionDTO permission = getNativePermission("SELECT record_uid FROM record_meta_data WHERE can_edit=1 AND can_share=1 AND record_uid=?", uid.get());
        if (permission == null) {
            permission = getSharedFolderPermission("SELECT shared_folder_uid FROM shared_folder_record JOIN shared_folder USING (shared_folder_uid) WHERE manage_users IS NOT NULL AND can_edit=1 AND can_reshare=1 AND record_uid=? LIMIT 1", uid.get());
        }

        if (permission == null) {
            // The team must restrict neither editing nor sharing. In addition, the folder's record
            // row must carry both can_edit and can_reshare.
            permission = getSharedFolderAndTeamPermission("SELECT shared_folder_uid, team_uid FROM shared_folder_record JOIN team_shared_folder USING (shared_folder_uid) JOIN team USING (team_uid) WHERE restrict_edit=0 AND restrict_share=0 AND can_edit=1 AND can_reshare=1 AND record_uid=? LIMIT 1", uid.get());
        }

        return permission;
    }

    /*****************************************************************************************************************
     *******************************************       Can Edit       ************************************************
     ****************************************************************************************************************/
    public PermissionDTO getCanEdit(RecordUID uid) {
        // Edit-only version of the chain. Folder rows need only can_edit=1, and teams need only
        // restrict_edit=0.
        PermissionDTO permission = getNativePermission("SELECT record_uid FROM record_meta_data WHERE can_edit=1 AND record_uid=?", uid.get());
        if (permission == null) {
            permission = getSharedFolderPermission("SELECT shared_folder_uid FROM shared_folder_record JOIN shared_folder USING (shared_folder_uid) WHERE manage_users IS NOT NULL AND can_edit=1 AND record_uid=? LIMIT 1", uid.get());
        }

        if (permission == null) {
            permission = getSharedFolderAndTeamPermission("SELECT shared_folder_uid, team_uid FROM shared_folder_record JOIN team_shared_folder USING (shared_folder_uid) JOIN team USING (team_uid) WHERE restrict_edit=0 AND can_edit=1 AND record_uid=? LIMIT 1", uid.get());
        }

        return permission;
    }

    /*****************************************************************************************************************
     ****************************************       Can Share       **************************************************
     ****************************************************************************************************************/
    public PermissionDTO getCanShare(RecordUID uid) {
        // Sharing is stored as can_share in metadata rows but as can_reshare in folder rows. Teams
        // must also have restrict_share=0.
        PermissionDTO permission = getNativePermission("SELECT record_uid FROM record_meta_data WHERE can_share=1 AND record_uid=?", uid.get());
        if (permission == null) {
            permission = getSharedFolderPermission("SELECT shared_folder_uid FROM shared_folder_record JOIN shared_folder USING (shared_folder_uid) WHERE manage_users IS NOT NULL AND can_reshare=1 AND record_uid=? LIMIT 1", uid.get());
        }

        if (permission == null) {
            permission = getSharedFolderAndTeamPermission("SELECT shared_folder_uid, team_uid FROM shared_folder_record JOIN team_shared_folder USING (shared_folder_uid) JOIN team USING (team_uid) WHERE restrict_share=0 AND can_reshare=1 AND record_uid=? LIMIT 1", uid.get());
        }

        return permission;
    }
    
    /*****************************************************************************************************************
     ***************************       Manage Records and Manage Users       *****************************************
     ****************************************************************************************************************/
    public PermissionDTO getCanManageRecordsAndUsers(SharedFolderUID uid) {
        // The first step reads the folder's own manage flags. Both must equal 1 in the same row.
        PermissionDTO permission = getNativePermission("SELECT shared_folder_uid FROM shared_folder WHERE manage_users=1 AND manage_records=1 AND shared_folder_uid=?", uid.get());
        if (permission == null) {
            // A match here yields a DTO holding only the team UID, which addPermissions writes out
            // as from_team_uid.
            permission = getTeamPermission("SELECT team_uid FROM shared_folder "
                    + " JOIN shared_folder_team USING (shared_folder_uid) "
                    + "JOIN team USING (team_uid)  "
                    + "WHERE shared_folder_team.manage_users=1 AND shared_folder_team.manage_records=1 AND shared_folder_uid=? LIMIT 1",
                    uid.get());
        }
        return permission;
    }

    /*****************************************************************************************************************
     *****************************************       Manage Records       ********************************************
     ****************************************************************************************************************/
    public PermissionDTO getCanManageRecords(SharedFolderUID uid) {
        PermissionDTO permission = getNativePermission("SELECT shared_folder_uid FROM shared_folder WHERE manage_records=1 AND shared_folder_uid=?", uid.get());
        if (permission == null) {
            permission = getTeamPermission("SELECT team_uid FROM shared_folder "
                    + " JOIN shared_folder_team USING (shared_folder_uid) "
                    + "JOIN team USING (team_uid) "
                    + " WHERE shared_folder_team.manage_records=1 AND shared_folder_uid=? LIMIT 1",
                    uid.get());
        }
        return permission;
    }

    /*****************************************************************************************************************
     *******************************************       Manage Users       ********************************************
     ****************************************************************************************************************/
    public PermissionDTO getCanManageUsers(SharedFolderUID uid) {
        // Same shape as getCanManageRecords, but it tests manage_users instead of manage_records.
        PermissionDTO permission = getNativePermission("SELECT shared_folder_uid FROM shared_folder WHERE manage_users=1 AND shared_folder_uid=?", uid.get());
        if (permission == null) {
            permission = getTeamPermission("SELECT team_uid FROM shared_folder "
                    + " JOIN shared_folder_team USING (shared_folder_uid) "
                    + "JOIN team USING (team_uid)  "
                    + "WHERE shared_folder_team.manage_users=1 AND shared_folder_uid=? LIMIT 1",
                    uid.get());
        }
        return permission;
    }

    /*****************************************************************************************************************
     ***************************************       Can Remove User       *********************************************
     ****************************************************************************************************************/
    public int canRemoveUser(SharedFolderUID uid) {
        PreparedStatement pst = null;
        ResultSet rs = null;

        int count = 0;
        try {
            pst = getConn().prepareStatement(
                    "SELECT count(*) FROM shared_folder "
                    + " JOIN shared_folder_users USING (shared_folder_uid) "
                    + "WHERE shared_folder_users.manage_users=1 AND shared_folder_users.manage_records=1 AND shared_folder_uid=?");
            pst.setString(1, uid.get());
            rs = pst.executeQuery();

            if (rs.next()) {
                count += rs.getInt(1);
                if (count > 1) {
                    return count;
                }
            }

            // The first result set and statement are closed before the variables are reused. The
            // finally block only closes the second pair.
            close(rs);
            close(pst);

            pst = getConn().prepareStatement(
                    "SELECT count(*) FROM shared_folder "
                    + " JOIN shared_folder_team USING (shared_folder_uid) "
                    + "WHERE shared_folder_team.manage_users=1 AND shared_folder_team.manage_records=1 AND shared_folder_uid=?");
            pst.setString(1, uid.get());
            rs = pst.executeQuery();

            if (rs.next()) {
                count += rs.getInt(1);
            }

        } catch (SQLException e) {
            Logger.log(PermissionDAO.class, uid, e);
        } finally {
            close(rs);
            close(pst);
        }

        return count;
    }

    /**
     * Returns a DTO with both fields null when the query finds any row, or null when it finds
     * none. An SQLException is logged and also yields null, so a failed query reads the same as a
     * missing permission.
     */
    private PermissionDTO getNativePermission(String sql, String uid) {
        PreparedStatement pst = null;
        ResultSet rs = null;

        try {
            pst = getConn().prepareStatement(sql);
            pst.setString(1, uid);
            rs = pst.executeQuery();
            if (rs.next()) {
                return new PermissionDTO(null, null);
            }

        } catch (SQLException e) {
            Logger.log(PermissionDAO.class, sql, uid, e);
        } finally {
            close(rs);
            close(pst);
        }
        return null;
    }

    /**
     * The caller's SQL must select a shared_folder_uid column, since this method reads the value
     * by that name. Only the first row is used.
     */
    private PermissionDTO getSharedFolderPermission(String sql, String uid) {
        PreparedStatement pst = null;
        ResultSet rs = null;

        try {
            pst = getConn().prepareStatement(sql);
            pst.setString(1, uid);
            rs = pst.executeQuery();
            if (rs.next()) {
                return new PermissionDTO(new SharedFolderUID(rs.getString("shared_folder_uid")), null);
            }

        } catch (SQLException e) {
            Logger.log(PermissionDAO.class, sql, uid, e);
        } finally {
            close(rs);
            close(pst);
        }
        return null;
    }

    /**
     * The SQL must select a team_uid column. The DTO carries the team alone, with no folder.
     */
    private PermissionDTO getTeamPermission(String sql, String uid) {
        PreparedStatement pst = null;
        ResultSet rs = null;

        try {
            pst = getConn().prepareStatement(sql);
            pst.setString(1, uid);
            rs = pst.executeQuery();
            if (rs.next()) {
                return new PermissionDTO(null, new TeamUID(rs.getString("team_uid")));
            }

        } catch (SQLException e) {
            Logger.log(PermissionDAO.class, sql, uid, e);
        } finally {
            close(rs);
            close(pst);
        }
        return null;
    }

    /**
     * The SQL must select both shared_folder_uid and team_uid. The resulting DTO records that the
     * right came through a team's link to a folder.
     */
    private PermissionDTO getSharedFolderAndTeamPermission(String sql, String uid) {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = getConn().prepareStatement(sql);
            pst.setString(1, uid);
            rs = pst.executeQuery();

            if (rs.next()) {
                return new PermissionDTO(new SharedFolderUID(rs.getString("shared_folder_uid")), new TeamUID(rs.getString("team_uid")));
            }

        } catch (SQLException e) {
            Logger.log(PermissionDAO.class, sql, uid, e);
        } finally {
            close(rs);
            close(pst);
        }
        return null;
    }

    /**
     * Tells which source granted a permission. Both fields null means the record's or folder's own
     * row granted it. Folder only means a shared folder granted it, folder plus team means a team
     * linked to a folder, and team only means a team on a shared folder.
     */
    public class PermissionDTO {

        private final SharedFolderUID sf;
        private final TeamUID team;

        public PermissionDTO(SharedFolderUID sf, TeamUID team) {
            this.sf = sf;
            this.team = team;
        }

        public SharedFolderUID getSharedFolderUID() {
            return sf;
        }

        public TeamUID getTeamUID() {
            return team;
        }
    }

    /**
     * Does nothing for a null DTO or for a direct grant, where both fields are null. A folder
     * source writes shared_folder_uid, plus team_uid when a team is set. A team-only source writes
     * from_team_uid instead.
     */
    public void addPermissions(PermissionDTO dto, JSONObject object) {
        try {
            if (dto != null) {
                if (dto.getSharedFolderUID() != null) {
                    object.put("shared_folder_uid", dto.getSharedFolderUID().get());
                    if (dto.getTeamUID() != null) {
                        object.put("team_uid", dto.getTeamUID().get());
                    }
                } else if (dto.getTeamUID() != null) {
                    object.put("from_team_uid", dto.getTeamUID().get());
                }

            }
        } catch (JSONException e) {
            Logger.log(PermissionDAO.class, "error adding permission", e);
        }
    }

    /**
     * True only if the record's metadata row has owner=1. A missing row or a query error gives
     * false.
     */
    public boolean isOwner(RecordUID uid) {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = getConn().prepareStatement("SELECT record_uid FROM record_meta_data WHERE owner=1 AND record_uid=?");
            pst.setString(1, uid.get());
            rs = pst.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            Logger.log(PermissionDAO.class, e);
        } finally {
            close(rs);
            close(pst);
        }
        return false;
    }

    /**
     * Checks the folder's own manage flags first, then a team join. It returns true on the first
     * query that finds a row, and false otherwise or on error.
     */
    public boolean canDeleteSharedFolder(SharedFolderUID uid) {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = getConn().prepareStatement("SELECT shared_folder_uid FROM shared_folder WHERE shared_folder_uid=? AND manage_users = 1 AND manage_records = 1");
            pst.setString(1, uid.get());
            rs = pst.executeQuery();
            if (rs.next()) {
                return true;
            }

            // The first pair is closed here so the variables can hold the second query. Only the
            // latest pair reaches the finally block.
            rs.close();
            pst.close();

            pst = getConn().prepareStatement("SELECT shared_folder_uid FROM shared_folder_team JOIN team_shared_folder USING (shared_folder_uid) WHERE shared_folder_uid=? AND manage_users = 1 AND manage_records = 1");
            pst.setString(1, uid.get());
            rs = pst.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            Logger.log(PermissionDAO.class, e);
        } finally {
            close(rs);
            close(pst);
        }
        return false;
    }
}
