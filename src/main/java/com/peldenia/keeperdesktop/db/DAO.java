/*
 * Base for data access classes: holds the Database given at construction and hands out its
 * connection, account id and at-rest encrypter.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.encryption.BCStrongEncrypter;

import java.nio.channels.IllegalSelectorException;
import java.sql.Connection;
import java.sql.SQLException;

public abstract class DAO extends DatabaseUtil {

	protected final Database database;

	/**
	 * A null database is rejected with IllegalSelectorException.
	 */
	protected DAO(final Database database) {
		if (database == null) {
			throw new IllegalSelectorException();
		}
		this.database = database;
	}

	protected final Connection getConn() throws SQLException {
		return database.getConnection();
	}

	protected final String getAccountId() {
		return database.getAccountId();
	}

	protected BCStrongEncrypter getAtRestEncrypter() {
		return database.getAtRestEncrypter();
	}
}
