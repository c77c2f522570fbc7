package com.peldenia.keeperdesktop.db;

import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.keeperdesktop.util.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONObject;

/**
 * Base of Database and of every DAO: null-safe closing and rollback, and reading of encrypted
 * JSON columns.
 */
public abstract class DatabaseUtil {

	/**
	 * Closes the statement if there is one; a failure to close is only logged.
	 */
	protected static void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				// Failures are logged, not thrown, so a close in a finally block cannot hide the
				// original exception.
				Logger.log(DatabaseUtil.class, e);
			}
		}
	}

	protected static void close(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				Logger.log(DatabaseUtil.class, e);
			}
		}
	}

	protected static void rollback(Connection connection) {
		if (connection != null) {
			try {
				// Rollback errors are only logged, so the caller's original failure is the one
				// that propagates.
				connection.rollback();
			} catch (SQLException e) {
				Logger.log(DatabaseUtil.class, e);
			}
		}
	}

	/**
	 * Decrypts the column and parses it as a JSON object. A null or empty column gives an empty
	 * object; a wrong key or text that is not JSON throws (unchecked).
	 */
	protected static JSONObject getJSON(byte[] encrypted, BCStrongEncrypter encrypter) {
		if (encrypted == null || encrypted.length == 0) {
			return new JSONObject();
		}
		// decryptString returns null only for null input, which is handled above. A wrong key
		// throws IllegalStateException from BCStrongEncrypter.
		return new JSONObject(encrypter.decryptString(encrypted));
	}
}
