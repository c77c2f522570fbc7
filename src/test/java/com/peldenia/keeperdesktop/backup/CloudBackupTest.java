package com.peldenia.keeperdesktop.backup;

import static com.peldenia.keeperdesktop.sync.InternetSyncTest.PASSWORD;
import static com.peldenia.keeperdesktop.sync.InternetSyncTest.newRecord;
import static com.peldenia.keeperdesktop.sync.InternetSyncTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.RestoreTask;
import com.peldenia.keeperdesktop.server.HttpClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Cloud backup and restore against the stand-in, begun behind the subscription check that
 * BackupPanel and ImportExportPanel make (the stand-in refuses it).
 */
public class CloudBackupTest {

	/**
	 * Each test registers its own address, so the two tests never share an account.
	 */
	private static final String EMAIL = "backup1@example.com";

	/** The restore panel's first steps: the e-mailed code (read from the stand-in) and the list. */
	private static Restore authorized(KeeperSession session) throws Exception {
		Restore restore = new Restore(Global.languageCode, Global.countryCode, Global.variantCode, new HttpClientUtil(), session);
		restore.setEmail(session.getAccountId());
		assertTrue(restore.executeSendVerificationCode());
		restore.setVerificationCode(StandInAccounts.server().lastCode(session.getAccountId()));
		return restore;
	}

	@Test
	public void backupRestoresWithTheAnswerOnlyAndCanBeDeleted() throws Exception {
		KeeperSession session = StandInAccounts.register(EMAIL, PASSWORD);
		RecordUID original = save(session, newRecord("Bank")).getRecordUID();
		BackupTask backup = new BackupTask(session, false, new Status("Backup", true), "Before the move");
		backup.dowork();
		assertEquals(Status.Condition.OK, backup.getStatus().getCondition());

		Restore restore = authorized(session);
		// The same code the restore was authorized with, kept for the RestoreTask below.
		String code = StandInAccounts.server().lastCode(EMAIL);
		assertTrue(restore.executeBackupListRequest());
		// This account has made exactly one backup, so it is the first entry.
		BackupRecord chosen = restore.getListOfBackups().get(0);
		assertEquals("Before the move", chosen.getTitle());
		// Only the "Bank" record existed when the backup was taken.
		assertEquals(1, chosen.getNumRecords());

		// A wrong answer is refused and restores nothing.
		restore.setSecurityQuestion(chosen.getSecurityQuestion());
		restore.setSecurityQuestionResponse("wrong".toCharArray());
		restore.setBackupId(chosen.getBackupId());
		restore.setIterations(chosen.getIterations());
		assertFalse(restore.executeRestoreRequest(session.getRecordDAO(), true));
		// The refused restore left the one existing record in place.
		assertEquals(1, session.getRecordDAO().loadAllRecords().size());

		// The right one (as the choose panel runs it, replacing the records) brings the record back.
		new RestoreTask(session, session.getRecordDAO(), EMAIL, code, chosen.getSecurityQuestion(),
				StandInAccounts.ANSWER.toCharArray(), chosen, true).dowork();
		List<Record> records = new ArrayList<>(session.getAllRecords().values());
		assertEquals(1, records.size());
		assertEquals("Bank", records.get(0).getTitle());
		// The restored record gets a new UID, so it is not the same record that was saved.
		assertNotEquals(original, records.get(0).getRecordUID());

		// Deleting the backup needs the answer too; then the list is empty.
		restore.setSecurityQuestionResponse(StandInAccounts.ANSWER.toCharArray());
		assertTrue(restore.executeDeleteBackup());
		// A fresh authorization is needed for the list; with no backups left the request returns
		// false.
		assertFalse(authorized(session).executeBackupListRequest());
	}

	/** Restoring a backup that holds no records, replacing the records, leaves the vault as it was. */
	@Test
	public void emptyBackupReplacesNothing() throws Exception {
		KeeperSession session = StandInAccounts.register("backup2@example.com", PASSWORD);
		// Taken before "Bank" is saved, so this backup holds zero records.
		new BackupTask(session, false, new Status("Backup", true), "Empty").dowork();
		save(session, newRecord("Bank"));

		Restore restore = authorized(session);
		assertTrue(restore.executeBackupListRequest());
		BackupRecord chosen = restore.getListOfBackups().get(0);
		restore.setSecurityQuestion(chosen.getSecurityQuestion());
		restore.setSecurityQuestionResponse(StandInAccounts.ANSWER.toCharArray());
		restore.setBackupId(chosen.getBackupId());
		restore.setIterations(chosen.getIterations());
		// Restoring an empty backup returns false and, even with replacing on, keeps the one
		// record.
		assertFalse(restore.executeRestoreRequest(session.getRecordDAO(), true));
		assertEquals(1, session.getRecordDAO().loadAllRecords().size());
	}
}
