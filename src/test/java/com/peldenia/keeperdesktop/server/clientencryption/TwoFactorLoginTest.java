package com.peldenia.keeperdesktop.server.clientencryption;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.encryption.EncryptionParamsDeviceToken;
import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.WindowJobs;
import com.peldenia.keeperdesktop.gui.fields.PasswordField;
import com.peldenia.keeperdesktop.gui.view.AuthDuoDialog;
import com.peldenia.keeperdesktop.util.Translation;
import com.peldenia.standin.StandInServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Two-factor logins to the stand-in as the program makes them on a device with a vault: the login
 * button opens the vault (LoginLogic.attemptLogin), then LoginCommand.logInToServer logs in to the
 * server as AfterSuccessfulLocalLoginTask does. Needs a display.
 */
public class TwoFactorLoginTest {

	private static final char[] PASSWORD = "Factor-Secret-1".toCharArray();

	@Test
	public void codeFromTheStandInThenTheKeptDeviceTokenInstead() throws Exception {
		String email = "tfa-code@example.com";
		StandInServer server = StandInAccounts.server();
		StandInAccounts.register(email, PASSWORD);
		server.requireTwoFactor(email);

		KeeperSession session = openVault(email);
		CompletableFuture<String> login = logInToServer(session);
		JOptionPane dialog = codeDialog();
		SwingUtilities.invokeAndWait(() -> {
			field(dialog).setText(server.lastCode(email));
			dialog.setValue(Translation.get("OK"));
		});
		assertFalse(StringUtil.isBlank(login.get(60, SECONDS)));
		String code = server.lastCode(email);

		// after a restart the vault gives back the device token, and the server takes it for the code
		session = openVault(email);
		assertNotNull(session.getDeviceToken());
		assertEquals(EncryptionConstants.PBKDF2_ITERATIONS,
				new EncryptionParamsDeviceToken(session.getDatabase().getDataSetting("device_token_encryption_params")).getIterations());
		assertFalse(StringUtil.isBlank(logInToServer(session).get(30, SECONDS)));
		assertEquals(code, server.lastCode(email));
	}

	@Test
	public void passcodePushedByTheOtherDeviceCompletesTheLogin() throws Exception {
		KeeperSession session = twoFactorAccount("tfa-push@example.com", "push");
		// without the pushed passcode the wait would end after 45 seconds in the code dialog
		assertFalse(StringUtil.isBlank(logInToServer(session).get(30, SECONDS)));
		assertTrue(session.getLoginCommand().getCommandResult().isSuccess());
	}

	@Test
	public void duoPushAfterAWrongPasscodeCompletesTheLogin() throws Exception {
		KeeperSession session = twoFactorAccount("tfa-duo@example.com", "duo");
		CompletableFuture<String> login = logInToServer(session);
		AuthDuoDialog wrong = (AuthDuoDialog) showing(w -> w instanceof AuthDuoDialog);
		SwingUtilities.invokeAndWait(() -> {
			((PasswordField) WindowJobs.get(wrong, AuthDuoDialog.class, "textFieldToken")).setText("000000");
			((AbstractButton) WindowJobs.get(wrong, AuthDuoDialog.class, "buttonSubmit")).doClick();
		});
		Window push = showing(w -> w instanceof AuthDuoDialog && w != wrong);
		boolean[] shownAfterClick = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			((AbstractButton) WindowJobs.get(push, AuthDuoDialog.class, "buttonDuoPush")).doClick();
			shownAfterClick[0] = push.isShowing();
		});
		assertTrue(shownAfterClick[0], "the Swing thread waited for the passcode");
		// without the push request the wait would end after 45 seconds in the Duo dialog again
		assertFalse(StringUtil.isBlank(login.get(30, SECONDS)));
	}

	/** A new account whose logins need a code in this channel of the stand-in, with its vault open. */
	private static KeeperSession twoFactorAccount(String email, String channel) throws Exception {
		StandInAccounts.register(email, PASSWORD);
		StandInAccounts.server().requireTwoFactor(email, channel);
		return openVault(email);
	}

	/** As after a restart of the program: a new session whose vault the login button opens. */
	private static KeeperSession openVault(String email) throws Exception {
		LoginLogic.logout();
		LoginLogic.getSession().getDatabase().close();
		KeeperSession session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), email);
		LoginLogic.setSession(session);
		CompletableFuture<Boolean> opened = new CompletableFuture<>();
		LoginLogic.attemptLogin(email, PASSWORD.clone(), true, (success, message) -> opened.complete(success));
		assertTrue(opened.get(60, SECONDS));
		return session;
	}

	private static CompletableFuture<String> logInToServer(KeeperSession session) {
		return CompletableFuture.supplyAsync(() -> session.getLoginCommand().logInToServer(session.getMasterPassword()));
	}

	/** The two-factor code dialog, once it shows. */
	private static JOptionPane codeDialog() throws InterruptedException {
		Window dialog = showing(w -> w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
				&& field((Container) w) != null);
		return (JOptionPane) ((JDialog) dialog).getContentPane().getComponent(0);
	}

	/** The first showing window that passes the test, once one shows (30 seconds at most). */
	private static Window showing(Predicate<Window> test) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && test.test(window)) {
					return window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no such window shown");
	}

	private static JTextField field(Container container) {
		for (Component c : container.getComponents()) {
			JTextField found = c instanceof JTextField ? (JTextField) c : c instanceof Container ? field((Container) c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
