package com.peldenia.keeperdesktop.classes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;

import org.junit.jupiter.api.Test;

public class LoginLogicTest {

	@Test
	public void registerThenLogIn() throws Exception {
		KeeperSession session = StandInAccounts.register("a@example.com", "Secret-123".toCharArray());
		assertTrue(session.getLoggedIn());
		assertTrue(session.getDatabase().exists());
	}
}
