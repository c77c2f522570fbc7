/*
 * Checks that sharing a record with an address that has no account comes back as a failure and
 * shows as red in the results panel. A fresh account saves and syncs a record. The test confirms
 * that the key lookup for the unknown address gives nothing, then sends a share update with the
 * sender's own key. SharingResultsPanel renders the result, and its components are searched for
 * the status label.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldenia.keeperdesktop.classes.CommandResultCode;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.ShareObjectDTO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.PublicKeyCommand;
import com.peldenia.keeperdesktop.server.clientencryption.RecordShareUpdateCommand;
import com.peldenia.keeperdesktop.server.result.RecordShareUpdateResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A share the stand-in refuses shows its status in the results panel (needs a display:
 * HEADLESS=false).
 */
public class SharingResultsPanelTest {

	@Test
	public void shareWithUnknownUserShowsAsFailed() throws Exception {
		KeeperSession a = SharedFolderEditPanelTest.account();
		Record record = new Record(new JSONObject().put("title", "Wifi"));
		a.getRecordDAO().saveNewRecord(record);
		SharedFolderEditPanelTest.sync(a);

		PublicKeyCommand publicKey = new PublicKeyCommand(a, "nobody@example.com");
		// The unknown address has no key, so send returns null and the error code stays on the
		// command result.
		assertNull(publicKey.send());
		assertEquals(CommandResultCode.USER_NOT_FOUND, publicKey.getCommandResult().getErrorCode());

		ShareObjectDTO share = new ShareObjectDTO();
		share.setToUsername("nobody@example.com");
		share.setRecordUID(record.getRecordUID().get());
		// The recipient has no key, so the sender's own key fills the field; the refusal checked
		// below comes from the answer to the share update.
		share.setPublicKey(new PublicKeyCommand(a, a.getAccountId()).send());
		share.setRecordKey(record.getRecordKey());
		RecordShareUpdateResult result = new RecordShareUpdateCommand(a, List.of(share), null, null).send();
		SharingResultsPanel panel = new SharingResultsPanel();
		panel.addRecordSharedUpdateResultDetails(result, new ArrayList<>());
		// The expected label text, user_not_found, is the lower-case form of the USER_NOT_FOUND
		// code checked above.
		assertEquals(Color.RED, statusColor(panel.getContentPane(), "user_not_found"));
	}

	/** The colour of the label with this text, or null. */
	private static Color statusColor(Container container, String text) {
		Color color = null;
		// Depth-first; a container is searched only while nothing has matched yet, but a matching
		// label later at the same level replaces a colour found deeper.
		for (Component component : container.getComponents()) {
			if (component instanceof JLabel && text.equals(((JLabel) component).getText())) {
				color = component.getForeground();
			} else if (component instanceof Container && color == null) {
				color = statusColor((Container) component, text);
			}
		}
		return color;
	}
}
