package com.peldenia.keeperdesktop.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.encryption.BCStrongEncrypter;
import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.TeamDAO;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.files.threads.DeleteRecordsTask;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.responseprocessor.SyncDownProcessor;
import com.peldenia.keeperdesktop.server.clientencryption.SyncDownCommand;
import com.peldenia.util.URLSafeBase64;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * Two devices of one account (two data folders) against the stand-in. The sync starts behind the
 * subscription check, which the stand-in always refuses: InternetSync's private sync is called.
 */
public class InternetSyncTest {

	public static final char[] PASSWORD = "Secret-123abc".toCharArray();

	/** InternetSync.sync, the part of executeSync after the licence check. */
	public static boolean sync(KeeperSession session) throws Exception {
		Method sync = InternetSync.class.getDeclaredMethod("sync");
		sync.setAccessible(true);
		return (Boolean) sync.invoke(new InternetSync(session));
	}

	/** Two devices in one JVM share the account's database connection: the other device's closes. */
	public static KeeperSession on(KeeperSession device, KeeperSession other) {
		other.getDatabase().close();
		return device;
	}

	/** As RecordEditPanel saves a record: new records get their meta data, then the session map. */
	public static Record save(KeeperSession session, Record record) {
		if (record.getRevision() == 0) {
			session.getRecordDAO().saveNewRecord(record);
		}
		session.getRecordDAO().saveModifiedRecord(record);
		session.getAllRecords().put(record.getRecordUID(), record);
		return record;
	}

	/** A new record with revision 0, as an import makes it (or the edit panel before saving). */
	public static Record newRecord(String title) {
		Record record = new Record(new JSONObject());
		record.setTitle(title);
		record.setLogin("me");
		record.setNotes("");
		return record;
	}

	@Test
	public void recordReachesTheOtherDeviceAndDeletionsFollow() throws Exception {
		KeeperSession a = StandInAccounts.register("sync1@example.com", PASSWORD);
		RecordUID bank = save(a, newRecord("Bank")).getRecordUID();
		RecordUID mail = save(a, newRecord("Mail")).getRecordUID();
		assertTrue(sync(a));
		assertTrue(a.getRecordDAO().getRecord(bank).getRevision() > 0, "the add was accepted");

		KeeperSession b = StandInAccounts.logInElsewhere("sync1@example.com", PASSWORD);
		assertTrue(sync(b));
		assertEquals("Bank", b.getAllRecords().get(bank).getTitle());
		assertEquals("Mail", b.getRecordDAO().getRecord(mail).getTitle());

		// A deletion reaches the other device through removed_records of an incremental sync ...
		new DeleteRecordsTask(on(a, b), List.of(a.getAllRecords().get(bank))).dowork();
		assertTrue(sync(a));
		assertTrue(sync(on(b, a)));
		assertNull(b.getRecordDAO().getRecord(bank));
		assertNull(b.getAllRecords().get(bank));

		// ... and by its absence from a full sync (Sync now), which drops it from the session too.
		new DeleteRecordsTask(on(a, b), List.of(a.getAllRecords().get(mail))).dowork();
		assertTrue(sync(a));
		SyncDownCommand full = new SyncDownCommand(on(b, a), true);
		new SyncDownProcessor(b, b.getDataKeyEncrypter(), b.getPrivateKey(), b.getDatabase(), full.send()).process();
		assertNull(b.getRecordDAO().getRecord(mail));
		assertNull(b.getAllRecords().get(mail));
	}

	@Test
	public void concurrentEditsMergeFieldByField() throws Exception {
		KeeperSession a = StandInAccounts.register("sync2@example.com", PASSWORD);
		RecordUID uid = save(a, newRecord("Bank")).getRecordUID();
		assertTrue(sync(a));
		KeeperSession b = StandInAccounts.logInElsewhere("sync2@example.com", PASSWORD);
		assertTrue(sync(b));

		Record onA = a.getAllRecords().get(uid);
		onA.setLogin("alice");
		onA.setTitle("Bank A");
		save(on(a, b), onA);
		assertTrue(sync(a));
		Thread.sleep(5); // B's edit is the later one
		Record onB = b.getAllRecords().get(uid);
		onB.setNotes("pin 1234");
		onB.setTitle("Bank B");
		onB.setLink("bank.example"); // a field the server's copy has never had
		save(on(b, a), onB);

		// B's sync merges: A's login, B's notes, and for the title both changed, the later edit.
		assertTrue(sync(b));
		assertTrue(sync(on(a, b)));
		for (KeeperSession device : new KeeperSession[] {a, on(b, a)}) {
			Record merged = device.getRecordDAO().getRecord(uid);
			assertEquals("alice", merged.getLogin());
			assertEquals("pin 1234", merged.getNotes());
			assertEquals("Bank B", merged.getTitle());
			assertEquals("bank.example", merged.getLink());
		}
	}

	/** A team in a sync reply whose key does not open is skipped alone: the teams after it are kept. */
	@Test
	public void aTeamThatDoesNotOpenLeavesTheOthers() throws Exception {
		KeeperSession a = StandInAccounts.register("sync3@example.com", PASSWORD);
		byte[] teamKey = BCEncryptionUtil.generateKey();
		JSONObject team = new JSONObject().put("team_uid", "team-good").put("name", "Good").put("team_key_type", 1)
				.put("team_key", URLSafeBase64.encode(a.getDataKeyEncrypter().encrypt(teamKey)))
				.put("team_private_key", URLSafeBase64.encode(new BCStrongEncrypter(teamKey).encrypt(new byte[16])));
		JSONObject broken = new JSONObject(team.toString()).put("team_uid", "team-broken").put("team_key", URLSafeBase64.encode(new byte[60]));
		new SyncDownProcessor(a, a.getDataKeyEncrypter(), a.getPrivateKey(), a.getDatabase(),
				new JSONObject().put("teams", new JSONArray().put(broken).put(team))).process();
		assertNotNull(new TeamDAO(a.getDatabase()).getTeam(new TeamUID("team-good")));
	}
}
