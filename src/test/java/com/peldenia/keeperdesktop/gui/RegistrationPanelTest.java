package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.sync.InternetSyncTest;

import org.junit.jupiter.api.Test;

/**
 * The install pixel StartApp keeps in the global settings (from the environment, or the pixelUrl
 * file on Windows) goes with the registration as its install referrer.
 */
public class RegistrationPanelTest {

	@Test
	public void registrationCarriesTheInstallPixel() throws Exception {
		StandInAccounts.server();
		Global.globalSettings.setStringSettingPlaintext("pixel_url", "https://ads.example/pixel?id=7");

		KeeperSession session = StandInAccounts.register("pixel@example.com", InternetSyncTest.PASSWORD);

		assertEquals("https://ads.example/pixel?id=7", StandInAccounts.server().installReferrer("pixel@example.com"));
		assertEquals(EncryptionConstants.PBKDF2_ITERATIONS, session.getEncryptionParams().getIterations());
	}
}
