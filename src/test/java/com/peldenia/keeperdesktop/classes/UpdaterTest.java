package com.peldenia.keeperdesktop.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.peldenia.keeperdesktop.StandInAccounts;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The checks StartApp starts against the stand-in's update site: its version file carries the
 * client's own version, and it hosts no libraries.
 */
public class UpdaterTest {

	@Test
	public void updateCheckFindsNothingNewer() throws Exception {
		StandInAccounts.server();
		// terms already accepted, so the check opens no terms panel
		Global.globalSettings.setStringSettingPlaintext(Terms.TERMSVERSION, "20141001");
		Global.globalSettings.setStringSettingPlaintext(Terms.PRIVACYVERSION, "20141001");

		Updater.getInstance().update();
		// the thread sleeps once a check found nothing to do
		Thread updater = null;
		// Up to 300 polls of 100 ms, about 30 s, for a thread named "Updater" to appear and sleep.
		for (int i = 0; i < 300 && (updater == null || updater.getState() != Thread.State.TIMED_WAITING); i++) {
			Thread.sleep(100);
			updater = Thread.getAllStackTraces().keySet().stream().filter(t -> "Updater".equals(t.getName())).findFirst().orElse(null);
		}
		// If no such thread appeared, updater is null and this fails with a NullPointerException.
		assertEquals(Thread.State.TIMED_WAITING, updater.getState());
		assertEquals(Global.versionNumber, Updater.getInstance().getVersionProperties().getProperty("version2"));
		assertFalse(Updater.getInstance().updateNeeded);
	}

	@Test
	public void libraryCheckFindsNoLibrariesAndGoesOn() throws Exception {
		StandInAccounts.server();
		File jarPath = new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();

		// the site answers 404: nothing is written beside the classes and the JVM is not restarted (it would exit)
		Updater.getInstance().checkLibraries();

		// The library check would write the jar through this ".temp" file before the final name.
		assertFalse(new File(jarPath, "bcprov-jdk15on-1.48.jar").exists());
		assertFalse(new File(jarPath, "bcprov-jdk15on-1.48.jar.temp").exists());
	}
}
