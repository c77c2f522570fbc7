/*
 * Registers an account and writes a security question into its database settings. It then builds
 * the recovery verification panel for that session and reads two of the panel's private fields by
 * reflection, comparing their text with the stored question and answer.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.fields.BaseUIField;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * Settings > "recovery_update_security_question" shows the account's security question and answer.
 * Needs a display.
 */
public class AccountRecoveryVerificationPanelTest {

	@Test
	public void showsTheStoredQuestionAndAnswer() throws Exception {
		KeeperSession session = StandInAccounts.register("acc-question@example.com", "Question-1".toCharArray());
		session.getDatabase().setStringSetting("security_question", "First pet?");

		AccountRecoveryVerificationPanel panel = new AccountRecoveryVerificationPanel(MainFrame.getInstance(), session);

		assertEquals("First pet?", text(panel, "securityQuestion"));
		assertEquals(session.getDatabase().getStringSetting("security_answer"), text(panel, "securityAnswer"));
	}

	/**
	 * Looks up the named field declared on the panel class and opens it with setAccessible. It
	 * casts the value to BaseUIField to read its text. A wrong name throws NoSuchFieldException,
	 * which fails the test.
	 */
	private static String text(AccountRecoveryVerificationPanel panel, String name) throws Exception {
		Field field = AccountRecoveryVerificationPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return ((BaseUIField<?>) field.get(panel)).getText();
	}
}
