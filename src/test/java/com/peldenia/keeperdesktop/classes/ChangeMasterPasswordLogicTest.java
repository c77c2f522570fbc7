package com.peldenia.keeperdesktop.classes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.encryption.EncryptionParams;
import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.MainFrame;

import org.junit.jupiter.api.Test;

/**
 * The change ChangeMasterPasswordPanel starts, against the stand-in and the local vault. Needs a
 * display.
 */
public class ChangeMasterPasswordLogicTest {

	/**
	 * Every use passes a clone, so whatever a callee does with its array leaves these constants
	 * unchanged for later calls.
	 */
	private static final char[] OLD = "Old-Master-1".toCharArray();
	private static final char[] NEW = "New-Master-2".toCharArray();

	@Test
	public void afterTheChangeOnlyTheNewPasswordOpensServerAccountAndVault() throws Exception {
		String email = "acc-change@example.com";
		StandInAccounts.register(email, OLD.clone());

		// Both the returned flag and the static last command result must report success.
		assertTrue(new ChangeMasterPasswordLogic().changeMasterPassword(NEW.clone(), NEW.clone()));
		assertTrue(ChangeMasterPasswordLogic.getCommandResult().isSuccess());

		assertFalse(serverAccepts(email, OLD));
		assertTrue(serverAccepts(email, NEW));
		assertFalse(vaultOpens(email, OLD));
		assertTrue(vaultOpens(email, NEW));
	}

	@Test
	public void theSamePasswordOrAMismatchedRepeatIsRefusedBeforeTheServer() throws Exception {
		StandInAccounts.register("acc-change-refused@example.com", OLD.clone());
		ChangeMasterPasswordLogic logic = new ChangeMasterPasswordLogic();

		// An unchanged password is refused and flagged as a new-password error, not a confirm
		// error.
		assertFalse(logic.changeMasterPassword(OLD.clone(), OLD.clone()));
		assertTrue(logic.isErrorInNewPassword());
		assertFalse(logic.changeMasterPassword(NEW.clone(), "New-Master-3".toCharArray()));
		assertTrue(logic.isErrorInConfirmPassword());
		assertTrue(serverAccepts("acc-change-refused@example.com", OLD));
	}

	private static boolean serverAccepts(String email, char[] password) {
		// A fresh session for the e-mail, not the one left in LoginLogic, so the check starts from
		// scratch; a non-blank result from logInToServer counts as accepted.
		KeeperSession session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), email);
		return !StringUtil.isBlank(session.getLoginCommand().logInToServer(password.clone()));
	}

	/** The offline step of LoginLogic: the stored encryption params, then the database. */
	private static boolean vaultOpens(String email, char[] password) {
		KeeperSession session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), email);
		// The params come from the account's local database, as in the offline login.
		EncryptionParams stored = new EncryptionParams(session.getDatabase().getDataSetting("encryption_params"));
		session.afterEncryptionParamsObtained(password.clone(), stored, null, true);
		// Both steps must pass: the session accepts the password with the stored params, then the
		// database opens with the session's params and encrypter.
		return session.getLoggedIn()
				&& session.getDatabase().databaseLogin(password.clone(), session.getEncryptionParams(), session.getPasswordBasedEncrypter());
	}
}
