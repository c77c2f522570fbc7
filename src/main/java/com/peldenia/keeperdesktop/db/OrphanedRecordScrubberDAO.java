/*
 * Deletes every row of the record table whose record_uid is the empty string. scrub hands the
 * delete to ThreadUtilities.lockAndRun and returns its Boolean result; deleteRecord reports false
 * only when the statement throws SQLException, after logging it.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class OrphanedRecordScrubberDAO extends DAO {

    public OrphanedRecordScrubberDAO(Database database) {
        super(database);
    }

    public boolean scrub() {
        return (Boolean) ThreadUtilities.lockAndRun(new LockMethod<Boolean>() {
            @Override
            public Boolean run() {
                return deleteRecord();
            }
        }, false);
    }

    /**
     * Returns true even when no rows matched, because the update count is not checked.
     */
    private boolean deleteRecord(){
        boolean result;

        PreparedStatement ps = null;
        try {
            ps = getConn().prepareStatement("DELETE FROM record WHERE record_uid = ''");
            ps.executeUpdate();
            result = true;
        } catch (SQLException ex) {
            Logger.log(OrphanedRecordScrubberDAO.class, "Error deleting orphaned record: ", ex);
            result = false;
        } finally{
            close(ps);
        }

        return result;
    }
}
