/*
 * Saves a record through RecordDAO into a new encrypted local vault and reads it back, checking
 * the title, a secret field and an empty extra column. A second test checks that
 * DatabaseUtil.getJSON turns a null or zero-length column into an empty JSON object.
 */
package com.peldenia.keeperdesktop.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.encryption.EncryptionParams;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseUtilTest {

	/**
	 * A record written by RecordDAO is stored encrypted with the data key; reading it back goes
	 * through getJSON for both the data and the extra column.
	 */
	@Test
	void recordDaoReadsBackEncryptedJsonColumns(@TempDir Path dataPath) {
		Database database = new Database(dataPath.toString(), "getjson@example.com");
		database.createDatabase();
		char[] password = "master password".toCharArray();
		byte[] salt = BCEncryptionUtil.generateSalt();
		BCPasswordBasedEncrypter passwordEncrypter = new BCPasswordBasedEncrypter(password, salt, 1001);
		EncryptionParams params = BCEncryptionUtil.generateParams(password, salt, passwordEncrypter, 1001);
		// databaseLogin must succeed, with params built from the same password, salt and iteration
		// count as the encrypter, before the DAO is used.
		assertTrue(database.databaseLogin(password, params, passwordEncrypter));
		try {
			RecordDAO recordDAO = new RecordDAO(database);
			Record record = new Record(new JSONObject().put("title", "Bank").put("secret1", "s3cret"));
			recordDAO.saveNewRecord(record);

			Record loaded = recordDAO.getRecord(record.getRecordUID());
			assertEquals("Bank", loaded.getTitle());
			assertEquals("s3cret", loaded.getData().getString("secret1"));
			// The record was saved with no extra data, so reading that column yields an empty
			// object.
			assertEquals(0, loaded.getExtra().length());
		} finally {
			// Closed in finally so that a failed assertion still releases the database.
			database.close();
		}
	}

	@Test
	void nullOrEmptyColumnGivesEmptyObject() {
		BCStrongEncrypter encrypter = new BCStrongEncrypter(BCEncryptionUtil.generateKey());
		assertEquals(0, DatabaseUtil.getJSON(null, encrypter).length());
		assertEquals(0, DatabaseUtil.getJSON(new byte[0], encrypter).length());
	}
}
