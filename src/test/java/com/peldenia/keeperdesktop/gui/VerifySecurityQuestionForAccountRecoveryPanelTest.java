/*
 * Simulates a later login of an account whose data-key backup the server has aged, then answers
 * the security question that the after-login backup check raises. The account is registered, its
 * backup is aged, and the session is replaced by a new one that logs in through LoginLogic. The
 * private checkCreateDataKeyBackup method is invoked by reflection on its own thread, so the test
 * thread can find and fill the panel it shows. The test then polls pre_register until the backup
 * is no longer reported as needed.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.backup.BackupDataKeyUtil;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.files.threads.AfterSuccessfulLocalLoginTask;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.fields.BaseUIField;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.command.PreRegisterCommand;
import com.peldenia.keeperdesktop.sync.InternetSyncTest;

import java.awt.Window;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A login whose data-key backup is over a year old asks for the security answer again (the
 * after-login task's check) and, answered, backs the data key up anew.
 */
public class VerifySecurityQuestionForAccountRecoveryPanelTest {

	private static final String EMAIL = "old-backup@example.com";

	@Test
	public void oldBackupIsRenewedAfterTheAnswerIsConfirmed() throws Exception {
		StandInAccounts.register(EMAIL, InternetSyncTest.PASSWORD);
		StandInAccounts.server().ageDataKeyBackup(EMAIL);
		// a later login from the vault, as after a restart of the program
		LoginLogic.logout();
		// The old session's database is closed before a new KeeperSession for the same address is
		// made, since one connection is held per account in a JVM.
		LoginLogic.getSession().getDatabase().close();
		LoginLogic.setSession(new KeeperSession(MainFrame.getInstance().getCommandFactory(), EMAIL));
		CompletableFuture<Boolean> login = new CompletableFuture<>();
		// The password is cloned, so the shared PASSWORD array keeps its content even if
		// attemptLogin clears the array it receives.
		LoginLogic.attemptLogin(EMAIL, InternetSyncTest.PASSWORD.clone(), true, (success, message) -> login.complete(success));
		assertTrue(login.get(60, TimeUnit.SECONDS));
		KeeperSession session = LoginLogic.getSession();
		session.getLoginCommand().logInToServer(session.getMasterPassword()); // the after-login task's first step
		// Guards the premise: without an aged backup, the panel search below would find nothing.
		assertTrue(backupNeeded(session), "the stand-in dated the backup a year back");

		Method check = AfterSuccessfulLocalLoginTask.class.getDeclaredMethod("checkCreateDataKeyBackup");
		check.setAccessible(true);
		new Thread(() -> {
			try {
				check.invoke(new AfterSuccessfulLocalLoginTask(session));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}).start();
		VerifySecurityQuestionForAccountRecoveryPanel panel = null;
		// Up to 100 tries at 100 ms; if no panel shows, shown stays null and the reflective field
		// reads below fail.
		for (int i = 0; i < 100 && panel == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof VerifySecurityQuestionForAccountRecoveryPanel && window.isShowing()) {
					panel = (VerifySecurityQuestionForAccountRecoveryPanel) window;
				}
			}
		}
		// A final copy for the lambda, because panel is reassigned inside the loop.
		VerifySecurityQuestionForAccountRecoveryPanel shown = panel;
		SwingUtilities.invokeAndWait(() -> {
			((BaseUIField<?>) WindowJobs.get(shown, VerifySecurityQuestionForAccountRecoveryPanel.class, "securityAnswer2")).setText(StandInAccounts.ANSWER);
			((AbstractButton) WindowJobs.get(shown, VerifySecurityQuestionForAccountRecoveryPanel.class, "submitButton")).doClick();
		});

		// Polls for about 10 seconds until the server no longer reports a needed backup, then
		// asserts that result.
		for (int i = 0; i < 100 && backupNeeded(session); i++) {
			Thread.sleep(100);
		}
		assertFalse(backupNeeded(session));
	}

	/** What the stand-in says of the account's backup date (pre_register with "security"). */
	private static boolean backupNeeded(KeeperSession session) throws Exception {
		// Each call sends a fresh pre_register request asking for "security" and passes that part
		// of the response to BackupDataKeyUtil.
		PreRegisterCommand command = new PreRegisterCommand(new KeeperService(session), EMAIL, new String[]{"security"});
		command.send();
		return BackupDataKeyUtil.isBackupDataKeyNeeded(command.getResponse().getJSONObject("security"));
	}
}
