package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.Terms;
import com.peldenia.keeperdesktop.db.Database;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TermsPanelTest {

	/**
	 * Accepting records the shown version where Terms.check reads it (the global settings and the
	 * InstallVersion file beside the jar, keeping that file's other entries); a document that was
	 * not shown is not recorded as accepted.
	 */
	@Test
	void acceptRecordsShownVersionsWhereTermsCheckReadsThem(@TempDir Path dir) throws Exception {
		// its own account id: Database shares one connection per id in a JVM, and "keeper" may be open already
		Database settings = new Database(dir.resolve("data").toString(), "terms-test");
		settings.createGlobalDatabase();
		Database previous = Global.globalSettings;
		// The previous settings are put back in finally so later tests keep them.
		Global.globalSettings = settings;
		try {
			String jarPath = dir.toString() + "/";
			Properties installVersion = new Properties();
			// An existing entry that the write must keep.
			installVersion.setProperty("install_type", "msi");

			// Terms shown and privacy not shown, so only the terms version may be stored.
			new TermsPanel(true, false, jarPath, installVersion, "20200101", "20200202").storeAcceptedVersions();

			assertEquals("20200101", settings.getStringSetting(Terms.TERMSVERSION));
			// The settings give "" for an unset key, while the file simply lacks it.
			assertEquals("", settings.getStringSetting(Terms.PRIVACYVERSION));
			Properties written = new Properties();
			// jarPath already ends in "/", so the path has a doubled separator, which the file
			// system accepts.
			try (InputStream in = new FileInputStream(jarPath + "/InstallVersion")) {
				written.load(in);
			}
			assertEquals("20200101", written.getProperty(Terms.TERMSVERSION));
			assertNull(written.getProperty(Terms.PRIVACYVERSION));
			assertEquals("msi", written.getProperty("install_type"));
		} finally {
			settings.close();
			Global.globalSettings = previous;
		}
	}
}
