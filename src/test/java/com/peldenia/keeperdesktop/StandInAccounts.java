package com.peldenia.keeperdesktop;

import com.google.inject.Guice;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.GlobalInjector;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.ConfirmSecurityQuestion;
import com.peldenia.keeperdesktop.gui.RegistrationPanel;
import com.peldenia.keeperdesktop.gui.fields.BaseUIField;
import com.peldenia.keeperdesktop.platform.PlatformModule;
import com.peldenia.standin.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Shared test fixture: one stand-in server per JVM, the program's global state in a temporary data
 * folder, and new accounts made through RegistrationPanel's own createAccount. Needs a display
 * (the MainFrame singleton is a JFrame): run with HEADLESS=false and DISPLAY set. Call it before
 * anything else loads Global, or the data path stays in the home folder.
 */
public final class StandInAccounts {

	/** The security answer every account made here has (question: the panel's first one). */
	public static final String ANSWER = "Stand In";

	/**
	 * Null until the first server() call, which is synchronized so the setup below runs only once.
	 */
	private static StandInServer server;

	private StandInAccounts() {
	}

	/**
	 * Starts the stand-in and what StartApp does before a login: the injector, the trust store, the
	 * build properties and Global.initialize (global settings database, fonts, icons, login window).
	 */
	public static synchronized StandInServer server() throws Exception {
		if (server == null) {
			Path home = Files.createTempDirectory("standin-home");
			// Anything the program resolves under the home folder now lands in the temporary one.
			System.setProperty("user.home", home.toString());
			// the data folder, whatever a config.txt beside the classes sets (its DATA_PATH holds a user's vaults)
			Field dataPath = Global.class.getDeclaredField("dataPath");
			dataPath.setAccessible(true);
			dataPath.set(null, home.resolve(Global.DATA_DIR_NAME).toString());
			server = StandInServer.start(0, home);
			System.setProperty("properties_override", server.getHost());
			// Set before any HTTPS connection, since the default SSL context reads these
			// properties when it is first built.
			System.setProperty("javax.net.ssl.trustStore", server.getTrustStore().toString());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			System.setProperty("jdk.gtk.version", "3"); // as StartApp.init: else a logout hangs building the SSO panel
			// Same order as StartApp: injector first, then the properties, then Global.initialize.
			GlobalInjector.setInjector(Guice.createInjector(new PlatformModule()));
			Global.extensionDownload = true; // as if the modal extension prompt had been shown already
			Global.initializeFromProperties();
			Global.initialize();
		}
		return server;
	}

	/**
	 * Creates the account as the create-account button does (RegistrationPanel.createAccount with
	 * its fields set; MainFrame.login, which the button's worker calls next, is left out) and
	 * returns the session it leaves logged in to the local vault and the stand-in.
	 */
	public static KeeperSession register(String email, char[] password) throws Exception {
		server();
		LoginLogic.resetSession(); // the session of the login window at start, whatever a test left behind
		RegistrationPanel panel = new RegistrationPanel(null, null);
		field(panel, "accountField").setText(email);
		field(panel, "passwordField").setText(new String(password));
		field(panel, "securityAnswerField").setText(ANSWER);
		Method createAccount = RegistrationPanel.class.getDeclaredMethod("createAccount", KeeperSession.class);
		createAccount.setAccessible(true);
		// Reflection returns an Object; an exception inside createAccount arrives wrapped in
		// InvocationTargetException, while a refusal comes back as false.
		if (!(Boolean) createAccount.invoke(panel, LoginLogic.getSession())) {
			throw new IllegalStateException("registration of " + email + " failed");
		}
		// The session createAccount ran on, now logged in.
		return LoginLogic.getSession();
	}

	/**
	 * Logs the account in on another device: Global's data path moves to a new folder, then the
	 * login button's LoginLogic.attemptLogin runs and the security question it asks on a device
	 * without a vault is answered. Earlier sessions keep their database (read their data paths
	 * before calling this). A JVM holds one database connection per account id (Database), so the
	 * current session's is closed first; close one device's database before using the other's
	 * (it reopens on the next use).
	 */
	public static KeeperSession logInElsewhere(String email, char[] password) throws Exception {
		Field dataPath = Global.class.getDeclaredField("dataPath");
		dataPath.setAccessible(true);
		// A new empty folder, so the login sees a device without a vault and asks the security
		// question.
		dataPath.set(null, Files.createTempDirectory("standin-device").toString());
		// There may be no database open yet; closing is then skipped.
		if (LoginLogic.getSession().getDatabase() != null) {
			LoginLogic.getSession().getDatabase().close();
		}
		LoginLogic.resetSession();
		// The callback may run on another thread; the future carries its result back to this one.
		java.util.concurrent.CompletableFuture<Boolean> done = new java.util.concurrent.CompletableFuture<>();
		LoginLogic.attemptLogin(email, password, true, (success, error) -> done.complete(success));
		// Loops until the callback fires, with no time limit; each pass answers the security
		// question dialog if it is showing.
		while (!done.isDone()) {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				if (window instanceof ConfirmSecurityQuestion && window.isShowing()) {
					Field answer = ConfirmSecurityQuestion.class.getDeclaredField("answerField"), login = ConfirmSecurityQuestion.class.getDeclaredField("loginButton");
					answer.setAccessible(true);
					login.setAccessible(true);
					// Swing components are touched only on the event thread, and waiting lets the
					// click finish before the next poll.
					javax.swing.SwingUtilities.invokeAndWait(() -> {
						try {
							((BaseUIField<?>) answer.get(window)).setText(ANSWER);
							((javax.swing.AbstractButton) login.get(window)).doClick();
						} catch (IllegalAccessException e) {
							// A Runnable cannot throw a checked exception; invokeAndWait rethrows
							// this one wrapped in InvocationTargetException.
							throw new IllegalStateException(e);
						}
					});
				}
			}
			Thread.sleep(200);
		}
		if (!done.get()) {
			throw new IllegalStateException("login of " + email + " on another device failed");
		}
		return LoginLogic.getSession();
	}

	/**
	 * Reads a private field of the panel; the cast fails if that field is not a BaseUIField.
	 */
	private static BaseUIField<?> field(RegistrationPanel panel, String name) throws Exception {
		Field field = RegistrationPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return (BaseUIField<?>) field.get(panel);
	}
}
