package com.peldenia.keeperdesktop.server.clientencryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.ShareObjectDTO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.responseprocessor.SyncDownProcessor;
import com.peldenia.keeperdesktop.server.result.RecordShareUpdateResult;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Sharing records between two accounts of the stand-in (needs a display: HEADLESS=false). Sharing
 * stands behind the subscription check, so these begin behind it, with the steps InternetSync's
 * sync takes.
 */
public class RecordShareUpdateCommandTest {

	/**
	 * Numbers the addresses so each call registers a new account: record-share-1, record-share-2,
	 * ...
	 */
	private static int accounts;

	@Test
	public void sharedRecordWaitsForAcceptanceThenArrivesDecrypted() throws Exception {
		KeeperSession b = account(), a = account();
		Record record = addRecord(a, "Bank");
		// The share waits for B's answer: B's sync lists A as a pending sharer and the record does
		// not reach B yet.
		assertEquals("pending_accept", share(a, record, b, false).getAddedStatuses().get(0).getStatus());
		assertEquals(List.of(a.getAccountId()), sync(b));
		assertNull(b.getRecordDAO().getRecord(record.getRecordUID()));

		assertTrue(new AcceptShareCommand(b, a.getAccountId()).send());
		sync(b);
		assertEquals("Bank", b.getRecordDAO().getRecord(record.getRecordUID()).getTitle());
		// Shared without edit rights, since share() never sets editable.
		assertFalse(b.getPermissionDAO().canEdit(record.getRecordUID()).get());

		ShareObjectDTO edit = shareTo(b, record);
		edit.setEditable(true);
		// The second list changes an existing share; only the edit right is set here.
		new RecordShareUpdateCommand(a, null, List.of(edit), null).send();
		sync(b);
		assertTrue(b.getPermissionDAO().canEdit(record.getRecordUID()).get());

		// The third list removes the share, and B's next sync drops the record.
		new RecordShareUpdateCommand(a, null, null, List.of(shareTo(b, record))).send();
		sync(b);
		assertNull(b.getRecordDAO().getRecord(record.getRecordUID()));
	}

	@Test
	public void declinedShareNeverArrivesAndIsNoLongerResent() throws Exception {
		KeeperSession b = account(), a = account();
		Record record = addRecord(a, "Mail");
		share(a, record, b, false);
		// A resend succeeds while the share waits; after the decline it must fail.
		assertTrue(resend(a, b));

		CancelShareCommand deny = new CancelShareCommand(b);
		deny.setFromEmail(a.getAccountId());
		deny.send();
		// Declined: no pending sharer is left.
		assertTrue(sync(b).isEmpty());
		assertNull(b.getRecordDAO().getRecord(record.getRecordUID()));
		assertFalse(resend(a, b));
	}

	private static boolean resend(KeeperSession from, KeeperSession to) {
		ResendShareInviteCommand resend = new ResendShareInviteCommand(from, to.getAccountId());
		resend.send();
		return resend.getCommandResult().isSuccess();
	}

	@Test
	public void transferredRecordLeavesItsOwnerWhenAccepted() throws Exception {
		KeeperSession b = account(), a = account();
		Record record = addRecord(a, "Car");
		// A transfer also waits for acceptance; until then A stays owner.
		assertEquals("pending_accept", share(a, record, b, true).getAddedStatuses().get(0).getStatus());
		sync(a);
		assertTrue(a.getPermissionDAO().isOwner(record.getRecordUID()));

		new AcceptShareCommand(b, a.getAccountId()).send();
		// Both devices sync: A drops the record and B holds it as owner.
		sync(a);
		sync(b);
		assertNull(a.getRecordDAO().getRecord(record.getRecordUID()));
		assertTrue(b.getPermissionDAO().isOwner(record.getRecordUID()));
		assertEquals("Car", b.getRecordDAO().getRecord(record.getRecordUID()).getTitle());
	}

	private static KeeperSession account() throws Exception {
		return StandInAccounts.register("record-share-" + ++accounts + "@example.com", "Secret-123".toCharArray());
	}

	private static Record addRecord(KeeperSession session, String title) {
		Record record = new Record(new JSONObject().put("title", title));
		session.getRecordDAO().saveNewRecord(record);
		sync(session);
		return record;
	}

	/** The steps of InternetSync's sync behind the licence check; returns the pending sharers. */
	private static List<String> sync(KeeperSession session) {
		// The device syncing becomes LoginLogic's session, as on its own machine.
		LoginLogic.setSession(session);
		SyncDownCommand syncDown = new SyncDownCommand(session, false);
		JSONObject reply = syncDown.send();
		assertTrue(syncDown.getCommandResult().isSuccess());
		List<String> pending = new SyncDownProcessor(session, session.getDataKeyEncrypter(), session.getPrivateKey(),
				session.getDatabase(), reply).process();
		// Every kind of pending record update is sent after the download; kinds with nothing to
		// send are skipped.
		for (RecordUpdateCommand.UpdateType type : RecordUpdateCommand.UpdateType.values()) {
			RecordUpdateCommand update = new RecordUpdateCommand(session, type);
			if (update.hasRecordsToUpdate()) {
				update.send();
			}
		}
		return pending;
	}

	private static ShareObjectDTO shareTo(KeeperSession to, Record record) {
		ShareObjectDTO share = new ShareObjectDTO();
		share.setToUsername(to.getAccountId());
		share.setRecordUID(record.getRecordUID().get());
		return share;
	}

	/** Shares as SharingPanel's send and make-owner buttons do: the record key under the recipient's public key. */
	private static RecordShareUpdateResult share(KeeperSession from, Record record, KeeperSession to, boolean transfer) {
		ShareObjectDTO share = shareTo(to, record);
		share.setPublicKey(new PublicKeyCommand(from, to.getAccountId()).send());
		share.setRecordKey(record.getRecordKey());
		share.setTransfer(transfer);
		return new RecordShareUpdateCommand(from, List.of(share), null, null).send();
	}
}
