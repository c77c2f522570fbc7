/*
 * Runs the desktop login flow as shared static state, and logs the user out after a period with no
 * input. attemptLogin records the request fields under loginLock, switches to a fresh
 * KeeperSession when the account changes, and starts one worker thread that runs go(). Each pass
 * of go() copies the request under the lock, derives keys, tries the local database, then the
 * server when the login is forced, and reports through the LoginCallBack or GlobalEventBus events.
 * Setting retry again while a pass runs makes the worker run another pass instead of finishing.
 * IdleLogoutThread watches global AWT input and logs out once timeoutInSeconds pass with no input.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.encryption.EncryptionParams;
import com.peldenia.keeperdesktop.events.Event;
import com.peldenia.keeperdesktop.files.threads.CleanUnencryptedCacheTask;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ResetSSOMasterPasswordTask;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.ConfirmSecurityQuestion;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.InvalidPasswordEvent;
import com.peldenia.keeperdesktop.gui.event.MasterPasswordResetEvent;
import com.peldenia.keeperdesktop.gui.event.PasswordResetEvent;
import com.peldenia.keeperdesktop.gui.event.RegistrationUserEvent;
import com.peldenia.keeperdesktop.server.JSONServiceException;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.command.PreRegisterCommand;
import com.peldenia.keeperdesktop.server.command.SendKeyVerificationCodeCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;

public class LoginLogic
{
    /**
     * performSelfDestructLogic deletes the local database once the stored "retries" count plus one
     * reaches this value.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Current session; replaced by attemptLogin on an account change, by resetSession and by
     * setSession, and read by the worker, the idle thread and the static accessors.
     */
    private static KeeperSession session;
    private static boolean selfDestructPerformed = false;
    private static boolean fastLoginDisabled;

    private static IdleLogoutThread logoutThread;
    /**
     * Default of 600 seconds; startAutoLogoutThread overwrites it from the database setting
     * "timeout_secs".
     */
    private static int timeoutInSeconds = 10 * 60;
    /**
     * Guards the request fields and the running and retry flags shared between callers and the
     * worker thread.
     */
    private static final ReentrantLock loginLock = new ReentrantLock();

    private static char[] password = null;

	private static char[] newPassword = null;

    /**
     * Holds armSelfDestruct; only when it is true does go() try the server and report failures.
     */
    private static boolean forceLogin = false;
    private static LoginCallBack callback = null;
	/**
	 * attemptLogin sets this to true and each pass of go() clears it under the lock, so a request
	 * that arrives mid-pass is seen at the end of that pass.
	 */
	private static boolean retry;
	/**
	 * True while a worker thread exists, so attemptLogin never starts a second one.
	 */
	private static boolean running;

	/**
	 * Only attemptSSOLogin sets these, and go() reads them only to build a RegistrationUserEvent;
	 * plain attemptLogin leaves earlier values in place.
	 */
	private static String verificationCode;
	private static String emailId;
	private static String fromSP;

    static {
        // The first session has a null account, so the first attemptLogin for any account id
        // always builds a new session.
        session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), null);
    }

	private LoginLogic() {}

	public static void setSession(KeeperSession mySession) {
		session = mySession;
	}

	public static void resetSession() {
		session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), null);
	}

	/**
	 * Stores the SSO-only values in static fields before the shared login path runs.
	 */
	public static void attemptSSOLogin(String accountId, final char[] currentPassword, final char[] newPassword,
									   String verificationCode, String fromSP,
									   final boolean armSelfDestruct, final LoginCallBack callback) {
		LoginLogic.newPassword = newPassword;
		LoginLogic.verificationCode = verificationCode;
		emailId = accountId;
		LoginLogic.fromSP = fromSP;
		attemptLogin(accountId,currentPassword,armSelfDestruct,callback);
	}

    public static void attemptLogin(final String accountId, final char[] password, final boolean armSelfDestruct, final LoginCallBack callback) {
        // loginLock is passed to lockAndRun, so these writes use the same lock under which go()
        // takes its snapshot.
        ThreadUtilities.lockAndRun(new LockMethod<Void>() {
            @Override
            public Void run() {
                LoginLogic.password = password;
                LoginLogic.forceLogin = armSelfDestruct;
                LoginLogic.callback = callback;
	            // A worker that is already running sees this flag at its next check and runs
	            // another pass with the new values.
	            LoginLogic.retry = true;

                // On an account change, the old database is closed if it is logged in. If the new
                // account already has a database, cleanUp runs on its records and the database is
                // closed before use.
                if(!accountId.equals(session.getAccountId())) {
                    //switch to a session for the new account

                    if(session.getDatabase() != null && session.getDatabase().isLoggedIn()) {
                        session.getDatabase().close();
                    }

                    session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), accountId);

                    if(session.getDatabase().exists()) {
                        session.getRecordDAO().cleanUp();

                        session.getDatabase().close();
                    }
                }

				// If a worker is already running, only the fields above change and that worker
				// picks them up.
				if(!running) {
					running = true;
					Thread thread = new Thread() {
						public void run() {
							LoginLogic.go();
						}
					};

					thread.setName("attempLogin");
					thread.start();
				}
                return null;
            }
        }, null, loginLock);
    }

	/**
	 * Worker loop. Each pass copies the shared request under the lock and works on the copies
	 * outside it, so callers can queue a new request while the slow local and server steps run.
	 */
	private static void go() {
		char[]          myPassword              = null;
		boolean         myForceLogin            = false;
		LoginCallBack   myCallBack              = null;
		boolean         myLoggedInToLocalDB     = false;
		KeeperSession   mySession               = null;
		String          myAccountId             = null;
		boolean         myRetry                 = true;

		while(myRetry) {
			try {
				if (loginLock.tryLock(30, TimeUnit.SECONDS)) {
					try {
						retry = false;
						mySession = session;
						myForceLogin = forceLogin;

						// Already logged in with an existing database: the pass ends, and only a
						// forced login gets a success callback.
						if (mySession.getLoggedIn() && mySession.getDatabase().exists()) {
							if (myForceLogin && callback != null) {
								callback.done(true,"");
							}
							running = false;
							return;
						}

						myPassword = password;
						myCallBack = callback;
						myAccountId = session.getAccountId();

						// An empty password ends the worker; only a forced login is told why.
						if (myPassword.length == 0) {
							running = false;
							if(myForceLogin && myCallBack != null) {
								myCallBack.done(false,Translation.get("Please_enter_password"));
							}
							Logger.log(LoginLogic.class, "return because password is empty");
							return;
						}

						if (StringUtil.isBlank(myAccountId)){
							running = false;
							return;
						}
					} finally {
						loginLock.unlock();
					}
				}

				// set up the keys from the stored or already obtained encryption params before opening the database

				if(mySession.getDatabase().existsAndNoConnectionHasBeenEstablished() && mySession.getEncryptionParams() == null) {
					byte[] encodedParams = mySession.getDatabase().getDataSetting("encryption_params");

					EncryptionParams databaseEncryptionParams = null;

					if(encodedParams != null && encodedParams.length > 0) {
						databaseEncryptionParams = new EncryptionParams(encodedParams);
					}

					mySession.afterEncryptionParamsObtained(myPassword, databaseEncryptionParams, null, true);
				}
				else if(mySession.getEncryptionParams() != null) {
					mySession.afterEncryptionParamsObtained(myPassword, mySession.getEncryptionParams(), null, true);
				}

				// Local login is tried only when SSO is off and the session already counts as
				// logged in with an existing database.
				if (mySession.getDatabase().exists() && mySession.getLoggedIn() && !Global.globalSettings.getBooleanSetting("sso_enabled")) {
					myLoggedInToLocalDB = localLogin(mySession, myPassword);
				}

				// client conversion happens here for offline users
				if (myLoggedInToLocalDB && !(new ClientConvert(MainFrame.getInstance().getCommandFactory(), mySession)).convertIfNeeded(false)) {
					running = false;
					myCallBack.done(true,"");
					return;
				}

				// login online
				if (!myLoggedInToLocalDB && myForceLogin) {
					String sessionToken = mySession.getLoginCommand().logInToServer(myPassword);

					if(!StringUtil.isBlank(sessionToken)) {
						// With no local database, the server's security data is fetched and
						// confirmed first. On confirmation the database is created, keys are
						// derived again with the last argument false, the database is opened and
						// registration completes; on refusal the user is logged out and the
						// callback fails.
						if (!mySession.getDatabase().exists()) {
							// no local database yet: confirm the security info before creating it
							PreRegisterCommand preRegisterCommand = new PreRegisterCommand(new KeeperService(session), session.getAccountId(), new String[]{"security"});

							try {
								User loggedInUser = preRegisterCommand.send();

								ConfirmSecurityQuestion confirmSecurityQuestion = new ConfirmSecurityQuestion(mySession, loggedInUser);

								if (confirmSecurityQuestion.confirm()) {
									mySession.getDatabase().createDatabase();
									mySession.afterEncryptionParamsObtained(myPassword, mySession.getEncryptionParams(), null, false);

									mySession.getDatabase().databaseLogin(myPassword, mySession.getEncryptionParams(), mySession.getPasswordBasedEncrypter());
									mySession.getLoginCommand().updateDeviceToken();
									confirmSecurityQuestion.completeRegistration();

									running = false;
									myCallBack.done(true, "");
									return;
								} else {
									mySession.logout();
									logout();
									running = false;
									myCallBack.done(false, "");
									return;
								}
							} catch (JSONServiceException e) {
								// After the exception, myLoggedInToLocalDB stays false, so the
								// forced-failure branch below handles the result.
								Logger.log(LoginLogic.class, e);
							}
						} else {
							Logger.log(LoginLogic.class, "Encryption paramaters received from server.");
							// An existing database is opened with the params set on the session
							// during the server login.
							myLoggedInToLocalDB = mySession.getDatabase().databaseLogin(myPassword, mySession.getEncryptionParams(), mySession.getPasswordBasedEncrypter());

							// check for old client upgrade
							if(!(new ClientConvert(MainFrame.getInstance().getCommandFactory(), mySession)).convertIfNeeded(true)) {
								running = false;
								myCallBack.done(true, "");
								return;
							}
						}
					}
				}

				// if we were successful here, answer the callback
				if (myLoggedInToLocalDB) {
					if (loginLock.tryLock(30, TimeUnit.SECONDS)) {
						if(!retry) {
							running = false;
							loginLock.unlock();

							//finish the login after releasing the lock, since
							//the callback may block
							mySession.getDatabase().databaseLogin(myPassword, mySession.getEncryptionParams(), mySession.getPasswordBasedEncrypter());
							mySession.initializeDeviceToken();
							Global.hidePasswords = session.getDatabase().getBooleanSetting("hide_passwords");
							mySession.getDatabase().setIntSetting("retries", 0);

							myCallBack.done(true, null);

							// With SSO enabled, the loop goes on after the success callback
							// instead of returning.
							if (Global.globalSettings.getBooleanSetting("sso_enabled")) {
								myLoggedInToLocalDB = false;
								continue;
							}
							return;
						}

						// A newer request arrived during this pass, so this result is dropped.
						myLoggedInToLocalDB = false;
						loginLock.unlock();
					}
				} else if (myForceLogin) {

					// Invalid or expired credentials raise InvalidPasswordEvent with the shared
					// password fields, not with this pass's copies.
					if (session.getLoginCommand() != null && (session.getLoginCommand().getCommandResult()
							.getErrorCode().equals(CommandResultCode.INVALID_AUTH) || session.getLoginCommand().getCommandResult().getErrorCode()
							.equals(CommandResultCode.AUTH_EXPIRED))) {
						Logger.log(LoginLogic.class, session.getLoginCommand().getCommandResult().getErrorCode(), " for ", session.getAccountId());
						GlobalEventBus.sendEvent(new Event[]{new InvalidPasswordEvent(password, newPassword)});
					}

					// Failures are handled in this order. With SSO and an expired login, a
					// supplied new password resets the master password in the background. Without
					// SSO, an expired login raises MasterPasswordResetEvent. With SSO, an unknown
					// user raises RegistrationUserEvent. Any other code without SSO goes to
					// onForceLoginFailure. So the invalid-client-version dialog is reached only
					// under SSO.
					if (Global.globalSettings.getBooleanSetting("sso_enabled") && session.getLoginCommand().getCommandResult().getErrorCode().equals(CommandResultCode.AUTH_EXPIRED)) {
						if (newPassword != null && newPassword.length > 0) {
							Logger.log(LoginLogic.class, " sso user logged in with a new password ");
							myPassword = newPassword;
							ThreadUtilities.execute(new ResetSSOMasterPasswordTask(getSession(), session.getLoginCommand().getResponse(), newPassword));
						}

					} else if (session.getLoginCommand() != null && !Global.globalSettings.getBooleanSetting("sso_enabled") && session.getLoginCommand().getCommandResult()
							.getErrorCode().equals(CommandResultCode.AUTH_EXPIRED)) {
						GlobalEventBus.sendEvent(new MasterPasswordResetEvent(session.getAccountId(), session.getLoginCommand().getResponse()));
					} else if(Global.globalSettings.getBooleanSetting("sso_enabled") && session.getLoginCommand().getCommandResult().getErrorCode().equals(CommandResultCode.USER_NOT_FOUND)) {
                        GlobalEventBus.sendEvent(new RegistrationUserEvent(emailId, newPassword, verificationCode,fromSP));
                    } else if (!Global.globalSettings.getBooleanSetting("sso_enabled")) {
						onForceLoginFailure(mySession);
						myCallBack.done(false,null);
					} else if (session.getLoginCommand() != null && session.getLoginCommand().getCommandResult() != null && session.getLoginCommand().getCommandResult().
							getErrorCode().equals(CommandResultCode.INVALID_CLIENT_VERSION)) {
						SimpleDialog.showErrorDialog(Translation.get("titleError"), session.getLoginCommand().getCommandResult().getMessage());
					}
				}

				// End of pass: retry is read under the lock. If a request arrived meanwhile, the
				// loop runs again; otherwise running is cleared so the next attemptLogin starts a
				// new worker.
				if (loginLock.tryLock(30, TimeUnit.SECONDS)) {
					myRetry = retry;
					if(myRetry) {
						loginLock.unlock();
						continue;
					}

					running = false;
					loginLock.unlock();
					return;
				}
			} catch (InterruptedException e) {
				// An interrupted wait does not end the worker: it keeps running set and loops
				// again.
				Logger.log(LoginLogic.class, "unable to obtain login lock.");
				myRetry = true;
				running = true;
			}
		}
	}

	/**
	 * Returns exactly the result of opening the local database with the session's params and
	 * encrypter.
	 */
	private static boolean localLogin(KeeperSession mySession, char[] password) {
		//open the local database with the password
		if(!mySession.getDatabase().databaseLogin(password, mySession.getEncryptionParams(), mySession.getPasswordBasedEncrypter())) {
			return false;
		}

		return true;
	}

	/**
	 * The idle thread and session are taken and logoutThread is cleared under the lock; shutdown
	 * happens after the lock is released. If the lock is not free within 30 seconds, nothing is
	 * shut down.
	 */
	public static void logout() {
		IdleLogoutThread myLogoutThread = null;
		KeeperSession mySession = null;

		try {
			if(loginLock.tryLock(30, TimeUnit.SECONDS)) {
				myLogoutThread = logoutThread;
				mySession = session;
				logoutThread = null;
				loginLock.unlock();
			}

		} catch (InterruptedException e) {
			Logger.log(LoginLogic.class, "error trying to logout, can't get lock",e);
		}

		if(myLogoutThread != null)  {
			myLogoutThread.shutdown();
		}

		if(mySession != null) {
			//need to clear unencrypted cache since signing user off from server
			CleanUnencryptedCacheTask.cleanDirectory(mySession);
			//stop the notification manager since there's no user logged in
			mySession.shutdownNotificationManager();
			mySession.logout();
		}
	}

	public static void startAutoLogoutThread() {
		// The timeout comes from the database, so this needs a session whose database is open.
		timeoutInSeconds = session.getDatabase().getIntSetting("timeout_secs");

		try{
			// Any live idle thread is shut down before a new one replaces it, so only one AWT
			// listener stays registered.
			if(logoutThread != null && logoutThread.isAlive()) {
				logoutThread.shutdown();
			}

			logoutThread = new IdleLogoutThread();
			logoutThread.start();
		}
		catch (Exception e) {
			Logger.log(LoginLogic.class,"Error starting logout timer thread",e);
		}
	}

	/**
	 * The running idle thread reads timeoutInSeconds on each check, so the new value applies at
	 * once, and reset restarts its idle count.
	 */
	public static void setTimeInSeconds(int myTimeoutInSeconds) {
		timeoutInSeconds = myTimeoutInSeconds;

		try {
			if(loginLock.tryLock(30,TimeUnit.SECONDS)) {
				if(logoutThread != null) {
					logoutThread.reset();
				}
				loginLock.unlock();
			}
		} catch (InterruptedException e) {}
	}

	public static int getTimeoutInSeconds() { return timeoutInSeconds; }

	public static boolean getSelfDestructPerformed() { return selfDestructPerformed; }

	/**
	 * Reports the result of the last login command, not a fresh server check.
	 */
	public static boolean isLoggedIntoServer() {
		final CommandResult commandResult = session.getLoginCommand().getCommandResult();
		return commandResult.isSuccess();
	}

	public static boolean isFastLoginDisabled(){
		return fastLoginDisabled;
	}

	public static void setFastLoginDisabled(boolean disabled){
		fastLoginDisabled = disabled;
	}

	public static KeeperSession getSession(){
		return session;
	}

	public interface LoginCallBack {
		public void done(boolean success, String error);
	}

	/**
	 * Registers itself for focus, key, mouse, motion and wheel events on every window; each event
	 * sets lastUsedTime to the current second.
	 */
	private static class IdleLogoutThread extends Thread implements AWTEventListener {
		private volatile long   lastUsedTime    = System.currentTimeMillis()/1000;
		private volatile boolean shutdown       = false;

		public IdleLogoutThread() {
			super();
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.FOCUS_EVENT_MASK|AWTEvent.KEY_EVENT_MASK|AWTEvent.MOUSE_EVENT_MASK|AWTEvent.MOUSE_MOTION_EVENT_MASK|AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		}

		public void run() {
            // Checks once a second while not shut down and while the session is logged in. With
            // lastUsedTime 1000 and a 600-second timeout, logout fires at the first check where
            // the time is past 1600.
            while(shutdown == false && session.getLoggedIn()) {
                if(lastUsedTime + timeoutInSeconds < System.currentTimeMillis()/1000) {
                    reset();
                    // The logout and the login panel run on the Swing thread, and the loop ends
                    // after one logout.
                    ThreadUtilities.requiresSwingThread(false, new Runnable() {
                        @Override
                        public void run() {
                            MainFrame.logoutAndShowLoginPanel(false);
                        }
                    });
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }
        }

        public void reset() {
            lastUsedTime = System.currentTimeMillis()/1000;
        }

        /**
         * Removes the global listener so input no longer reaches this thread, and interrupts to
         * cut short the one-second sleep.
         */
        public void shutdown() {
            shutdown = true;
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            interrupt();
        }

        @Override
        public void eventDispatched(final AWTEvent event) {
            reset();
        }
	}

	public static boolean isLoggedIn() { return session.getLoggedIn(); }

	//tell the user that online access is required
	private static void promptOnlineAccessRequired(String translatedErrorMessage) {
		// A blank message shows no dialog.
		if (!StringUtil.isBlank(translatedErrorMessage)) {
			final String finalTranslatedErrorMessage = translatedErrorMessage;
			ThreadUtilities.requiresSwingThread(true, new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(MainFrame.getInstance(), SimpleDialog.messageFormat(finalTranslatedErrorMessage), Translation.get("kfg_online_access_required"), JOptionPane.PLAIN_MESSAGE, Icons.getAlerticon());
				}
			});
		}
	}

	/**
	 * The backup-key lookup runs only while the session's flag is null, and its answer and user
	 * are cached on the session. With a backup key the dialog offers forgot-password or try-again;
	 * choosing the first sends a verification code and raises PasswordResetEvent. CANT_BE_SSO_USER
	 * shows the server's message.
	 */
	private static void promptInvalidPassword(KeeperSession session, String translatedErrorMessage){
		String message;

		if (session.getDatabase().exists() && Global.globalSettings.getBooleanSetting("enable_self_destruct")) {
			message = translatedErrorMessage;
		} else {
			message = translatedErrorMessage;
		}

		User user = null;
		// make the request for recovery keys once
		if(session.getHasBackupDataKey() == null) {
			PreRegisterCommand regCommand = new PreRegisterCommand(new KeeperService(session), session.getAccountId(), new String[]{"security"});

			try {
				user = regCommand.send();

				if (user != null && user.hasBackupKey()) {
					session.setUser(user);
					session.setHasBackupDataKey(true);
				} else {
					session.setHasBackupDataKey(false);
				}
			}
			catch (JSONServiceException e) {
				Logger.log(LoginLogic.class, e);
			}
		} else {
			user = session.getUser();
		}

		if (session.getHasBackupDataKey() != null && session.getHasBackupDataKey()){
			String[] options = {Translation.get("recovery_forgotpass"), Translation.get("TryAgain")};
			int result = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"), message, options);

			if (result == 0) {
				SendKeyVerificationCodeCommand sendKeyVerificationCodeCommand = new SendKeyVerificationCodeCommand(new KeeperService(session), session.getAccountId());

				try {
					if (sendKeyVerificationCodeCommand.send() && user != null) {
						GlobalEventBus.sendEvent(new PasswordResetEvent(session.getAccountId(), user));
					}
				} catch (JSONServiceException e) {
					Logger.log(LoginLogic.class, e);
					if(e.getResultCode().equals(CommandResultCode.CANT_BE_SSO_USER)){
						SimpleDialog.showErrorDialog(Translation.get("titleError"), e.getResultMessage());
					}
				}
			}

		} else {
			SimpleDialog.showErrorDialog(Translation.get("titleError"), message);
		}
	}

	private static void performSelfDestructLogic(KeeperSession session) {
		Logger.log(LoginLogic.class,"Local login failure - performing failure tasks");

		// Example: stored 3 gives 4 attempts, under 5, so 4 is stored and the key is
		// "Self_destruct5". Stored 4 gives 5, so the database is deleted and "Self_destruct1" is
		// used.
		int loginAttempts = session.getDatabase().getIntSetting("retries") + 1;

		if (loginAttempts >= MAX_RETRIES) {
			session.getDatabase().deleteDatabase();
			selfDestructPerformed = true;
			callback.done(false,Translation.get("Self_destruct1"));
			resetSession();
			promptInvalidPassword(session, Translation.get("Self_destruct1"));

		} else {
			session.getDatabase().setIntSetting("retries",loginAttempts);
			callback.done(false,Translation.get("Self_destruct"+ (loginAttempts+1)));
			promptInvalidPassword(session, Translation.get("Self_destruct" + (loginAttempts + 1)));
		}
	}

	/**
	 * Handles the case where login fails.
	 */
	private static void onForceLoginFailure(KeeperSession session) {
		// Self-destruct needs offline access allowed, an existing local database and the global
		// "enable_self_destruct" setting all together.
		boolean selfDestructEnabled = session.getAllowOfflineAccess() && session.getDatabase().exists() && Global.globalSettings.getBooleanSetting("enable_self_destruct");

		// Every failure code first gets this callback; some branches below call the callback again
		// with a more specific message.
		callback.done(false, Translation.get("Incorrect_password"));

		switch (session.getLoginCommand().getCommandResult().getErrorCode()) {
			case USER_NOT_FOUND:
				promptInvalidPassword(session, Translation.get("InvalidEmailOrPassword"));
				break;

			case NOT_CONVERTED:
				SimpleDialog.showErrorDialog(Translation.get("titleError"), session.getLoginCommand().getCommandResult().getMessage());
				break;

			case ENTERPRISE_EXPIRED_POPUP_MESSAGE:
			case THROTTLED:
				SimpleDialog.showErrorDialog(Translation.get("titleError"), session.getLoginCommand().getCommandResult().getMessage());
				break;
			case PRIVATE_KEY_CORRUPT:
				break;

			// Without offline access, the callback gets the raw translation key and the
			// online-access dialog is shown. Otherwise, with self-destruct off, the server message
			// is shown. With self-destruct on, control falls through to default, so a network
			// error counts as a failed attempt.
			case NETWORK_ERROR:
				if (!session.getAllowOfflineAccess() && CommandResultCode.NETWORK_ERROR.equals(session.getLoginCommand().getCommandResult().getErrorCode())) {
					callback.done(false, "kfg_online_access_required_prompt");
					promptOnlineAccessRequired(Translation.get("kfg_online_access_required_prompt"));
					break;
				}
				else if(!selfDestructEnabled){
					promptInvalidPassword(session, session.getLoginCommand().getCommandResult().getMessage());
					break;
				}

			default:
				if(!selfDestructEnabled){
					promptInvalidPassword(session, session.getLoginCommand().getCommandResult().getMessage());
					break;
				}
				performSelfDestructLogic(session);

				// After the database has been deleted, the application exits.
				if (getSelfDestructPerformed()) {
					System.exit(0);
				}
				break;
		}
	}

}
