package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.ShareObjectDTO;
import com.peldenia.keeperdesktop.dto.UserPermissionDTO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.AcceptShareCommand;
import com.peldenia.keeperdesktop.server.clientencryption.GetRecordsCommand;
import com.peldenia.keeperdesktop.server.clientencryption.PublicKeyCommand;
import com.peldenia.keeperdesktop.server.clientencryption.RecordShareUpdateCommand;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A user's row on the sharing card changes one permission and keeps the other as the row shows it
 * (needs a display: HEADLESS=false). The card stands behind the subscription check, so the row is
 * built as SharingPanel builds it from get_records.
 */
public class SharingPermissionPanelTest {

	@Test
	public void permissionChangeKeepsTheOtherPermission() throws Exception {
		KeeperSession b = SharedFolderEditPanelTest.account(), a = SharedFolderEditPanelTest.account();
		Record record = new Record(new JSONObject().put("title", "Shop"));
		a.getRecordDAO().saveNewRecord(record);
		// Sends the record up before it is shared.
		SharedFolderEditPanelTest.sync(a);
		ShareObjectDTO share = new ShareObjectDTO();
		share.setToUsername(b.getAccountId());
		share.setRecordUID(record.getRecordUID().get());
		// The record key is sent for b, using the public key a fetches for b.
		share.setPublicKey(new PublicKeyCommand(a, b.getAccountId()).send());
		share.setRecordKey(record.getRecordKey());
		// Both flags start true, so each click's expected pair differs from the state before it.
		share.setEditable(true);
		share.setShareable(true);
		new RecordShareUpdateCommand(a, List.of(share), null, null).send();
		// b accepts a's shares so b appears among the record's shares.
		new AcceptShareCommand(b, a.getAccountId()).send();

		LoginLogic.setSession(a);
		// The row is built from the permission read back from the server, as SharingPanel builds
		// it.
		SharingPermissionPanel row = new SharingPermissionPanel(record, permissionOf(a, record, b), true);
		// Each expected pair is editable then shareable. View clears edit and keeps share, edit
		// sets it again, and the share box clears share and keeps edit.
		click(row, "canViewButton", a, record, b, "false true");
		click(row, "canEditButton", a, record, b, "true true");
		click(row, "canShareCheckBox", a, record, b, "true false");
	}

	/** Clicks the row's control and waits until the stand-in holds these flags and the row takes clicks again. */
	private static void click(SharingPermissionPanel row, String control, KeeperSession a, Record record, KeeperSession b, String editableShareable)
			throws Exception {
		// The click runs on the event thread, where Swing expects it.
		SwingUtilities.invokeAndWait(((AbstractButton) WindowJobs.get(row, SharingPermissionPanel.class, control))::doClick);
		WindowJobs.waitFor(() -> {
			UserPermissionDTO permission = permissionOf(a, record, b);
			// Waiting for canEditButton to be enabled again keeps the next click from landing
			// while the row is still busy.
			return editableShareable.equals(permission.isEditable() + " " + permission.isShareable())
					&& ((AbstractButton) WindowJobs.get(row, SharingPermissionPanel.class, "canEditButton")).isEnabled();
		});
	}

	/** The recipient's permission as the sharing card reads it. */
	@SuppressWarnings("unchecked")
	private static UserPermissionDTO permissionOf(KeeperSession a, Record record, KeeperSession b) {
		for (UserPermissionDTO permission : (List<UserPermissionDTO>) new GetRecordsCommand(a, record.getRecordUID().get(), "shares").send()) {
			if (permission.getUsername().equals(b.getAccountId())) {
				return permission;
			}
		}
		// Null when b is not among the shares. click() then fails with a NullPointerException
		// inside the wait.
		return null;
	}
}
