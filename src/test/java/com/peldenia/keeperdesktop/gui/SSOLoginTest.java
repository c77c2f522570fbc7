package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.fields.BaseUIField;
import com.peldenia.standin.StandInServer;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Enterprise SSO login through SSOLoginPanel: the stand-in's identity provider page in the panel's
 * own web view, signed in to as a user would (its form), and the token the panel reads from it.
 * Needs a display (Swing and JavaFX).
 */
class SSOLoginTest {

	private static final String EMAIL = "sso1@acme.test";
	private static StandInServer server;

	@BeforeAll
	static void start() throws Exception {
		server = StandInAccounts.server();
		server.addSsoDomain("acme");
		WindowJobs.closeMessageBoxes();
		Global.globalSettings.setStringSettingPlaintext("sso_login", "acme"); // the domain the field shows
		SwingUtilities.invokeAndWait(() -> MainFrame.logoutAndShowLoginPanel(false)); // a new SSO panel looks the domains up
	}

	/** A new user registers with the provider's password, then takes the provider's next one once the server expires it. */
	@Test
	void newUserRegistersThenTakesTheNewMasterPassword() throws Exception {
		signIn(connect());
		RegistrationPanel registration = (RegistrationPanel) WindowJobs.get(MainFrame.getInstance().loginPanel, LoginPanel.class, "registrationPanel");
		waitFor(registration::isShowing);
		SwingUtilities.invokeAndWait(() -> {
			((BaseUIField<?>) WindowJobs.get(registration, RegistrationPanel.class, "securityAnswerField")).setText(StandInAccounts.ANSWER);
			((AbstractButton) WindowJobs.get(registration, RegistrationPanel.class, "createAccountButton")).doClick();
		});
		// Registration with the provider's password must end in a full login.
		waitFor(SSOLoginTest::loggedIn);
		// Kept to compare with the password taken after the expiry.
		char[] first = LoginLogic.getSession().getMasterPassword();

		// Expiry makes the next SSO login come with a different master password.
		server.expireMasterPassword(EMAIL);
		SwingUtilities.invokeAndWait(() -> MainFrame.logoutAndShowLoginPanel(false));
		signIn(connect());
		// Waits for a login whose master password differs from the first.
		waitFor(() -> loggedIn() && !Arrays.equals(first, LoginLogic.getSession().getMasterPassword()));
	}

	/** A domain the provider list lacks is refused before any sign-in page opens. */
	@Test
	void unknownDomainOpensNoSignInPage() throws Exception {
		SwingUtilities.invokeAndWait(() -> MainFrame.logoutAndShowLoginPanel(false));
		SSOLoginPanel panel = panel();
		SwingUtilities.invokeAndWait(() -> {
			((BaseUIField<?>) WindowJobs.get(panel, SSOLoginPanel.class, "ssoDomain")).setText("nowhere");
			((AbstractButton) WindowJobs.get(panel, SSOLoginPanel.class, "connectButton")).doClick();
		});
		// Nothing appears here to poll for, so it waits a fixed second, then checks that no engine
		// was made.
		Thread.sleep(1000);
		assertNull(onFx(() -> WindowJobs.get(panel, SSOLoginPanel.class, "webEngine")));
	}

	private static SSOLoginPanel panel() throws InterruptedException {
		// The SSO panel and its provider list appear only after logoutAndShowLoginPanel has run,
		// so this waits for both.
		waitFor(() -> MainFrame.getInstance().ssoLoginPanel != null && MainFrame.getInstance().ssoLoginPanel.getServiceProviders() != null);
		return MainFrame.getInstance().ssoLoginPanel;
	}

	/** The connect button, as the user presses it; returns the web engine showing the provider's form. */
	private static WebEngine connect() throws Exception {
		SSOLoginPanel panel = panel();
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) WindowJobs.get(panel, SSOLoginPanel.class, "connectButton")).doClick());
		WebEngine[] engine = new WebEngine[1];
		// The engine and its document are read on the JavaFX thread. This waits until the
		// provider's form, with its "email" element, has loaded.
		waitFor(() -> onFx(() -> {
			engine[0] = (WebEngine) WindowJobs.get(panel, SSOLoginPanel.class, "webEngine");
			return engine[0] != null && engine[0].getDocument() != null && engine[0].getDocument().getElementById("email") != null;
		}));
		return engine[0];
	}

	/** Fills the provider's form with the e-mail and sends it. */
	private static void signIn(WebEngine engine) {
		// Runs on the JavaFX thread. EMAIL has no quote, so it can sit inside the script's string.
		Platform.runLater(() -> engine.executeScript("document.getElementById('email').value = '" + EMAIL + "'; document.forms[0].submit();"));
	}

	private static boolean loggedIn() {
		KeeperSession session = LoginLogic.getSession();
		// Checks the session's account, its logged-in flag and the login command's result.
		return session != null && EMAIL.equals(session.getAccountId()) && session.getLoggedIn() && session.getLoginCommand().getCommandResult().isSuccess();
	}

	/**
	 * Runs the call on the JavaFX thread and waits up to 10 seconds. A timeout or failure becomes
	 * an IllegalStateException.
	 */
	private static <T> T onFx(java.util.concurrent.Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		try {
			return task.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, then checks once more.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
