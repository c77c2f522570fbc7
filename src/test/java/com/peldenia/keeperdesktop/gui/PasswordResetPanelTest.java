package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.encryption.EncryptionConstants;
import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.User;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.fields.BaseUIField;
import com.peldenia.keeperdesktop.server.KeeperService;
import com.peldenia.keeperdesktop.server.clientencryption.SetDataKeyBackupCommand;
import com.peldenia.keeperdesktop.server.command.PreRegisterCommand;
import com.peldenia.keeperdesktop.server.command.SendKeyVerificationCodeCommand;

import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Forgot master password: the recovery screen opens the data key backup with the security answer
 * and the e-mailed code from the stand-in. Needs a display.
 */
public class PasswordResetPanelTest {

	@Test
	public void answerSetInSettingsAndTheMailedCodeRecoverTheDataKey() throws Exception {
		String email = "acc-recover@example.com";
		KeeperSession registered = StandInAccounts.register(email, "Forgotten-1".toCharArray());
		byte[] dataKey = registered.getDataKey();
		// the answer as SecurityQuestionAnswerPanel (Settings) stores it: as typed, not normalized
		assertTrue(new SetDataKeyBackupCommand(registered, "First pet?", "Rex Dog".toCharArray()).send());

		// a failed login leaves a new session for the account; "recovery_forgotpass" then asks for a code
		LoginLogic.logout();
		registered.getDatabase().close();
		KeeperSession session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), email);
		LoginLogic.setSession(session);
		User user = new PreRegisterCommand(new KeeperService(session), email, new String[]{"security"}).send();
		assertEquals(EncryptionConstants.PBKDF2_ITERATIONS, user.getIterations());
		assertTrue(new SendKeyVerificationCodeCommand(new KeeperService(session), email).send());

		String code = StandInAccounts.server().lastCode(email);
		JPanel next = new JPanel();
		next.setVisible(false);
		PasswordResetPanel panel = new PasswordResetPanel(new JPanel(), new JPanel(), new PasswordReset2Panel(new JPanel(), next));
		SwingUtilities.invokeAndWait(() -> {
			panel.show(email, user);
			field(panel, "securityAnswerField", BaseUIField.class).setText("Rex Dog");
			field(panel, "verificationCodeField", BaseUIField.class).setText(code);
			field(panel, "proceedButton", AbstractButton.class).doClick();
		});
		for (int i = 0; i < 300 && !next.isVisible(); i++) {
			Thread.sleep(100);
		}

		assertTrue(next.isVisible(), "the new-password step was not shown");
		// PasswordReset2Panel re-wraps the session's data key under the new password
		assertArrayEquals(dataKey, session.getDataKey());
	}

	private static <T> T field(Object owner, String name, Class<T> type) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return type.cast(field.get(owner));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
