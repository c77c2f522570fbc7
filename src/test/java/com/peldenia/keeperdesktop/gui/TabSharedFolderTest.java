/*
 * Drives the shared-folder view of the main window's TreePanel through its card switches. A fresh
 * account saves and syncs a folder named Office, then the view event fills the TabSharedFolder
 * list. Selecting the list's one entry shows the detail card, and edit, cancel, create and delete
 * events move between the detail and edit cards. Each event is followed by flush before visibility
 * is checked. The delete is confirmed by the list emptying and by the folder being gone from the
 * account's store after a sync.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.event.CancelEditingEvent;
import com.peldenia.keeperdesktop.gui.event.DeleteSharedFolderEvent;
import com.peldenia.keeperdesktop.gui.event.EditEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderCreateEvent;
import com.peldenia.keeperdesktop.gui.event.SharedFolderViewEvent;

import java.awt.Component;
import java.awt.Container;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * View > Shared folders and the shared folder cards of the main screen, joined in TreePanel (needs
 * a display: HEADLESS=false).
 */
public class TabSharedFolderTest {

	@Test
	public void sharedFolderViewOpensTheCardsOfTheChosenFolder() throws Exception {
		KeeperSession a = SharedFolderEditPanelTest.account();
		SharedFolder folder = SharedFolderEditPanelTest.newFolder(a);
		SharedFolderEditPanel saver = new SharedFolderEditPanel(MainFrame.getInstance().getCommandFactory());
		saver.load(folder);
		assertTrue(saver.hasFolderChanged());
		SharedFolderEditPanelTest.save(saver, a, folder, "Office", "add");
		saver.dispose();
		SharedFolderEditPanelTest.sync(a);

		TreePanel tree = MainFrame.getInstance().getTreePanel();
		tree.resetTreePanel(a);
		GlobalEventBus.sendEventOnCurrentThread(new SharedFolderViewEvent());
		// The view event puts a TabSharedFolder into the tree's scroll-pane viewport; its entries
		// may arrive later, hence the wait for exactly one.
		TabSharedFolder list = (TabSharedFolder) tree.getScrollPane().getViewport().getView();
		waitFor(() -> list.getModel().getSize() == 1);
		// Both cards are looked up once by searching the tree's components, and these same
		// instances are checked after every switch.
		SharedFolderDetailPanel detail = find(tree, SharedFolderDetailPanel.class);
		SharedFolderEditPanel edit = find(tree, SharedFolderEditPanel.class);

		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		// The selection queues the card switch on the event thread, so without flush the check
		// could still see the previous card.
		flush();
		assertTrue(detail.isVisible());
		assertEquals("Office", detail.getSharedFolder().getName());

		GlobalEventBus.sendEventOnCurrentThread(new EditEvent(a.getAccountId()));
		flush();
		assertTrue(edit.isVisible());
		GlobalEventBus.sendEventOnCurrentThread(new CancelEditingEvent(a.getAccountId()));
		flush();
		assertTrue(detail.isVisible());

		// A new folder starts with its creator managing users and records.
		GlobalEventBus.sendEventOnCurrentThread(new SharedFolderCreateEvent(a.getAccountId()));
		flush();
		assertTrue(edit.isVisible());
		// The member table is read directly; the creator's row is keyed by the account id wrapped
		// as an EmailID.
		SharedFolderMemberTable.SharedFolderMembersForTable creator = edit.sharedFolderMemberTable.getMembers().get(new EmailID(a.getAccountId()));
		assertTrue(creator.getCanManageUsers().get() && creator.getCanManageRecords().get());
		GlobalEventBus.sendEventOnCurrentThread(new CancelEditingEvent(a.getAccountId()));
		flush();
		assertTrue(detail.isVisible());

		// The edit card's delete button, once confirmed.
		GlobalEventBus.sendEventOnCurrentThread(new DeleteSharedFolderEvent(Set.of(folder.getSharedFolderUID())));
		// Polled rather than flushed: the list is only known to empty within the waitFor limit,
		// not after one pass of the event queue.
		waitFor(() -> list.getModel().getSize() == 0);
		SharedFolderEditPanelTest.sync(a);
		assertNull(a.getSharedFolderDAO().loadSharedFolder(folder.getSharedFolderUID()));
	}

	/** Runs what the event thread has queued, such as the card switches. */
	private static void flush() throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 seconds, then asserts the condition once more so a
	 * timeout fails the test instead of passing silently.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Depth-first in component order; the first match is returned without searching inside it, and
	 * null means no component of that type.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
