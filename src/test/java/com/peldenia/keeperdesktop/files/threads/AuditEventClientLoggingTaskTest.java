package com.peldenia.keeperdesktop.files.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.gui.RecordDetailPanel;
import com.peldenia.keeperdesktop.sync.InternetSyncTest;
import com.peldenia.standin.StandInServer;

import org.junit.jupiter.api.Test;

/**
 * Opening a record in the detail panel logs an audit event when the account summary's settings
 * ask for it, and only then.
 */
public class AuditEventClientLoggingTaskTest {

	/** Registers the account, runs the licence check (which fetches account_summary) and opens a new record. */
	private static Record open(String email) throws Exception {
		KeeperSession session = StandInAccounts.register(email, InternetSyncTest.PASSWORD);
		// Runs before the record is opened, so the fetched settings are in place when the panel
		// decides whether to log.
		session.getLicense().retrieveLicense(session, null);
		Record record = InternetSyncTest.save(session, InternetSyncTest.newRecord("Bank"));
		new RecordDetailPanel().show(record.getRecordUID());
		return record;
	}

	@Test
	public void openingARecordIsAuditedOnlyWhenTheSettingsAskForIt() throws Exception {
		StandInServer server = StandInAccounts.server();
		// The plain account is opened first and is never marked for audit, so it serves as the
		// control.
		open("plain@example.com");
		server.audit("audited@example.com");
		Record record = open("audited@example.com");

		// The event reaches the server after show() returns, so this polls for up to about 10
		// seconds.
		for (int i = 0; i < 100 && server.auditEvents("audited@example.com").isEmpty(); i++) {
			Thread.sleep(100);
		}
		// One opening must log exactly one event.
		assertEquals(1, server.auditEvents("audited@example.com").size());
		assertEquals("open_record", server.auditEvents("audited@example.com").get(0).getString("audit_event_type"));
		assertEquals(record.getRecordUID().get(), server.auditEvents("audited@example.com").get(0).getJSONObject("inputs").getString("record_uid"));
		assertTrue(server.auditEvents("plain@example.com").isEmpty());
	}
}
