package com.peldenia.keeperdesktop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.event.UserReportEvent;
import com.peldenia.keeperdesktop.gui.password.PasswordStrengthMeter;
import com.peldenia.keeperdesktop.sync.InternetSyncTest;
import com.peldenia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The password-strength report of an account whose licence has a business account type: sent
 * after login (UserReportEvent) and again when a record's password changes.
 */
public class RecordPasswordScoreUtilTest {

	private static final String EMAIL = "report@example.com", WEAK = "abc", STRONG = "Tr0ub4dor&3-Horse!";

	private static JSONObject awaitReport(StandInServer server, JSONObject previous) throws InterruptedException {
		// Up to 100 looks at 100 ms (about 10 s) for a report unlike previous; an empty previous
		// lets any report count. Null if none came.
		for (int i = 0; i < 100 && (server.report(EMAIL) == null || server.report(EMAIL).similar(previous)); i++) {
			Thread.sleep(100);
		}
		return server.report(EMAIL);
	}

	private static void save(KeeperSession session, String password) {
		Record record = InternetSyncTest.newRecord(password);
		record.setPassword(password);
		InternetSyncTest.save(session, record);
	}

	@Test
	public void reportCountsTheVaultsPasswordsAfterLoginAndAfterAChange() throws Exception {
		StandInServer server = StandInAccounts.server();
		server.audit(EMAIL);
		KeeperSession session = StandInAccounts.register(EMAIL, InternetSyncTest.PASSWORD);
		session.getLicense().retrieveLicense(session, null); // account_summary: account_type 2
		save(session, WEAK);
		save(session, STRONG);

		// as after login: the meter MainFrame registers scores every record
		GlobalEventBus.sendEvent(new UserReportEvent(session));
		JSONObject report = awaitReport(server, new JSONObject());
		// Two records, "abc" and STRONG: 2 in all, 2 distinct, 1 weak, 1 strong.
		assertEquals(2, report.getInt("total_record_passwords"));
		assertEquals(2, report.getInt("unique_record_passwords"));
		assertEquals(1, report.getInt("weak_record_passwords"));
		assertEquals(1, report.getInt("strong_record_passwords"));
		// The score is a percentage, e.g. 80 is sent as 0.8.
		assertEquals(PasswordStrengthMeter.scorePassword(new String(InternetSyncTest.PASSWORD)).getScore() / 100.0,
				report.getDouble("master_password_strength"), 1e-9);

		// as the edit panel's Save when the weak password was changed to the strong one
		new RecordPasswordScoreUtil().processRecordPasswordScore(WEAK, STRONG);
		report = awaitReport(server, report);
		assertEquals(2, report.getInt("total_record_passwords"));
		assertEquals(1, report.getInt("unique_record_passwords"));
		assertEquals(0, report.getInt("weak_record_passwords"));
		assertEquals(2, report.getInt("strong_record_passwords"));
	}
}
