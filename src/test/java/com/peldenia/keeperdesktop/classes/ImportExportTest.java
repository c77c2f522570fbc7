/*
 * Opens a fresh local vault in a temporary folder before each test and saves two records: one full
 * of tabs, line breaks, quotes and markup, and one nearly empty. It then runs ImportExport's
 * tab-delimited, Excel and PDF exports on the records read back and sorted by title. The
 * assertions pin the exact escaping of each format and the layout of blank fields and repeated
 * custom field names. The vault is closed after each test, so the next one opens a new database.
 */
package com.peldenia.keeperdesktop.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCPasswordBasedEncrypter;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.util.CustomFieldUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three exports of BackupPanel's ExportTask, on records read back from a local vault as the
 * task reads them (RecordDAO.loadAllRecords).
 */
class ImportExportTest {

	@TempDir
	Path dir;
	private Database database;
	private ImportExport importExport;

	@BeforeEach
	void openVault() {
		// JUnit gives each test its own dir, so each test gets a new database for the same account
		// id.
		database = new Database(dir.toString(), "export@example.com");
		database.createDatabase();
		char[] password = "master password".toCharArray();
		byte[] salt = BCEncryptionUtil.generateSalt();
		BCPasswordBasedEncrypter encrypter = new BCPasswordBasedEncrypter(password, salt, 1001);
		// The vault is logged in with params and an encrypter built from the same password, salt
		// and iteration count.
		assertTrue(database.databaseLogin(password, BCEncryptionUtil.generateParams(password, salt, encrypter, 1001), encrypter));
		RecordDAO recordDAO = new RecordDAO(database);
		// Two custom fields share the name PIN, which the Excel test expects as two PIN header
		// columns.
		JSONArray custom = new JSONArray().put(CustomFieldUtil.textFieldJson("PIN", "1\t2"))
				.put(CustomFieldUtil.textFieldJson("PIN", "line\nbreak"));
		recordDAO.saveNewRecord(new Record(new JSONObject().put("folder", "Fin\tance").put("title", "Bank <&>")
				.put("secret1", "al\tice").put("secret2", "p\"w,1").put("link", "https://bank.example")
				.put("notes", "one\ntwo").put("custom", custom)));
		recordDAO.saveNewRecord(new Record(new JSONObject().put("title", "Mail").put("secret1", "bob")));
		importExport = new ImportExport(recordDAO);
	}

	@AfterEach
	void closeVault() {
		database.close();
	}

	private List<Record> records() {
		List<Record> records = new ArrayList<>(new RecordDAO(database).loadAllRecords().values());
		// Sorting by title fixes the order: "Bank <&>" comes before "Mail", so the full record is
		// always first.
		records.sort((a, b) -> a.getTitle().compareTo(b.getTitle()));
		return records;
	}

	/** One line a record; tabs are dropped and line breaks written as \n so no column shifts. */
	@Test
	void tabDelimitedKeepsOneRecordALine() throws Exception {
		File file = dir.resolve("export.txt").toFile();
		assertTrue(importExport.createTabDelimited(records(), file));

		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// For example, the folder Fin\tance is written as Finance and the notes one\ntwo as
		// one\\ntwo. The custom fields follow as name and value pairs.
		assertEquals("Finance\tBank <&>\talice\tp\"w,1\thttps://bank.example\tone\\ntwo\tPIN\t12\tPIN\tline\\nbreak", lines.get(0));
		// Mail has no folder, so its line opens with a tab, and its missing fields are still
		// written as empty columns.
		assertEquals("\tMail\tbob\t\t\t\t", lines.get(1));
		assertEquals(2, lines.size());
	}

	/** HTML cells are escaped, and a custom field name gets as many columns as its most values. */
	@Test
	void excelEscapesCellsAndPadsCustomFieldColumns() throws Exception {
		File file = dir.resolve("export.xls").toFile();
		assertTrue(importExport.createExcel(records(), file));

		String html = Files.readString(file.toPath());
		assertTrue(html.contains("<TD>Bank &lt;&amp;&gt;</TD>"), html);
		assertTrue(html.contains("<th>PIN</th><th>PIN</th></tr>"), html);
		// Mail's row has five empty cells, for password, link, notes and both PIN columns, so it
		// has as many cells as the header.
		assertTrue(html.contains("<TD>bob</TD><TD></TD><TD></TD><TD></TD><TD></TD><TD></TD></TR>"), html);
	}

	/** The PDF is written to the chosen file; with no records nothing is written and it says why. */
	@Test
	void pdfIsWrittenAndZeroRecordsAreRefused() throws Exception {
		File file = dir.resolve("export.pdf").toFile();
		assertTrue(importExport.createPDF(records(), file), String.valueOf(importExport.getLastError()));
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		// A successful export leaves getLastError empty, not null.
		assertEquals("", importExport.getLastError());

		File none = dir.resolve("none.pdf").toFile();
		assertFalse(importExport.createPDF(Collections.emptyList(), none));
		assertEquals("Zero_records", importExport.getLastError());
		// The tab-delimited export also returns false for an empty list.
		assertFalse(importExport.createTabDelimited(Collections.emptyList(), dir.resolve("none.txt").toFile()));
	}
}
