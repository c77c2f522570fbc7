package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.sync.InternetSyncTest;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The in-app popup on a device that does not hold the account's licence offers to move it here
 * from the device that does (get_devices, transfer_device).
 */
public class SimpleDialogTest {

	private static final String EMAIL = "devices@example.com";

	@Test
	public void popupMovesTheLicenceFromTheOtherDevice() throws Exception {
		KeeperSession first = StandInAccounts.register(EMAIL, InternetSyncTest.PASSWORD);
		// The first device must be known to the server before the second logs in, so the second is
		// the one without the licence.
		assertTrue(InternetSyncTest.sync(first)); // the stand-in sees the first device
		KeeperSession second = StandInAccounts.logInElsewhere(EMAIL, InternetSyncTest.PASSWORD);
		second.getLicense().retrieveLicense(second, null);
		assertTrue(second.getLicense().isUnauthorizedDevice());

		// showInAppPopupMessage blocks on modal dialogs, so it runs on its own thread while the
		// test answers the panes from here.
		Thread shown = new Thread(SimpleDialog::showInAppPopupMessage);
		shown.start();
		JOptionPane popup = optionPane();
		assertEquals(3, popup.getOptions().length);
		// Setting the value closes the pane with that choice, as a click on the button would.
		SwingUtilities.invokeAndWait(() -> popup.setValue(Translation.get("transfer_title")));
		// optionPane skips panes already answered, so the popup just closed is not returned again.
		JOptionPane transfer = optionPane();
		// The device list is the second component of the message box.
		JComboBox<?> devices = (JComboBox<?>) ((javax.swing.Box) transfer.getMessage()).getComponent(1);
		assertEquals("Keeper Desktop (desktop)", devices.getSelectedItem());
		SwingUtilities.invokeAndWait(() -> transfer.setValue(Translation.get("OK")));

		// the popup checks the licence again: this device holds it now
		for (int i = 0; i < 100 && LoginLogic.getSession().getLicense().isUnauthorizedDevice(); i++) {
			Thread.sleep(100);
		}
		assertFalse(LoginLogic.getSession().getLicense().isUnauthorizedDevice());
		// Each round disposes every dialog shown, so the thread's later modal dialogs return and
		// it can end.
		while (shown.isAlive()) { // the after-login popup and the success message follow
			SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).forEach(Window::dispose));
			shown.join(200);
		}
	}

	/** The next option pane shown, once the previous one has gone. */
	private static JOptionPane optionPane() throws InterruptedException {
		// Polls up to 300 × 100 ms = 30 s before failing.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane
						&& ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getValue() == JOptionPane.UNINITIALIZED_VALUE) {
					return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog shown: " + Arrays.toString(Window.getWindows()));
	}
}
