/*
 * Upgrades and repairs the local SQLite store: re-encrypts settings and records when the at-rest
 * key changes, drops shared-folder and team tables through a chain of version steps, fills in
 * missing record UIDs, resets settings and decides whether the password table should be converted.
 * Every method reaches the store through the inherited database field. changeAtRestDatabaseKey and
 * updateNullRecordUID call database.close() when they finish.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ConvertDAO extends DAO {

	public ConvertDAO(Database database) {
		super(database);
	}

	/**
	 * Returns true and changes nothing when either key is null. Otherwise each encrypted setting
	 * and each record is decrypted with the old key and re-encrypted with the new one inside one
	 * transaction. Any exception rolls it all back and yields false. Once past the null check, the
	 * database is closed on every path.
	 */
	public boolean changeAtRestDatabaseKey(final byte[] newAtRestKey, final byte[] oldAtRestKey) {
		Logger.log(ConvertDAO.class, "changing at rest key's");
		if (newAtRestKey == null || oldAtRestKey == null) {
			return true;
		}
		final String getSetting = "SELECT pk, setting_str FROM setting WHERE encrypted = 1";
		final String updateSetting = "UPDATE setting SET cipher=?,setting_str=? WHERE pk=?";
		final String selectSql = "SELECT record_uid, encrypted_data, encrypted_extra, encrypted_record_key FROM record";
		final String updateRecord = "UPDATE record SET encrypted_data=?, encrypted_extra=?, encrypted_record_key=? WHERE record_uid=?";

		Connection conn = null;
		PreparedStatement select = null, update = null;
		ResultSet rs = null;
		try {
			conn = database.getConnection();
			// Turning off auto-commit groups the setting updates and the record updates into one
			// transaction, so a failure midway leaves every row under the old key.
			conn.setAutoCommit(false);

			BCStrongEncrypter oldEncrypter = new BCStrongEncrypter(oldAtRestKey);
			BCStrongEncrypter newEncrypter = new BCStrongEncrypter(newAtRestKey);

			select = conn.prepareStatement(getSetting);
			update = conn.prepareStatement(updateSetting);
			rs = select.executeQuery();
			while (rs.next()) {
				final String settingValue = oldEncrypter.decryptString(rs.getBytes("setting_str"));

				// Each re-encrypted setting is also stamped with cipher 3.
				update.setInt(1, 3);
				update.setBytes(2, newEncrypter.encryptString(settingValue));
				update.setInt(3, rs.getInt("pk"));
				update.execute();
			}
			close(select);
			close(update);

			select = conn.prepareStatement(selectSql);
			update = conn.prepareStatement(updateRecord);
			rs = select.executeQuery();
			boolean recordsUpdated = false;
			boolean recordsFound = false;
			while (rs.next()) {
				byte[] data = rs.getBytes("encrypted_data");
				// Rows with no data are skipped and do not count as found, so a table holding only
				// such rows still commits.
				if (data == null) {
					continue;
				}
				recordsFound = true;
				byte[] extra = rs.getBytes("encrypted_extra");

				byte[] decryptedData = oldEncrypter.decrypt(data);
				byte[] decryptedExtra = extra == null ? null : oldEncrypter.decrypt(extra);
				byte[] decryptedRecordKey = oldEncrypter.decrypt(rs.getBytes("encrypted_record_key"));

				// A row whose data or record key decrypts to null is logged and left under the old
				// key. It counts as found but not as updated.
				if (decryptedData == null || decryptedRecordKey == null) {
					Logger.log(ConvertDAO.class, "invalid data or record key for ", rs.getString("record_uid"));
					continue;
				}

				update.setBytes(1, newEncrypter.encrypt(decryptedData));
				update.setBytes(2, extra == null ? null : newEncrypter.encrypt(decryptedExtra));
				update.setBytes(3, newEncrypter.encrypt(decryptedRecordKey));
				update.setString(4, rs.getString("record_uid"));
				update.execute();
				recordsUpdated = true;
			}

			close(update);

			// When records were found but none was written, the whole change is rolled back,
			// including the settings. So a record table where every row was skipped makes this
			// return false.
			if (recordsFound && !recordsUpdated) {
				throw new SQLException("could not update any records");
			}

			// Switching auto-commit back on commits the pending transaction, because JDBC commits
			// when the mode changes in the middle of a transaction.
			conn.setAutoCommit(true);
			return true;
		} catch (Exception e) {
			Logger.log(ConvertDAO.class, "error converting database", e);
			rollback(conn);
			return false;
		} finally {
			close(rs);
			close(select);
			close(update);
			database.close();
		}
	}

	/**
	 * Grants share and edit rights to every metadata row marked as owned. Returns true only if the
	 * statement ran without an exception.
	 */
	public boolean updateCanEditCanShareForOwnerRecs() {
		boolean result = false;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConn();
			ps = connection.prepareStatement("UPDATE record_meta_data " +
					"SET can_share=1, can_edit=1 " +
					"WHERE owner=1");
			ps.executeUpdate();
			result = true;
		} catch (Exception e) {
			Logger.log(Database.class, "error updating record_meta_data: ", e);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * DROP TABLE IF EXISTS makes each drop a no-op for a missing table, so this can run several
	 * times in a row, as the version chain does.
	 */
	private void dropAllSharedFolderAndTeamTables() {
		Statement stat = database.getStatement();

		database.executeStatement(stat, "DROP TABLE IF EXISTS team_user;");
		database.executeStatement(stat, "DROP TABLE IF EXISTS shared_folder_record;");
		database.executeStatement(stat, "DROP TABLE IF EXISTS shared_folder_team;");
		database.executeStatement(stat, "DROP TABLE IF EXISTS shared_folder_users;");
		database.executeStatement(stat, "DROP TABLE IF EXISTS shared_folder;");
		database.executeStatement(stat, "DROP TABLE IF EXISTS team_shared_folder;");
		database.executeStatement(stat, "DROP TABLE IF EXISTS team;");

		close(stat);
	}

	/**
	 * Each step drops the shared-folder and team tables and then calls the next newer step.
	 * Starting at 10.1.0 therefore runs all three steps and drops the tables three times.
	 */
	public void convertTablesPre_10_1_0() {
		Logger.log(ConvertDAO.class, "Converting database to 10.1.0 " + database.getFile().getAbsolutePath());

		dropAllSharedFolderAndTeamTables();

		convertTablesPre_10_2_0();
	}

	public void convertTablesPre_10_2_0() {
		Logger.log(ConvertDAO.class, "Converting database to 10.2.0 " + database.getFile().getAbsolutePath());

		Statement stat = database.getStatement();

		database.executeStatement(stat, "DROP INDEX IF EXISTS idx_sfuser_sfuid_email");

		close(stat);

		dropAllSharedFolderAndTeamTables();

		convertTablesPre_10_3_0();
	}

	public void convertTablesPre_10_3_0() {
		Logger.log(ConvertDAO.class, "Converting database to 10.3.0 " + database.getFile().getAbsolutePath());

		dropAllSharedFolderAndTeamTables();
	}

	/**
	 * Two fresh UIDs come from new Record objects. Every null record_uid in record and
	 * record_meta_data gets the first UID, and every empty one gets the second, so matching rows
	 * in both tables end with the same value. All rows that shared a null UID now share one new
	 * UID.
	 */
	public void updateNullRecordUID() {
		Logger.log(ConvertDAO.class, "Converting data " + database.getFile().getAbsolutePath());

		Statement stat = database.getStatement();
		Record record = new Record();
		String stringRecordUID = record.getRecordUID().get();
		Record record2 = new Record();
		String stringRecord2UID = record2.getRecordUID().get();

		// Foreign key checks are turned off for this connection, so the UID updates below are not
		// checked against foreign key constraints.
		database.executeStatement(stat, "PRAGMA foreign_keys = OFF;");
		database.executeStatement(stat, "UPDATE record SET record_uid=\"" + stringRecordUID + "\" WHERE record_uid is null");
		database.executeStatement(stat, "UPDATE record_meta_data SET record_uid=\"" + stringRecordUID + "\" WHERE record_uid is null");
		database.executeStatement(stat, "UPDATE record SET record_uid=\"" + stringRecord2UID + "\" WHERE record_uid=\"\"");
		database.executeStatement(stat, "UPDATE record_meta_data SET record_uid=\"" + stringRecord2UID + "\" WHERE record_uid=\"\"");

		close(stat);
		database.close();
	}

	/**
	 * Deletes three settings, marks the data as 10.6.0 and raises timeout_secs to at least 30: a
	 * stored 10 becomes 30, while 45 is kept.
	 */
	public void updateSettings() {
		Logger.log(ConvertDAO.class, "Converting database data " + database.getFile().getAbsolutePath());

		database.deleteSetting("device_token");
		database.deleteSetting("database_conversion");
		database.deleteSetting("server_revision");
		database.setStringSettingPlaintext("data_version", "10.6.0");

		if (database.getIntSetting("timeout_secs") < 30) {
			// enforce a minimum timeout of 30 seconds
			database.setIntSetting("timeout_secs", 30);
		}
	}

	/**
	 * Returns false when the password_table_converted flag is set, when the record table already
	 * holds rows, or when the count query throws, for example because the password table does not
	 * exist.
	 */
	public boolean hasRecordsToConvert() {
		if (database.getBooleanSetting("password_table_converted")) {
			return false;
		}
		if (!safeToRunPasswordConversion()) {
			return false;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConn().prepareStatement("select count(pk) from password");
			rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException e) {
		} finally {
			close(rs);
			close(ps);
		}
		return false;
	}

	// the conversion is only safe when the record table is missing or empty
	private boolean safeToRunPasswordConversion() {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		boolean recordTableExists = false;
		boolean recordTableHasRecords = false;

		try {
			connection = getConn();
			// sqlite_master holds one row per table, so a returned row means the record table
			// exists.
			ps = connection.prepareStatement("SELECT sql FROM sqlite_master WHERE type='table' AND name='record'");
			rs = ps.executeQuery();
			recordTableExists = rs.next();

			close(ps);

			// This early return still runs the finally block, which closes the result set and the
			// statement.
			if (!recordTableExists) {
				return true;
			}

			ps = connection.prepareStatement("SELECT record_uid FROM record");
			rs = ps.executeQuery();
			recordTableHasRecords = rs.next();
		} catch (Exception e) {
			Logger.log(ConvertDAO.class, "error checking for existence of table: ", e);
		} finally {
			try {
				rs.close();
				ps.close();
			} catch (SQLException e) {
				Logger.log(ConvertDAO.class, "error cleaning up: ", e);
			}
		}

		return !recordTableHasRecords;
	}

}
