/*
 * Looks up which shared folder a team is linked to by querying the team_shared_folder table
 * through the connection supplied by the DAO base class. getTeamSharedFolder binds the team id,
 * reads only the first matching row and wraps it, with the team id it was given, in a
 * TeamSharedFolderDTO. Both a missing row and any exception give null, and the finally block
 * closes the result set and statement whichever way the method exits.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.dto.TeamSharedFolderDTO;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Data  Access Object. This class handles all database calls for the
 * team_shared_folder table
 *
 */
public class TeamSharedFolderDAO extends DAO {

    public TeamSharedFolderDAO(Database database) {
        super(database);
    }

    /**
     * getTeamSharedFolder () SQL query
     * Fetches the shared folder linked to a team
     */
    public TeamSharedFolderDTO getTeamSharedFolder(TeamUID teamUID) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String query = "SELECT shared_folder_uid FROM team_shared_folder WHERE team_uid=?";
            ps = getConn().prepareStatement(query);
            ps.setString(1, teamUID.get());
            rs = ps.executeQuery();

            // Only the first row is used, so any further rows for the same team are ignored.
            if (!rs.next()) {
                return null;
            }
            TeamSharedFolderDTO teamSharedFolderDTO = new TeamSharedFolderDTO(teamUID, new SharedFolderUID(rs.getString("shared_folder_uid")));
            return teamSharedFolderDTO;
        } catch (Exception ex) {
            Logger.log(RecordMetaDataDAO.class,
                    "Exception retrieving ", teamUID, ex);
            // Callers get the same null for a failed query as for a team with no linked folder.
            return null;
        } finally {
            close(rs);
            close(ps);
        }
    }

}
