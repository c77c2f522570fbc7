/*
 * Keeps the local copy of records in a relational database through JDBC, spread over several
 * tables. The record table holds the working copy. server_record holds a snapshot of a record's
 * data taken before local edits. record_meta_data holds owner and permission flags, remove_record
 * holds pending removal marks, and record_update_needed holds pending key updates. Every key, data
 * and extra column passes through getAtRestEncrypter on write and read. Revision values select
 * rows: 0 marks rows for getRecordsToAdd, positive rows are reconciled and updated, and -1 rows
 * are skipped by the loaders and purged by cleanUp. Each method prepares its own statements on
 * getConn(), closes them in finally, and mostly logs SQL errors instead of throwing.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.dto.RecordDTO;
import com.peldenia.keeperdesktop.dto.RecordMetaDataDTO;
import com.peldenia.keeperdesktop.dto.RemovedDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * getConn, close, getAtRestEncrypter, getJSON and the database field used below are inherited, not
 * declared here.
 */
public class RecordDAO extends DAO {

	public RecordDAO(Database database) {
		super(database);
	}

	/**
	 * A record qualifies only if it has a meta-data row with owner=1, has no removal mark and has
	 * a revision other than -1; a record without a meta-data row fails owner=1 because the left
	 * join leaves owner null.
	 */
	public List<Record> loadOwnedRecords() {
		List<Record> allRecords = new ArrayList<Record>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			final String query =
					"select r.record_uid, r.encrypted_record_key, rmd.owner, r.encrypted_data, r.encrypted_extra, " +
							"r.version, r.revision, r.client_modified_time, r.shared from record r " +
							" left outer join record_meta_data rmd using (record_uid)" +
							" left outer join server_record sr using (record_uid)"+
							" left join remove_record rm using (record_uid)" +
							" where rm.record_uid is null" +
							" and r.revision > -1" +
							" and owner=1";

			ps = getConn().prepareStatement(query);
			rs = ps.executeQuery();

			while (rs.next()) {
				try {
					// The per-row try means one row that cannot be decrypted or parsed is logged
					// and skipped, and the rest of the list still loads.
					allRecords.add(assembeRecordDTO(rs));
				} catch (Exception e) {
					Logger.log(RecordDAO.class, "cant read record ",rs.getString("record_uid"), e);
				}

			}
		} catch (Exception ex) {
			Logger.log(RecordDAO.class, "Exception loading all records: ", ex);
		}
		finally {
			close(rs);
			close(ps);
		}

		return allRecords;
	}

    /**
     * The anti-join against remove_record skips records that are already marked, so each owned uid
     * gets at most one new mark; true means only that the insert ran without an SQLException.
     */
    public boolean deleteOwnRecords() {
        PreparedStatement ps = null;

        try {
            ps = getConn().prepareStatement("insert into remove_record (record_uid) " +
                    "select rm.record_uid from record_meta_data rm left join remove_record rr on " +
                    "rm.record_uid=rr.record_uid where rr.record_uid is null and rm.owner=1");
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            Logger.log(RecordDAO.class, "Error deleting owned records", e);
        } finally {
            close(ps);
        }

        return false;
    }

    /**
     * Unlike the loaders, this count includes rows with revision -1 or 0 as long as they carry no
     * removal mark; a query error also yields 0.
     */
    public int getNumRecords() {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = getConn().prepareStatement("SELECT COUNT(*) FROM record LEFT JOIN remove_record USING (record_uid) WHERE remove_record.record_uid IS null");
			rs = ps.executeQuery();

			if (!rs.next()) {
				return 0;
			} else {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			Logger.log(RecordDAO.class, "Error: Unable to get number records", e);
		} finally {
			close(rs);
			close(ps);
		}

		return 0;
	}

	/**
	 * Returns the marked uids whose meta-data owner flag equals the argument, for example
	 * owner=true returns only marks on records the user owns.
	 */
	public List<RecordUID> getRecordsToRemove(boolean owner) {

		List<RecordUID> recordsToRemove = new ArrayList<RecordUID>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// first delete anything that is not setup
			ps = getConn().prepareStatement("DELETE from remove_record where record_uid in (select record_uid from remove_record left join record_meta_data using (record_uid) where owner is null)");
			ps.executeUpdate();
			// ps is reused for the second query, so the first statement must be closed here or it
			// stays open until the connection closes.
			close(ps);

			ps = getConn().prepareStatement("select record_uid from remove_record join record_meta_data using (record_uid) where owner=?");
			ps.setBoolean(1,owner);
			rs = ps.executeQuery();

			while (rs.next()) {
				recordsToRemove.add(new RecordUID(rs.getString(1)));
			}

		} catch (SQLException e) {
			Logger.log(RecordDAO.class,database.getAccountId(),e);
		} finally {
			close(rs);
			close(ps);
		}
		return recordsToRemove;
	}

	/**
	 * Same filters as loadOwnedRecords but without the ownership condition, so shared-in records
	 * are included; the owner column is not selected because assembeRecordDTO never reads it.
	 */
	public Map<RecordUID,Record> loadAllRecords() {
		Map<RecordUID,Record> allRecords = new HashMap<RecordUID, Record>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			final String query =
					"select r.record_uid, r.encrypted_record_key, " +
							"r.encrypted_data, r.encrypted_extra," +
							" r.version, r.revision, r.client_modified_time, r.shared from record r " +
							" left outer join server_record sr using (record_uid)"+
							" left join remove_record rm using (record_uid)" +
							" where rm.record_uid is null" +
							" and r.revision > -1";

			ps = getConn().prepareStatement(query);
			rs = ps.executeQuery();

			while (rs.next()) {
				try {
					allRecords.put(new RecordUID(rs.getString("record_uid")),assembeRecordDTO(rs));
				} catch (Exception e) {
					Logger.log(RecordDAO.class, "cant read record ",rs.getString("record_uid"), e);
				}

			}
		} catch (Exception ex) {
			Logger.log(RecordDAO.class, "Exception loading all records: ", ex);
		}
		finally {
			close(rs);
			close(ps);
		}

		return allRecords;
	}

	/**
	 * Adds a removal mark for one uid; an SQLException, for example from a mark that already
	 * exists, is logged and false is returned.
	 */
	public boolean markForDelete(RecordUID recordUID) {
		PreparedStatement ps = null;
		try {

			ps = getConn().prepareStatement("insert into remove_record (record_uid) values (?)");
			ps.setString(1,recordUID.get());
			return ps.execute();
		} catch (SQLException e) {
			Logger.log(RecordDAO.class, "Error marking for delete: ", e);
		} finally {
			close(ps);
		}
		return false;
	}

	/**
	 * A uid is deleted only when it has no meta-data row and no shared_folder_record row. For
	 * example, a uid with no meta-data but one shared-folder link is kept, and a uid with neither
	 * is deleted and reported in the returned RemovedDTO.
	 */
	public RemovedDTO deleteRecordsIfNeeded(Set<RecordUID> recordsToCheck) {
		Set<RecordUID> recordsToDelete = new HashSet<RecordUID>();

		PreparedStatement psMetaData  = null;
		PreparedStatement psSharedFolderRecord  = null;
		ResultSet rs = null;

		try {
			psMetaData = getConn().prepareStatement("SELECT record_uid FROM record_meta_data WHERE record_uid=?");
			psSharedFolderRecord = getConn().prepareStatement("SELECT record_uid FROM shared_folder_record WHERE record_uid=? limit 1");

			for (RecordUID recordUid:recordsToCheck) {

				psMetaData.setString(1, recordUid.get());
				rs = psMetaData.executeQuery();

				// The shared-folder query runs only when the meta-data lookup found nothing, so a
				// record that still has meta-data costs a single query.
				if (!rs.next()) {
					// rs is reassigned to the second query's result set, so the first one is
					// closed before that.
					close(rs);
					psSharedFolderRecord.setString(1,recordUid.get());
					rs = psSharedFolderRecord.executeQuery();
					if (!rs.next()) {
						recordsToDelete.add(recordUid);
					}
				}
				close(rs);
			}

		} catch (SQLException e) {
			Logger.log(RecordDAO.class, e );
		} finally {
			close(rs);
			close(psMetaData);
			close(psSharedFolderRecord);
		}

		//do deletes
		for (RecordUID recordUid:recordsToDelete) {
			deleteRecord(recordUid);
		}

		return new RemovedDTO(recordsToDelete);
	}

	/**
	 * Delete a records and all references.
	 *
	 * @param recordUID
	 *            Record UID to be removed
	 */
	private void deleteRecord(RecordUID recordUID) {
		Logger.log(RecordDAO.class, "delete recordUid: ", recordUID);

		PreparedStatement ps = null;
		try {
			ps = getConn().prepareStatement("DELETE FROM record_update_needed WHERE record_uid =?");
			ps.setString(1, recordUID.get());
			ps.executeUpdate();
			close(ps);
			ps = getConn().prepareStatement("DELETE FROM record_meta_data WHERE record_uid =?");
			ps.setString(1,recordUID.get());
			ps.executeUpdate();
			close(ps);
			ps = getConn().prepareStatement("DELETE FROM shared_folder_record WHERE record_uid =?");
			ps.setString(1,recordUID.get());
			ps.executeUpdate();
			close(ps);
			ps = getConn().prepareStatement("DELETE FROM server_record WHERE record_uid=?");
			ps.setString(1,recordUID.get());
			ps.executeUpdate();
			close(ps);
			ps = getConn().prepareStatement("DELETE FROM record WHERE record_uid=?");
			ps.setString(1,recordUID.get());
			ps.executeUpdate();
		} catch (SQLException e) {
			Logger.log(RecordDAO.class, "error deleting recordUid: ", recordUID,e);
		} finally {
			close(ps);
		}

	}



	/**
	 * Remove the meta data of a record. The record itself is deleted only
	 * when no shared folder still references it.
	 * @param recordUid
	 *            Record UID to be removed
	 */
	public RemovedDTO removeRecordMetaData(RecordUID recordUid) {
		Logger.log(RecordDAO.class, "remove recordUid: ", recordUid);

		PreparedStatement ps = null;
		ResultSet rs = null;
		int count = 0;

		try {

			ps = getConn().prepareStatement("DELETE FROM record_meta_data WHERE record_uid=?");
			ps.setString(1, recordUid.get());
			count=ps.executeUpdate();

		} catch (SQLException e) {
			Logger.log(RecordDAO.class, "error removing recordUid: ", recordUid);
		} finally {
			close(rs);
			close(ps);
		}
		// The orphan check runs only when a meta-data row was actually deleted; an unknown uid or
		// a failed delete leaves count at 0 and returns an empty RemovedDTO.
		if (count > 0) {
			Set<RecordUID> recordsToCheck = new HashSet<RecordUID>();
			recordsToCheck.add(recordUid);
			return deleteRecordsIfNeeded(recordsToCheck);
		} else {
			return new RemovedDTO();
		}
	}


    /**
	 * Remove the pending removal mark of a record.
	 * @param recordUid
	 *            Record UID to be unmarked
	 */
	public RemovedDTO removeRecord(RecordUID recordUid) {
		Logger.log(RecordDAO.class, "remove recordUid: ", recordUid);

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
            ps = getConn().prepareStatement("DELETE FROM remove_record WHERE record_uid=?");
            ps.setString(1,recordUid.get());
            ps.executeUpdate();
		} catch (SQLException e) {
			Logger.log(RecordDAO.class, "error removing recordUid: ", recordUid);
		} finally {
			close(rs);
			close(ps);
		}
        // The result is always empty, even when a mark was deleted, so callers learn nothing about
        // what changed.
        return new RemovedDTO();
	}

	/**
	 * Each item is upserted: the insert is tried first, and any SQLException from it, such as a
	 * duplicate key, switches to an update of the same row. A failure on one item is caught inside
	 * the loop, so later items are still saved.
	 */
	public void saveMetaData(List<RecordMetaDataDTO> metaData) {
		PreparedStatement psUpdateMetaData = null;
		PreparedStatement psInsertMetaData = null;

		try {
			Connection conn = getConn();
			for (RecordMetaDataDTO recordMetaDataUpdateDTO : metaData) {
				try {
					Logger.log(RecordDAO.class, "saving record meta data: ", recordMetaDataUpdateDTO);
					int pos = 1;
					try {
							psInsertMetaData = conn
									.prepareStatement("insert into record_meta_data (owner, can_share, can_edit, record_uid) values (?,?,?,?)");
						psInsertMetaData.setBoolean(pos++,
								recordMetaDataUpdateDTO.isOwner());
						psInsertMetaData.setBoolean(pos++,
								recordMetaDataUpdateDTO.getCanShare().get());
						psInsertMetaData.setBoolean(pos++,
								recordMetaDataUpdateDTO.getCanEdit().get());
						psInsertMetaData.setString(pos++, recordMetaDataUpdateDTO.getRecordUID().get());
						psInsertMetaData.executeUpdate();
					} catch (SQLException ex) {
						// The failed insert may already have advanced pos, so it is reset before
						// the update binds from position 1.
						pos = 1;
						psUpdateMetaData = conn
								.prepareStatement("UPDATE record_meta_data SET owner=?, can_share=?, can_edit=? "
										+ "WHERE record_uid=?");

						psUpdateMetaData.setBoolean(pos++,
								recordMetaDataUpdateDTO.isOwner());
						psUpdateMetaData.setBoolean(pos++,
								recordMetaDataUpdateDTO.getCanShare().get());
						psUpdateMetaData.setBoolean(pos++,
								recordMetaDataUpdateDTO.getCanEdit().get());
						psUpdateMetaData.setString(pos++, recordMetaDataUpdateDTO.getRecordUID().get());
						psUpdateMetaData.executeUpdate();

					}
				} catch (Exception e) {
					// An SQLException whose message contains "unique" is dropped silently; every
					// other error for the item is logged together with the DTO.
					if (e.getMessage()!=null && e instanceof SQLException && e.getMessage().toLowerCase().contains("unique")) {

					} else {
						Logger.log(RecordDAO.class, "saving record meta data: ", recordMetaDataUpdateDTO, e);
					}
				} finally {
					close(psUpdateMetaData);
					// Setting the fields to null matters because psUpdate is assigned only on the
					// fallback path; without it, the next item's finally would close the previous
					// statement a second time.
					psUpdateMetaData=null;
					close(psInsertMetaData);
					psInsertMetaData=null;

				}

			}
		} catch (SQLException ex) {
			Logger.log(RecordDAO.class, ex);
		}

	}

	/**
	 * Inserts a bare record row carrying only the uid and the encrypted key. If the row already
	 * exists, the unique violation is ignored and the stored key is left unchanged. The key update
	 * is queued in every case, because keyUpdate runs after the try.
	 */
	public void requestKeyUpdate(RecordUID recordUID, byte[] recordKey, int type) {
		PreparedStatement ps = null;

		try {
			ps = getConn().prepareStatement("INSERT INTO record (record_uid, encrypted_record_key) values (?,?)");
			ps.setString(1, recordUID.get());
			ps.setBytes(2, getAtRestEncrypter().encrypt(recordKey));
			ps.executeUpdate();
		} catch (SQLException e) {
			if (!e.getMessage().toLowerCase().contains("unique")) {
				Logger.log(RecordDAO.class, "Error inserting record key ", recordUID, e);
			}
		} finally {
			close(ps);
		}
		keyUpdate(recordUID,type);
	}

	/**
	 * A unique-constraint error is taken to mean an update is already queued, so it is not logged.
	 */
	private void keyUpdate(RecordUID recordUID, int keyType) {
		PreparedStatement ps = null;

		try {
			ps = getConn().prepareStatement("INSERT INTO record_update_needed(record_uid, key_type) values (?,?)");
			ps.setString(1, recordUID.get());
			ps.setInt(2, keyType);
			ps.executeUpdate();
		} catch (SQLException e) {
			if (!e.getMessage().toLowerCase().contains("unique")) {
				Logger.log(RecordDAO.class, "Error inserting record ", recordUID, e);
			}
		} finally {
			close(ps);
		}
	}

	/**
	 * Returns the decrypted key bytes, or null when no row exists or any exception occurs.
	 */
	public byte[] getRecordKey(RecordUID recordUID) {
		PreparedStatement ps = null;

		ResultSet rs = null;
		try {
			ps =  getConn().prepareStatement("SELECT encrypted_record_key FROM record WHERE record_uid=?");
			ps.setString(1, recordUID.get());

			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				return getAtRestEncrypter().decrypt(rs.getBytes("encrypted_record_key"));
			}
		} catch (Exception ex) {
			Logger.log(RecordDAO.class, "Exception loading all shared folders: ", ex);
		}
		finally {
			close(rs);
			close(ps);
		}
		return null;
	}

	/**
	 * The inner join keeps only records that have a server_record snapshot, and of those only
	 * records with a positive revision and no removal mark. An SQLException while assembling any
	 * row ends the loop and returns the rows built so far.
	 */
	public List<Record> getRecordsToUpdate() {
		ArrayList<Record> recordsToUpdate = new ArrayList<Record>();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			final String query =
					"SELECT r.record_uid, r.encrypted_data, r.encrypted_extra, " +
							"r.revision, r.client_modified_time, r.shared, r.encrypted_record_key from server_record s " +
							"JOIN record r ON r.record_uid=s.record_uid " +
							"LEFT JOIN remove_record rm on r.record_uid=rm.record_uid " +
							"WHERE r.revision > 0 and rm.record_uid is null";

			ps = getConn().prepareStatement(query);
			rs = ps.executeQuery();
			while (rs.next()) {

				recordsToUpdate.add(assembeRecordDTO(rs));
			}

		} catch (SQLException ex) {
			Logger.log(RecordDAO.class, "Exception loading all server_record rows: ", ex);
		} finally {
			close(rs);
			close(ps);
		}

		return recordsToUpdate;
	}

	/**
	 * Columns are read by name, so every query passed in must select record_uid,
	 * encrypted_record_key, revision, shared, client_modified_time, encrypted_extra and
	 * encrypted_data. The version column is never read here; the fourth constructor argument is
	 * the constant 2.
	 */
	private Record assembeRecordDTO(ResultSet rs) throws SQLException {
		return new Record(new RecordUID(rs.getString("record_uid")),
				getAtRestEncrypter().decrypt(rs.getBytes("encrypted_record_key")),
				rs.getLong("revision"),
				2,
				rs.getBoolean("shared"),
				rs.getLong("client_modified_time"),
				getJSON(rs.getBytes("encrypted_extra"), getAtRestEncrypter()),
				getJSON(rs.getBytes("encrypted_data"), getAtRestEncrypter()));
	}

	/**
	 * Returns only rows with revision 0. Unlike the other loaders, this query does not exclude
	 * records that carry a removal mark.
	 */
	public List<Record> getRecordsToAdd() {
		ArrayList<Record> addRecords = new ArrayList<Record>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			final String query =
					"SELECT record_uid, r.encrypted_data, r.encrypted_extra, " +
							"r.revision, r.client_modified_time, r.shared, r.encrypted_record_key from record r " +
							"WHERE r.revision=0";

			ps = getConn().prepareStatement(query);
			rs = ps.executeQuery();
			while (rs.next()) {

				addRecords.add(assembeRecordDTO(rs));
			}

		} catch (SQLException ex) {
			Logger.log(RecordDAO.class, "Exception loading all server_record rows: ",ex);
		} finally {
			close(rs);
			close(ps);
		}

		return addRecords;
	}

	/**
	 * Looks up by uid alone, with no check on the removal mark or the revision; the result is null
	 * when no row exists or any exception occurs.
	 */
	public Record getRecord(RecordUID recordUID) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConn();
			ps = conn.prepareStatement("SELECT record_uid, encrypted_data, encrypted_extra, version, encrypted_record_key, revision, client_modified_time, shared FROM record WHERE record_uid=?");
			ps.setString(1, recordUID.get());

			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				return assembeRecordDTO(rs);
			}
		} catch (Exception ex) {
			Logger.log(RecordDAO.class, "Exception loading all shared folders: ", ex);
		}
		finally {
			close(rs);
			close(ps);
		}
		return null;
	}

	public void uidCollision(String optString) {
	}

	/**
	 * A positive revision also clears the record's pending key update. If no pending update was
	 * deleted, the server_record snapshot is dropped instead. For example, revision 5 with a
	 * queued key update removes that row and keeps the snapshot, while revision 5 without one
	 * removes the snapshot. A revision of 0 or -1 only sets the column.
	 */
	public void updateRevision(String recordUid, long revision) {
		PreparedStatement ps = null;

		try {
			ps = getConn().prepareStatement("UPDATE record SET revision=? WHERE record_uid=?");
			ps.setLong(1,revision);
			ps.setString(2, recordUid);
			ps.executeUpdate();
			close(ps);

			if (revision > 0) {
				ps = getConn().prepareStatement("DELETE FROM record_update_needed WHERE record_uid = ?");

				ps.setString(1, recordUid);
				int removed = ps.executeUpdate();

				if (removed==0) {
					// not updating a key so delete record update copy
					close(ps);
					ps = getConn().prepareStatement("DELETE FROM server_record WHERE record_uid = ?");
					ps.setString(1, recordUid);
					ps.executeUpdate();
				}
			}
		} catch (SQLException e) {
			Logger.log(RecordDAO.class, "Error updating ", recordUid, e);
		} finally {
			close(ps);
		}
	}

	public void updateSharingChange(List<RecordUID> records, boolean shared) {
		PreparedStatement ps = null;

		try {
			ps = getConn().prepareStatement("UPDATE record SET shared=? WHERE record_uid=?");
			// The shared flag is bound once; JDBC keeps parameter values across executions, so
			// only the uid changes per row. The first failure stops the loop, and earlier updates
			// remain.
			ps.setBoolean(1,shared);

			for (RecordUID recordUID:records) {
				ps.setString(2, recordUID.get());
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			Logger.log(RecordDAO.class, e);
		} finally {
			close(ps);
		}
	}

	/**
	 * Builds the result from the snapshot's data, extra and modified time, plus the key, revision
	 * and shared flag from record. The result is null when no snapshot exists.
	 */
	public RecordDTO getServerRecord(RecordUID recordUID) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConn();
			ps = conn.prepareStatement("SELECT sr.record_uid, sr.encrypted_data, sr.encrypted_extra, r.version, r.encrypted_record_key, r.revision, sr.client_modified_time, r.shared FROM server_record sr " +
					"JOIN record r USING (record_uid) WHERE record_uid=?");
			ps.setString(1,recordUID.get());

			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				return assembeRecordDTO(rs);
			}
		} catch (Exception ex) {
			Logger.log(RecordDAO.class, "Exception loading all shared folders: ", ex);
		}
		finally {
			close(rs);
			close(ps);
		}
		return null;
	}

	/**
	 * Fresh statements are prepared for each record and closed after it. saveRecord catches its
	 * own errors, so an SQLException here comes only from preparing a statement, and it ends the
	 * whole batch.
	 */
	public void saveRecords(Collection<? extends RecordDTO> records) {

		PreparedStatement psInsert = null;
		PreparedStatement psUpdate = null;

		try {
			for (RecordDTO record : records) {
				psUpdate = getConn().prepareStatement("update record set encrypted_record_key=?," +
						" encrypted_data=?, encrypted_extra=?, version=?, revision=?, client_modified_time=?, shared=? WHERE record_uid=?");
				psInsert = getConn().prepareStatement("insert into record (encrypted_record_key, encrypted_data," +
						" encrypted_extra, version, revision, client_modified_time, shared, record_uid)" +
						" values (?,?,?,?,?,?,?,?)");

				saveRecord(record, psUpdate,psInsert);

				close(psInsert);
				close(psUpdate);
			}

		} catch (SQLException e) {
			Logger.log(RecordDAO.class, "Exception saving records: ", e);
		} finally {
			close(psInsert);
			close(psUpdate);
		}
	}

	/**
	 * An update-then-insert upsert: the insert runs only when the update matched zero rows. Both
	 * statements bind the same values in the same column order, with the uid last.
	 */
	private void saveRecord(RecordDTO recordDTO, PreparedStatement psUpdate, PreparedStatement psInsert) {
		Logger.log(RecordDAO.class, "save ", recordDTO);

		try {
			int pos = 1;



			psUpdate.setBytes(pos++, getAtRestEncrypter().encrypt(recordDTO.getRecordKey()));
			psUpdate.setBytes(pos++, getAtRestEncrypter().encryptString(recordDTO.getData().toString()));
			psUpdate.setBytes(pos++, getAtRestEncrypter().encryptString(recordDTO.getExtra().toString()));
			psUpdate.setInt(pos++, recordDTO.getVersion());
			psUpdate.setLong(pos++, recordDTO.getRevision());
			psUpdate.setLong(pos++, recordDTO.getClientModifiedTime());
			psUpdate.setBoolean(pos++, recordDTO.isShared());
			psUpdate.setString(pos++, recordDTO.getRecordUID().get());
			if (psUpdate.executeUpdate() == 0) {
				pos = 1;

				psInsert.setBytes(pos++, getAtRestEncrypter().encrypt(recordDTO.getRecordKey()));
				psInsert.setBytes(pos++, getAtRestEncrypter().encryptString(recordDTO.getData().toString()));
				psInsert.setBytes(pos++, getAtRestEncrypter().encryptString(recordDTO.getExtra().toString()));
				psInsert.setInt(pos++, recordDTO.getVersion());
				psInsert.setLong(pos++, recordDTO.getRevision());
				psInsert.setLong(pos++, recordDTO.getClientModifiedTime());
				psInsert.setBoolean(pos++, recordDTO.isShared());
				psInsert.setString(pos++, recordDTO.getRecordUID().get());
				psInsert.executeUpdate();

			}


		} catch (Exception e) {
			// A unique violation, for example from a row inserted between the update and the
			// insert, is ignored; any other exception is logged with the uid.
			if (e.getMessage()!=null && e instanceof SQLException && e.getMessage().toLowerCase().contains("unique")) {

			} else {
				Logger.log(RecordDAO.class, "Error ", recordDTO.getRecordUID(), e);
			}
		}
	}

	//save server record

	public void saveServerRecords(Collection<? extends RecordDTO> records) {
		PreparedStatement psInsert = null;
		PreparedStatement psUpdate = null;

		try {
			for (RecordDTO record : records) {

				// encrypted record key is not stored in server_record
				psUpdate = getConn().prepareStatement("update server_record set" +
						" encrypted_data=?, encrypted_extra=?, client_modified_time=? WHERE record_uid=?");
				psInsert = getConn().prepareStatement("insert into server_record (encrypted_data," +
						" encrypted_extra, client_modified_time, record_uid)" +
						" values (?,?,?,?)");

				saveServerRecord(record, psUpdate,psInsert);

				close(psInsert);
				close(psUpdate);
			}

		} catch (SQLException e) {
			Logger.log(RecordDAO.class, "Exception saving server records: ",e);
		} finally {
			close(psInsert);
			close(psUpdate);
		}
	}

	/**
	 * Uses the same update-then-insert flow as saveRecord, with four positions instead of eight.
	 */
	private void saveServerRecord(RecordDTO recordDTO, PreparedStatement psUpdate, PreparedStatement psInsert) {
		Logger.log(RecordDAO.class, "save ", recordDTO);

		try {
			int pos = 1;

			// encrypted record key is not stored in server_record
			psUpdate.setBytes(pos++, getAtRestEncrypter().encryptString(recordDTO.getData().toString()));
			psUpdate.setBytes(pos++, getAtRestEncrypter().encryptString(recordDTO.getExtra().toString()));
			psUpdate.setLong(pos++, recordDTO.getClientModifiedTime());
			psUpdate.setString(pos++, recordDTO.getRecordUID().get());
			if (psUpdate.executeUpdate()==0) {
				pos = 1;

				psInsert.setBytes(pos++, getAtRestEncrypter().encryptString(recordDTO.getData().toString()));
				psInsert.setBytes(pos++, getAtRestEncrypter().encryptString(recordDTO.getExtra().toString()));
				psInsert.setLong(pos++, recordDTO.getClientModifiedTime());
				psInsert.setString(pos++, recordDTO.getRecordUID().get());
				psInsert.executeUpdate();

			}
		} catch (Exception e) {
			if (e.getMessage()!=null && e instanceof SQLException && e.getMessage().toLowerCase().contains("unique")) {

			} else {
				Logger.log(RecordDAO.class, "Error ", recordDTO.getRecordUID(), e);
			}
		}
	}

	/**
	 * A single-item wrapper, so that one record goes through the same statement setup and closing
	 * as a batch.
	 */
	private void saveRecord(RecordDTO record) {
		List<RecordDTO> records = new ArrayList<RecordDTO>();
		records.add(record);
		saveRecords(records);
	}


	/**
	 * The snapshot has to be taken before saveRecord runs, or it would copy the edited values.
	 * Because it is skipped when a snapshot already exists, repeated edits keep the first pre-edit
	 * state. The insert-select copies only if the stored row also has a positive revision.
	 */
	public void saveModifiedRecord(RecordDTO recordDTO) {
		// if not already in server_record copy to it before saving the changes in record
		if (recordDTO.getRevision() > 0) {

			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = getConn().prepareStatement("SELECT record_uid FROM server_record WHERE record_uid=?");
				ps.setString(1, recordDTO.getRecordUID().get());
				rs = ps.executeQuery();

				if (!rs.next()) {
					close(ps);
					ps = getConn().prepareStatement("insert into server_record (encrypted_data, encrypted_extra, record_uid, client_modified_time) "
							+ "select encrypted_data, encrypted_extra, record_uid, client_modified_time from record where revision > 0 and record_uid =?");
					ps.setString(1,recordDTO.getRecordUID().get());
					ps.executeUpdate();
				}
			} catch (SQLException e) {
				Logger.log(RecordDAO.class,"Error updating ", recordDTO, e);
			} finally {
				close(rs);
				close(ps);
			}
		}
		// The timestamp is written into the caller's DTO as epoch milliseconds before it is saved.
		recordDTO.setClientModifiedTime(System.currentTimeMillis());
		saveRecord(recordDTO);
	}

	/**
	 * A new record gets a meta-data row marking the user as owner, with edit and share both
	 * allowed. The record row is written first, and saveMetaData falls back to an update if a
	 * meta-data row already exists.
	 */
	public void saveNewRecord(RecordDTO recordDTO) {
		saveRecord(recordDTO);

		List<RecordMetaDataDTO> metaData = new ArrayList<RecordMetaDataDTO>();
		metaData.add(new RecordMetaDataDTO(recordDTO.getRecordUID(),new CanEdit(true), new CanShare(true),true));
		saveMetaData(metaData);
	}

	/**
	 *
	 * Remove a server record copy from the database
	 *
	 */
	public void removeServerRecord(String recordUid) {

		// A uid that StringUtil.isBlank rejects returns without touching the database.
		if (StringUtil.isBlank(recordUid)) {
			return;
		}
		PreparedStatement ps = null;
		try {
			ps = getConn().prepareStatement("DELETE FROM server_record WHERE record_uid=?");
			ps.setString(1, recordUid);
			ps.executeUpdate();
		} catch (SQLException e) {
			Logger.log(RecordDAO.class, "Error removing server record ", recordUid, e);
		} finally {
			close(ps);
		}

	}


	/**
	 * This is reconciliation against a received set. For example, with stored meta-data for
	 * positive-revision records A and B and a received set of {A}, B's meta-data is removed and B
	 * itself is deleted if no shared folder references it. Meta-data of records with revision 0 or
	 * -1 is never considered.
	 */
	public void deleteOtherRecordMetaData(Set<RecordUID> recordMetaDataReceived) {
		Set<RecordUID> existingRecordMetaData = new HashSet<RecordUID>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConn().prepareStatement("SELECT record_uid FROM record_meta_data JOIN record USING (record_uid) WHERE revision > 0");

			rs = ps.executeQuery();

			while (rs.next()) {
				existingRecordMetaData.add(new RecordUID(rs.getString("record_uid")));
			}
			close(ps);

		} catch (SQLException e) {
			Logger.log(SharedFolderDAO.class, "error getting record meta data", e);
		} finally {
			close(rs);
			close(ps);
		}

		// Every uid is collected before any removal starts, so the deletes never run while the
		// result set is still open.
		for (RecordUID recordUID:existingRecordMetaData) {
			if (!recordMetaDataReceived.contains(recordUID)) {
				removeRecordMetaData(recordUID);
			}
		}
	}

	/**
	 * Every positive-revision record missing from the received set is deleted outright, together
	 * with all its dependent rows. Unlike the meta-data variant, this does not check meta-data or
	 * shared-folder links.
	 */
	public void deleteOtherRecords(Set<RecordUID> recordsReceived) {
		Set<RecordUID> existingRecords = new HashSet<RecordUID>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConn().prepareStatement("SELECT record_uid FROM record WHERE revision > 0");

			rs = ps.executeQuery();

			while (rs.next()) {
				existingRecords.add(new RecordUID(rs.getString("record_uid")));
			}
			close(ps);

		} catch (SQLException e) {
			Logger.log(SharedFolderDAO.class, "error getting record", e);
		} finally {
			close(rs);
			close(ps);
		}

		for (RecordUID recordUID:existingRecords) {
			if (!recordsReceived.contains(recordUID)) {
				deleteRecord(recordUID);
			}
		}
	}

	public void cleanUp() {
		PreparedStatement ps = null;

		try {
			// Meta-data must be deleted first, because the subquery finds the revision -1 uids
			// only while their record rows still exist.
			ps = getConn().prepareStatement("DELETE FROM record_meta_data WHERE record_uid in (SELECT record_uid FROM record WHERE revision = -1)");
			ps.execute();
			close(ps);


			ps = getConn().prepareStatement("DELETE FROM record WHERE revision=-1");
			ps.execute();

		} catch (SQLException e) {
			Logger.log(RecordDAO.class, "Error", e);
		} finally {
			close(ps);
		}
	}

	/**
	 * True when a removal mark exists for the uid; a query error also yields false.
	 */
	public boolean isRemoved(RecordUID recordUID) {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = getConn().prepareStatement("SELECT record_uid FROM remove_record WHERE record_uid=?");
			ps.setString(1,recordUID.get());
			rs = ps.executeQuery();

			return rs.next();
		} catch (SQLException e) {
			Logger.log(RecordDAO.class,"Error", e);
		} finally {
			close(rs);
			close(ps);
		}
		return false;
	}
}
