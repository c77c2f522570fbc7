/*
 * Loads one record's metadata row (owner, can_share and can_edit) from the local database into a
 * RecordMetaDataDTO. Any exception is logged and null is returned, as it is when no row exists. A
 * caller therefore cannot tell a missing row from a failure.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.dto.RecordMetaDataDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.util.Logger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

@Singleton
public class RecordMetaDataDAO extends DAO {

    @Inject
    public RecordMetaDataDAO(Database db) {
        super(db);
    }
    
    public RecordMetaDataDTO getRecordMetaDataDto(RecordUID uid) {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            //reselecting the data from database
            String selectQuery = "SELECT record_uid, owner, can_share, can_edit FROM record_meta_data WHERE record_uid = ? ";
            pst = this.getConn().prepareStatement(selectQuery);
            pst.setString(1, uid.get());
            rs = pst.executeQuery();

            // Only the first row is read. The UID passed in is reused in the DTO instead of the
            // one read back from the row.
            if(rs.next()) {
                RecordMetaDataDTO recordMetaDataDTO = new RecordMetaDataDTO(uid,
                                        new CanEdit(rs.getBoolean("can_edit")),
                                        new CanShare(rs.getBoolean("can_share")),
                                        rs.getBoolean("owner"));
                return recordMetaDataDTO;
            }
        } catch (Exception ex) {
            // This catches Exception, not only SQLException, so a failure while building the DTO
            // also ends in a null result.
            Logger.log(RecordMetaDataDAO.class, "Exception retrieving record_meta_data: " + uid +  "   ", ex);
        } finally {
            close(rs);
            close(pst);            
        }
        
        return null;
    }
}
