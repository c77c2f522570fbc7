/*
 * Each test registers its own account. restart then logs out, closes the vault and installs a
 * fresh KeeperSession in LoginLogic, as after a program restart. attemptLogin reports through a
 * callback, so the tests wait on a future or queue for up to 60 seconds. The wrong-password test
 * finds the JOptionPane the login shows by polling the open windows, and answers it. The offline
 * test points the session at a port that was just closed, so the server cannot be reached.
 */
package com.peldenia.keeperdesktop.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Window;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * Logging in as the login panel does (LoginLogic.attemptLogin, forced) to accounts made through the
 * registration path, against the stand-in. Needs a display.
 */
public class LoginLogicTest {

	private static final char[] PASSWORD = "Login-Secret-1".toCharArray();

	@Test
	public void registeredAccountLogsInFromTheVaultAndOnTheServer() throws Exception {
		String email = "acc-login@example.com";
		StandInAccounts.register(email, PASSWORD);
		// The returned session is the one LoginLogic will use, so its state can be checked after
		// the login.
		KeeperSession session = restart(email, null);

		assertTrue(login(email, PASSWORD.clone()));
		assertTrue(session.getLoggedIn());
		assertFalse(StringUtil.isBlank(session.getLoginCommand().logInToServer(PASSWORD.clone())));
		assertTrue(session.getLoginCommand().getCommandResult().isSuccess());
	}

	@Test
	public void wrongPasswordIsRefusedWithTheInvalidPasswordDialog() throws Exception {
		String email = "acc-wrong@example.com";
		StandInAccounts.register(email, PASSWORD);
		KeeperSession session = restart(email, null);

		BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
		LoginLogic.attemptLogin(email, "Login-Secret-2".toCharArray(), true, (success, message) -> results.add(success));
		assertEquals(Boolean.FALSE, results.poll(60, TimeUnit.SECONDS));
		// neither the vault nor the stand-in took it
		assertFalse(session.getLoggedIn());
		assertEquals(CommandResultCode.INVALID_AUTH, session.getLoginCommand().getCommandResult().getErrorCode());

		JOptionPane dialog = optionPane();
		assertTrue(Arrays.asList(dialog.getOptions()).contains(Translation.get("recovery_forgotpass")));
		// Choosing TryAgain closes the dialog; by then the failed attempt is already counted in
		// the vault's retries setting.
		dialog.setValue(Translation.get("TryAgain"));
		assertEquals(1, session.getDatabase().getIntSetting("retries"));
		// the attempt ends once the dialog is closed (three answers: refused, retry count, end)
		assertEquals(Boolean.FALSE, results.poll(60, TimeUnit.SECONDS));
		assertEquals(Boolean.FALSE, results.poll(60, TimeUnit.SECONDS));
	}

	@Test
	public void vaultOpensOfflineWhenTheServerCannotBeReached() throws Exception {
		String email = "acc-offline@example.com";
		StandInAccounts.register(email, PASSWORD);
		// Binding port 0 gets a free port, and closing the socket when the try ends leaves nothing
		// listening there, so the login has to succeed from the vault alone.
		try (ServerSocket closed = new ServerSocket(0)) {
			restart(email, "localhost:" + closed.getLocalPort());
		}

		assertTrue(login(email, PASSWORD.clone()));
		assertTrue(LoginLogic.getSession().getDatabase().isLoggedIn());
	}

	/** As after a restart of the program: a new session for the account, its vault closed. */
	private static KeeperSession restart(String email, String host) {
		LoginLogic.logout();
		// The database is closed after logout, so the next login must open it again.
		LoginLogic.getSession().getDatabase().close();
		KeeperSession session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), email);
		if (host != null) {
			session.setHost(host);
		}
		LoginLogic.setSession(session);
		return session;
	}

	private static boolean login(String email, char[] password) throws Exception {
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		LoginLogic.attemptLogin(email, password, true, (success, message) -> result.complete(success));
		return result.get(60, TimeUnit.SECONDS);
	}

	private static JOptionPane optionPane() throws InterruptedException {
		// Polls up to 300 times at 100 ms intervals, about 30 seconds, for a showing dialog whose
		// first content component is a JOptionPane.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
					return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog shown");
	}
}
