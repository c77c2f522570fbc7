package com.peldenia.keeperdesktop.notifications;

import static com.peldenia.keeperdesktop.sync.InternetSyncTest.PASSWORD;
import static com.peldenia.keeperdesktop.sync.InternetSyncTest.newRecord;
import static com.peldenia.keeperdesktop.sync.InternetSyncTest.save;
import static com.peldenia.keeperdesktop.sync.InternetSyncTest.sync;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The stand-in pushes a change of one device to the account's push connections, which the
 * NotificationManager opens as the program does after login. The sync a push starts stops at the
 * subscription check, which the stand-in always refuses (the buy popup); the sync behind it is
 * called as InternetSyncTest calls it. Needs a display.
 */
public class PushNotificationTest {

	@Test
	public void aChangeOnAnotherDeviceIsPushedAndStartsASyncButThisDevicesOwnIsNot() throws Exception {
		KeeperSession a = StandInAccounts.register("push1@example.com", PASSWORD);
		a.getLicense().retrieveLicense(a, null); // as AfterSuccessfulLocalLoginTask, before it connects
		a.makeWebSocketConnection();

		// A's own change comes back with A's pt: ignored, no sync starts. The pt is the vault's uid,
		// URL-safe Base64 from Database.generateUID, which may hold a '-'.
		a.getDatabase().setStringSetting("uid", "own-device_1");
		save(a, newRecord("Mail"));
		assertTrue(sync(a));
		// Only 3 seconds are watched, so a sync that started later than that would go unseen here.
		assertNull(buyPopup(30), "a push with this device's pt starts no sync");
		assertEquals("own-device_1", a.getDatabase().getUID(), "the pt A sent still names A");

		KeeperSession b = StandInAccounts.logInElsewhere("push1@example.com", PASSWORD);
		RecordUID bank = save(b, newRecord("Bank")).getRecordUID();
		LoginLogic.setSession(a); // the program that listens on A's connection is A's
		// A JVM holds one database connection per account: A's push handler waits for it (under
		// Database's lock) until B has synced and closed B's.
		synchronized (Database.class) {
			assertTrue(sync(b));
			b.getDatabase().close();
		}

		// Up to 30 s, since A's push handler first waits for B's database to close.
		JOptionPane popup = buyPopup(300);
		assertNotNull(popup, "B's change pushed to A starts A's sync, up to the subscription check");
		assertEquals(a.getLicense().getAfterLoginAlertTitle(), ((JDialog) SwingUtilities.getWindowAncestor(popup)).getTitle());
		// On the event thread, as a dismissed box; the sync the push started ends there, so the
		// sync behind the check is called directly.
		SwingUtilities.invokeAndWait(() -> popup.setValue(JOptionPane.CLOSED_OPTION));
		assertTrue(sync(a));
		assertEquals("Bank", a.getRecordDAO().getRecord(bank).getTitle());
		a.shutdownNotificationManager();
	}

	/** The option pane of a dialog that shows within tenths of a second, or null. */
	private static JOptionPane buyPopup(int tenths) throws InterruptedException {
		// tenths counts 100 ms looks: 30 is about 3 s, 300 about 30 s.
		for (int i = 0; i < tenths; i++) {
			for (Window window : Window.getWindows()) {
				// The component count is checked first, since getComponent(0) on an empty content
				// pane throws.
				if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
					return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}
}
