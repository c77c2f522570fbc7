package com.peldenia.keeperdesktop.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.db.Database;

/**
 * Starts the program as a user does, from Desktop.main, in its own JVM with a temporary home folder.
 */
public class DesktopTest {

	@Test
	public void versionArgumentPrintsTheBuildVersionAndExits() throws Exception {
		Path home = Files.createTempDirectory("home");
		// the data folder (config.txt's DATA_PATH, else the home folder's), with the browser-extension prompt already
		// answered "don't ask again": a first start shows that modal prompt before the arguments are read. Written
		// with plain JDBC, as Database shares one connection per account id within this JVM.
		Properties config = Global.getConfigProperties();
		Path data = config != null && config.getProperty("DATA_PATH") != null ? Paths.get(config.getProperty("DATA_PATH"))
				: home.resolve(Global.DATA_DIR_NAME);
		Files.createDirectories(data);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("keeper.sql"));
				Statement st = c.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS setting ( `pk` INTEGER PRIMARY KEY NOT NULL, `encrypted` INTEGER, `cipher` INTEGER, `name` char(16), `setting_str` BLOB, `setting_int` INTEGER )");
			PreparedStatement ps = c.prepareStatement("INSERT INTO setting (name, setting_int) VALUES (?, 1)");
			ps.setString(1, Database.DONT_ASK_DOWNLOAD_EXTENSION);
			ps.executeUpdate();
		}

		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Desktop.class.getName(), "version")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);

		Properties build = new Properties();
		build.load(getClass().getResourceAsStream("/build.properties"));
		assertTrue(out.lines().anyMatch(build.getProperty("keeper.version")::equals), out);
	}
}
