/*
 * Manages a queue of records whose key needs to be changed, kept in the record_update_needed
 * table. getRecordsWhoseKeyNeedsToBeChanged returns at most one queued record that is not also
 * listed in remove_record. getKeyType reports the key_type stored for a queued record, and
 * removeRecord takes a record off the queue. A caller repeats fetch, process and remove until the
 * fetch returns an empty list; the fetch has no ordering, so a record that is never removed can
 * come back on later fetches. SQL errors are logged and become an empty list, no change, or -1.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecordUpdateNeededDAO extends DAO {

  public RecordUpdateNeededDAO(Database database) {
    super(database);
  }

  /**
   * This method will only get a single record, the returned list holds at most one entry.  Calling this method
   * multiple times is recommended until the returned list is empty.
   */
  public List<Record> getRecordsWhoseKeyNeedsToBeChanged() {
    List<Record> results = new ArrayList<Record>();
    PreparedStatement ps = null;

    ResultSet rs = null;
    try {
      // The LEFT JOIN with the null test skips queued records that also appear in remove_record,
      // and limit 1 caps the result at one row, so the while loop below runs at most once.
      ps = getConn().prepareStatement("SELECT record.record_uid, record.encrypted_data, encrypted_record_key, " +
              "revision, client_modified_time FROM record_update_needed " +
              "JOIN record USING (record_uid) LEFT JOIN remove_record USING (record_uid) " +
              "WHERE remove_record.record_uid is null limit 1");
      rs = ps.executeQuery();

      while (rs.next()) {
        // The record key is decrypted with the at-rest encrypter, and the data is decoded through
        // getJSON with the same encrypter; the values 2, false and null are passed unchanged for
        // every row.
        Record record = new Record(
                new RecordUID(rs.getString("record_uid")),
                database.getAtRestEncrypter().decrypt(rs.getBytes("encrypted_record_key")),
                rs.getLong("revision"),
                2,
                false,
                rs.getLong("client_modified_time"),
                null,
                getJSON(rs.getBytes("encrypted_data"), database.getAtRestEncrypter())
        );

        results.add(record);
      }
    } catch (SQLException e) {
      Logger.log(RecordUpdateNeededDAO.class, database.getAccountId(), e);
    } finally {
      close(rs);
      close(ps);
    }
    return results;
  }

  public void removeRecord(RecordUID recordUid) {
    PreparedStatement ps = null;
    try {
      ps = getConn().prepareStatement("DELETE FROM record_update_needed WHERE record_uid=?");
      ps.setString(1, recordUid.get());
      ps.executeUpdate();
    } catch (SQLException e) {
      Logger.log(RecordUpdateNeededDAO.class, recordUid, e);
    } finally {
      close(ps);
    }
  }

  public int getKeyType(RecordUID recordUid) {
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      ps = getConn().prepareStatement("SELECT r.key_type FROM record_update_needed r WHERE record_uid=? limit 1");
      ps.setString(1, recordUid.get());
      rs = ps.executeQuery();

      if (rs.next()) {
        return rs.getInt("key_type");
      }
    } catch (SQLException e) {
      Logger.log(RecordUpdateNeededDAO.class, database.getAccountId(), e);
    } finally {
      close(rs);
      close(ps);
    }
    // -1 is returned both when no queued row matches the UID and when the query fails, so callers
    // cannot tell these two cases apart.
    return -1;
  }
}
