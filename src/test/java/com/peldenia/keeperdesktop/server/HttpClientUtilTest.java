package com.peldenia.keeperdesktop.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.ProxySettings;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.MainFrame;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** What HttpClientUtil reports of a failed request, and the manual proxy it goes through. Needs a display. */
class HttpClientUtilTest {

	/** A form post (as the licence checks send) that the server answers with an error status reports that status. */
	@Test
	void aFailedFormPostReportsItsOwnStatus() throws Exception {
		String host = StandInAccounts.server().getHost();
		KeeperSession session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), null);
		HttpResponseObject response = new HttpClientUtil().send("https://" + host + "/no_such_page", Map.of("email", "a@example.com"), session);
		assertEquals("404 ", response.getResponseCode() + " " + response.getResponse());
	}

	/** The proxy panel's Test, logged out, with a manual proxy that needs no password: it goes through the proxy, here a closed port. */
	@Test
	void aManualProxyWithoutPasswordIsUsed() throws Exception {
		StandInAccounts.server();
		KeeperSession session = new KeeperSession(MainFrame.getInstance().getCommandFactory(), null);
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			ProxySettings proxy = new ProxySettings("localhost", closedPort, "", "", false, true);
			String response = new HttpClientUtil().send(new JSONObject().put("command", "ping"), proxy, session).getResponse();
			assertTrue(StringUtil.isBlank(response), "the ping went around the proxy: " + response);
		} finally {
			ProxySettings.fromDatabase(); // the enabled flag is shared by every ProxySettings
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
