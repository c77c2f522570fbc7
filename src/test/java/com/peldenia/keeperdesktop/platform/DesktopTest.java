package com.peldenia.keeperdesktop.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Starts the program as a user does, from Desktop.main, in its own JVM with a temporary home folder.
 */
public class DesktopTest {

	@Test
	public void versionArgumentPrintsTheBuildVersionAndExits() throws Exception {
		// a fresh home folder: nothing is asked (the browser-extension prompt of a first start) before the version shows
		Path home = Files.createTempDirectory("home");
		// Same java and class path as the test. The temporary user.home gives a first start, and
		// the combined output goes to a file so the assertions can print it.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Desktop.class.getName(), "version")
				.redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
		// False means the program had not exited within 60 s.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = Files.readString(home.resolve("out.txt"));
		assertEquals(0, p.exitValue(), out);

		Properties build = new Properties();
		build.load(getClass().getResourceAsStream("/build.properties"));
		// The build version must appear as a whole line of the output.
		assertTrue(out.lines().anyMatch(build.getProperty("keeper.version")::equals), out);
	}
}
