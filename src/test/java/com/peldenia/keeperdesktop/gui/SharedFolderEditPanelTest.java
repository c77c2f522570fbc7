/*
 * Exercises SharedFolderEditPanel against accounts registered through StandInAccounts. newFolder
 * builds an unsaved folder owned by one session, with both management rights. load feeds it to the
 * panel, and member, record-table and drop changes then fill the panel's add, update and remove
 * collections. Each test calls hasFolderChanged before those collections are read. save packs them
 * into one SharedFolderUpdateCommand and asserts it succeeded. sync then makes a session current,
 * syncs down, processes the reply and pushes that session's pending record updates. The order is:
 * change, hasFolderChanged, save, then sync the account that should see the result.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.encryption.BCEncryptionUtil;
import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.event.AddMemberEvent;
import com.peldenia.keeperdesktop.responseprocessor.SyncDownProcessor;
import com.peldenia.keeperdesktop.server.clientencryption.RecordUpdateCommand;
import com.peldenia.keeperdesktop.server.clientencryption.SharedFolderUpdateCommand;
import com.peldenia.keeperdesktop.server.clientencryption.SyncDownCommand;
import com.peldenia.util.URLSafeBase64;

import java.awt.datatransfer.Clipboard;
import java.util.Set;

import javax.swing.TransferHandler;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A shared folder made on the edit card reaches its member through the stand-in (needs a display:
 * HEADLESS=false). The save stands behind the subscription check (SaveSharedFolderTask syncs around
 * it), so the test sends the task's command itself and syncs with InternetSync's steps.
 */
public class SharedFolderEditPanelTest {

	/**
	 * A counter that keeps every registered e-mail unique. It is static, so it keeps rising across
	 * all tests of the class. The pre-increment makes the first address shared-folder-1.
	 */
	private static int accounts;

	@Test
	public void folderWithMemberAndRecordReachesTheMemberUntilRemoved() throws Exception {
		// b is registered before a, so b takes the lower number; in the first test to run, b gets
		// 1 and a gets 2. a owns the folder and b is the member.
		KeeperSession b = account(), a = account();
		Record record = new Record(new JSONObject().put("title", "Router"));
		a.getRecordDAO().saveNewRecord(record);
		a.getAllRecords().put(record.getRecordUID(), record); // as the record edit card's save does
		// Pushes a's pending record update, so the record is on the server before the folder
		// command names it.
		sync(a);

		SharedFolder folder = newFolder(a);
		SharedFolderEditPanel panel = new SharedFolderEditPanel(MainFrame.getInstance().getCommandFactory());
		panel.load(folder);
		panel.addMember(new AddMemberEvent(a.getAccountId(), b.getAccountId()));
		panel.sharedFolderRecordTable.addRecord(record);
		assertTrue(panel.hasFolderChanged());
		// The folder is new, so the operation is "add" with revision 0 from newFolder. "Home"
		// becomes its name.
		save(panel, a, folder, "Home", "add");

		sync(b);
		assertEquals("Home", b.getSharedFolderDAO().loadSharedFolder(folder.getSharedFolderUID()).getName());
		assertEquals("Router", b.getRecordDAO().getRecord(record.getRecordUID()).getTitle());

		// The member table's delete takes the selected member out.
		sync(a);
		SharedFolder stored = a.getSharedFolderDAO().loadSharedFolder(folder.getSharedFolderUID());
		panel.load(stored);
		SharedFolderMemberTable members = panel.sharedFolderMemberTable;
		// Column 0 holds the member's account id. Only b's row ends up selected.
		for (int row = 0; row < members.getRowCount(); row++) {
			if (b.getAccountId().equals(members.getValueAt(row, 0))) {
				members.setRowSelectionInterval(row, row);
			}
		}
		members.deleteSelection();
		assertTrue(panel.hasFolderChanged());
		// The name is null because only membership changes. The operation is "update", using the
		// revision of the folder read back from a's database.
		save(panel, a, stored, null, "update");
		panel.dispose();

		sync(b);
		// The record reached b only through the folder, so after the removal b has neither the
		// folder nor the record.
		assertNull(b.getSharedFolderDAO().loadSharedFolder(folder.getSharedFolderUID()));
		assertNull(b.getRecordDAO().getRecord(record.getRecordUID()));
	}

	/** The member table's delete never leaves the folder without a member who manages both. */
	@Test
	public void lastManagersStayWhenSelectedForDeletion() throws Exception {
		KeeperSession b = account(), a = account();
		SharedFolderEditPanel panel = new SharedFolderEditPanel(MainFrame.getInstance().getCommandFactory());
		panel.load(newFolder(a));
		panel.addMember(new AddMemberEvent(a.getAccountId(), b.getAccountId()));
		SharedFolderMemberTable members = panel.sharedFolderMemberTable;
		// Row 0 is a, the creator with both rights, and row 1 is b. Deleting both would leave no
		// manager, so both rows stay.
		members.setRowSelectionInterval(0, 1); // the only manager and a member without rights
		members.deleteSelection();
		assertEquals(2, members.getMembers().size());

		for (int row = 0; row < 2; row++) {
			// Setting columns 1 and 2 to true for both rows gives each member both rights, making
			// two managers.
			members.setValueAt(true, row, 1);
			members.setValueAt(true, row, 2);
		}
		// Deleting both managers would leave none, so both stay. Deleting only row 0 leaves one
		// manager, and the count drops to 1.
		members.setRowSelectionInterval(0, 1); // both of two managers
		members.deleteSelection();
		assertEquals(2, members.getMembers().size());
		members.setRowSelectionInterval(0, 0); // one of them may go
		members.deleteSelection();
		assertEquals(1, members.getMembers().size());
		panel.dispose();
	}

	/** Records dragged from the record list land in the edit card's record table. */
	@Test
	public void recordsDraggedFromTheListJoinTheFolder() throws Exception {
		KeeperSession a = account();
		Record record = new Record(new JSONObject().put("title", "Printer"));
		a.getRecordDAO().saveNewRecord(record);
		a.getAllRecords().put(record.getRecordUID(), record);
		// a's only record is loaded sorted by title, so index 0 selects "Printer".
		TabList list = new TabList();
		list.load(RecordUtil.SortOrder.ORDER_BY_TITLE_ASC, a.getAllRecords());
		list.setSelectedIndex(0);
		Clipboard drag = new Clipboard("drag");
		// Exports the selection into a private Clipboard in place of a real drag, so importData
		// can take the same transferable.
		list.getTransferHandler().exportToClipboard(list, drag, TransferHandler.COPY);

		SharedFolderEditPanel panel = new SharedFolderEditPanel(MainFrame.getInstance().getCommandFactory());
		panel.load(newFolder(a));
		assertTrue(panel.getTransferHandler().importData(panel, drag.getContents(null)));
		panel.hasFolderChanged();
		assertEquals(Set.of(record.getRecordUID()), panel.addRecords.keySet());
		panel.dispose();
	}

	/** A new folder as the new-shared-folder buttons make it (TreePanel.createSharedFolder). */
	static SharedFolder newFolder(KeeperSession session) {
		// The UID is the URL-safe base64 form of a generated salt. The folder gets a generated
		// key, revision 0 and an empty name.
		SharedFolder folder = new SharedFolder(new SharedFolderUID(URLSafeBase64.encode(BCEncryptionUtil.generateSalt())),
				BCEncryptionUtil.generateKey(), 0, "");
		folder.getUsers().add(new SharedFolderUserDTO(folder.getSharedFolderUID(), new EmailID(session.getAccountId()),
				new CanManageRecords(true), new CanManageUsers(true)));
		return folder;
	}

	/** The command SaveSharedFolderTask sends for the edit panel's changes. */
	static void save(SharedFolderEditPanel panel, KeeperSession session, SharedFolder folder, String name, String operation) {
		// Arguments follow the command's order: users, records and teams, each as add, update and
		// remove, taken from the panel's collections.
		SharedFolderUpdateCommand command = MainFrame.getInstance().getCommandFactory().getSharedFolderUpdate(session,
				folder.getSharedFolderUID(), folder.getSharedFolderKey(), name, folder.getRevision(), operation,
				panel.addUsers.values(), panel.updateUsers.values(), panel.removeUsers, panel.addRecords.values(),
				panel.updateRecords.values(), panel.removeRecords, panel.addTeams.values(), panel.updateTeams.values(), panel.removeTeams);
		command.send();
		// A refused command fails here, rather than surfacing later as a missing folder after a
		// sync.
		assertTrue(command.getCommandResult().isSuccess());
	}

	static KeeperSession account() throws Exception {
		return StandInAccounts.register("shared-folder-" + ++accounts + "@example.com", "Secret-123".toCharArray());
	}

	/** The steps of InternetSync's sync behind the licence check. */
	static void sync(KeeperSession session) {
		// The tests switch between a and b, so each sync first makes its own session the current
		// one.
		LoginLogic.setSession(session);
		JSONObject reply = new SyncDownCommand(session, false).send();
		new SyncDownProcessor(session, session.getDataKeyEncrypter(), session.getPrivateKey(), session.getDatabase(), reply).process();
		// Walks every update type and sends only those with pending records, so a type with
		// nothing to push makes no request.
		for (RecordUpdateCommand.UpdateType type : RecordUpdateCommand.UpdateType.values()) {
			RecordUpdateCommand update = new RecordUpdateCommand(session, type);
			if (update.hasRecordsToUpdate()) {
				update.send();
			}
		}
	}
}
