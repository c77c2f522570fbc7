/*
 * Checks Global.setDataPath. A folder it cannot use returns the Error10 translation and leaves the
 * data path and config file untouched. A writable temporary folder returns null, gets a keeper.sql
 * database and is written to the config properties as DATA_PATH.
 */
package com.peldenia.keeperdesktop.classes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.util.Translation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings > Data_folder, through Global.setDataPath as SettingsPanel's Save calls it. Needs a display. */
public class GlobalTest {

	@Test
	public void unusableDataFolderIsRefusedAndAUsableOneIsTaken(@TempDir Path folder) throws Exception {
		StandInAccounts.server(); // the program's globals in a temporary data folder
		Path config = Paths.get(Global.getConfigFileName());
		// The config file is saved (null if absent) so the finally block can restore or delete it,
		// and later tests do not inherit the changed DATA_PATH.
		byte[] kept = Files.exists(config) ? Files.readAllBytes(config) : null;
		String running = Global.getDataPath();
		try {
			// A folder cannot be created under /proc, so the path is refused.
			assertEquals(Translation.get("IE.Alert.Error10"), Global.setDataPath("/proc/nowhere"));
			assertEquals(running, Global.getDataPath());
			assertArrayEquals(kept, Files.exists(config) ? Files.readAllBytes(config) : null);

			assertNull(Global.setDataPath(folder.toString()));
			assertTrue(Files.exists(folder.resolve("keeper.sql")));
			assertEquals(folder.toString(), Global.getConfigProperties().getProperty("DATA_PATH"));
		} finally {
			if (kept == null) {
				Files.deleteIfExists(config);
			} else {
				Files.write(config, kept);
			}
		}
	}
}
