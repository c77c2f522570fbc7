package com.peldenia.keeperdesktop.server.clientencryption.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.GlobalInjector;
import com.peldenia.keeperdesktop.files.threads.AfterSuccessfulLocalLoginTask;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.BackupPanel;
import com.peldenia.keeperdesktop.gui.EnterpriseInvitationDialog;
import com.peldenia.keeperdesktop.gui.StandardButton;
import com.peldenia.keeperdesktop.gui.WindowJobs;
import com.peldenia.keeperdesktop.gui.fields.InputFieldText;
import com.peldenia.keeperdesktop.util.GroupEnforcement;

import java.awt.Window;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * An enterprise's enforcements and invitation as the login answer carries them, applied by the
 * program's own steps after a login (AfterSuccessfulLocalLoginTask, the licence check's account
 * summary, BackupPanel, GroupEnforcement), against the stand-in. Needs a display.
 */
class EnterpriseEnforcementTest {

	private static final char[] PASSWORD = "Enterprise-Pass-1".toCharArray();

	@Test
	void exportEnforcementOfTheLoginDisablesExport() throws Exception {
		String email = "ent-export@example.com";
		// A copy each time, so the shared PASSWORD array stays as it is.
		KeeperSession session = StandInAccounts.register(email, PASSWORD.clone());
		// Enforced after registration, so it comes with the next login's answer.
		StandInAccounts.server().enforce(email, "restrict_export");

		// the steps of AfterSuccessfulLocalLoginTask: login, then the licence check with its account summary
		session.getLoginCommand().logInToServer(PASSWORD.clone());
		session.getLicense().retrieveLicense(session, null);

		BackupPanel[] panel = new BackupPanel[1];
		// Built on the event thread after the licence check, since the panel is read right after
		// it is made.
		SwingUtilities.invokeAndWait(() -> panel[0] = new BackupPanel());
		// The field is boxed, hence false as an object.
		assertEquals(false, WindowJobs.get(panel[0], BackupPanel.class, "allowExport"));
	}

	@Test
	void invitationIsAcceptedWithTheCodeSentForIt() throws Exception {
		String email = "ent-invite@example.com";
		KeeperSession session = StandInAccounts.register(email, PASSWORD.clone());
		StandInAccounts.server().invite(email);
		// The code the invitation sent, read before anything else can send another.
		String code = StandInAccounts.server().lastCode(email);
		session.getLoginCommand().logInToServer(PASSWORD.clone());

		// the last step of AfterSuccessfulLocalLoginTask shows the invitation and waits for it
		Thread step = afterLoginStep(session, "enterpriseEnforcementAccount");
		Window[] shown = new Window[1];
		// Up to 100 looks, 200 ms apart (about 20 s); the last matching window seen wins.
		for (int i = 0; i < 100 && shown[0] == null; i++, Thread.sleep(200)) {
			Arrays.stream(Window.getWindows()).filter(w -> w instanceof EnterpriseInvitationDialog && w.isShowing()).forEach(w -> shown[0] = w);
		}
		// Fails, also when nothing showed (null).
		Window invitation = assertInstanceOf(EnterpriseInvitationDialog.class, shown[0]);
		SwingUtilities.invokeAndWait(() -> {
			((InputFieldText) WindowJobs.get(invitation, EnterpriseInvitationDialog.class, "verificationCode")).setText(code);
			((StandardButton) WindowJobs.get(invitation, EnterpriseInvitationDialog.class, "acceptButton")).doClick();
		});
		// Still alive after 30 s means the step still waits on the dialog.
		step.join(30000);
		assertFalse(step.isAlive());

		// accepted: the next login no longer brings the invitation
		session.getLoginCommand().logInToServer(PASSWORD.clone());
		// optString gives "" when the key is absent, so "" means no invitation came.
		assertEquals("", session.getLoginCommand().getResponse().getJSONObject("enforcements").optString("enterprise_invited"));
	}

	@Test
	void restrictionsAndTheAccountTransferOfTheLoginAnswerApply() throws Exception {
		String email = "ent-rules@example.com";
		KeeperSession session = StandInAccounts.register(email, PASSWORD.clone());
		// Present before the login, so its absence below shows the enforcement removed it.
		assertNotNull(session.getDatabase().getDataSetting("encryption_params"));
		StandInAccounts.server().enforce(email, "restrict_offline_access", "restrict_sharing_all", "transfer_account");
		session.getLoginCommand().logInToServer(PASSWORD.clone());
		// The step that stores the account summary, run and awaited before the licence check.
		afterLoginStep(session, "persistAccountSummary").join(30000);
		session.getLicense().retrieveLicense(session, null);

		// offline access restricted: the stored params that open the vault offline are gone
		assertNull(session.getDatabase().getDataSetting("encryption_params"));
		// sharing restricted: SharingPanel's check refuses adding people
		assertFalse(GlobalInjector.getInjector().getInstance(GroupEnforcement.class).ShareWithAnyone());

		// the account transfer the admin asks for (the transfer prompt's Accept) takes the data key to the role
		afterLoginStep(session, "acceptShareAccountToEnterprise").join(30000);
		session.getLoginCommand().logInToServer(PASSWORD.clone());
		// No transfer asked any more: the one before was done.
		assertNull(session.getLoginCommand().getResponse().getJSONObject("settings").optJSONArray("share_account_to"));
	}

	/** Runs a private step of AfterSuccessfulLocalLoginTask for the session on a thread of its own. */
	private static Thread afterLoginStep(KeeperSession session, String name) throws Exception {
		// Declared methods only, private ones included.
		Method method = AfterSuccessfulLocalLoginTask.class.getDeclaredMethod(name);
		method.setAccessible(true);
		// Reflection failures, and whatever the step throws (wrapped by invoke), end this thread;
		// the test sees them only through its asserts.
		Thread thread = new Thread(() -> {
			try {
				// A new task each call, for this session only.
				method.invoke(new AfterSuccessfulLocalLoginTask(session));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		return thread;
	}
}
