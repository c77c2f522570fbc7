/*
 * Runs record jobs against one vault shared by every test: logIn registers an account and logs the
 * main window's tree panel in to it, then each test drives Swing components, mostly reached by
 * field name through WindowJobs.get, and checks the result through the session's record DAO or a
 * component's model. Component changes run inside SwingUtilities.invokeAndWait, so they finish on
 * the event thread before the assertions; results that arrive later are awaited with
 * WindowJobs.waitFor. Records saved by one test stay in the vault for the others, so title lookups
 * take the first match.
 */
package com.peldenia.keeperdesktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.StandInAccounts;
import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.FileField;
import com.peldenia.keeperdesktop.files.threads.DeleteRecordsTask;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.TabTreeBuildTask;
import com.peldenia.keeperdesktop.gui.event.CancelEditingEvent;
import com.peldenia.keeperdesktop.gui.event.DoneEditingEvent;
import com.peldenia.keeperdesktop.gui.event.EditEvent;
import com.peldenia.keeperdesktop.gui.event.NewRecordEvent;
import com.peldenia.keeperdesktop.gui.event.SelectRecordEvent;
import com.peldenia.keeperdesktop.gui.fields.BaseUIField;
import com.peldenia.keeperdesktop.gui.fields.ComboBox;
import com.peldenia.keeperdesktop.gui.fields.CustomCheckBox;
import com.peldenia.keeperdesktop.gui.password.PasswordGeneratorPanel;
import com.peldenia.util.URLSafeBase64;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The record jobs of the main window on a vault registered through the stand-in: the tree panel's
 * edit card and password generator, the folder tree, and the CSV import. Needs a display. The message boxes the jobs
 * raise (the licence refusal after a save, "import successful") are closed as they come.
 */
class RecordWindowJobsTest {

	/**
	 * Set once in logIn; every test's DAO calls and event account ids come from it.
	 */
	private static KeeperSession session;
	private static TreePanel treePanel;

	@BeforeAll
	static void logIn() throws Exception {
		session = StandInAccounts.register("records6@example.com", "Records-6-pass".toCharArray());
		treePanel = MainFrame.getInstance().getTreePanel();
		treePanel.login(session);
		WindowJobs.closeMessageBoxes();
	}

	/** New, Save, Edit, Cancel, Edit, Save, Delete, as the tree panel runs them. */
	@Test
	void addEditCancelSaveAndDeleteARecord() throws Exception {
		// addRecord opens the edit card for a new record; once saved it becomes the selected
		// record, which is where the UID is read from below.
		treePanel.addRecord(new NewRecordEvent(session.getAccountId()));
		SwingUtilities.invokeAndWait(() -> set("titleField", "Bank"));
		// Run through invokeAndWait so the save has finished before the DAO is read back.
		SwingUtilities.invokeAndWait(() -> treePanel.doneEditing(new DoneEditingEvent(session.getAccountId(), DoneEditingEvent.TypeOfEdit.SAVE)));
		RecordUID uid = treePanel.getSelectedRecord().getRecordUID();
		assertEquals("Bank", session.getRecordDAO().getRecord(uid).getTitle());
		PermissionDAO permissions = session.getPermissionDAO();
		// a record made offline is the user's own: editable, password shown, removable
		assertTrue(permissions.canEdit(uid).get() && permissions.canView(uid).get() && permissions.canRemove(uid));

		// The typed title is dropped by cancelEditing, so the vault still holds "Bank" and the
		// card leaves editing mode.
		treePanel.editRecord(new EditEvent(session.getAccountId()));
		SwingUtilities.invokeAndWait(() -> set("titleField", "Bank changed"));
		treePanel.cancelEditing(new CancelEditingEvent(session.getAccountId()));
		assertFalse(treePanel.isEditing());
		assertEquals("Bank", session.getRecordDAO().getRecord(uid).getTitle());

		treePanel.editRecord(new EditEvent(session.getAccountId()));
		SwingUtilities.invokeAndWait(() -> set("titleField", "Bank 2"));
		SwingUtilities.invokeAndWait(() -> treePanel.doneEditing(new DoneEditingEvent(session.getAccountId(), DoneEditingEvent.TypeOfEdit.SAVE)));
		assertEquals("Bank 2", session.getRecordDAO().getRecord(uid).getTitle());

		// Calling dowork directly runs the deletion on this thread, so it is done when
		// loadAllRecords reads the vault.
		new DeleteRecordsTask(session, Collections.singletonList(treePanel.getSelectedRecord())).dowork();
		assertFalse(session.getRecordDAO().loadAllRecords().containsKey(uid));
	}

	/** A file's title renamed on the edit card is saved with the record; unchanged, it is no change. */
	@Test
	void renamedAttachmentTitleIsSaved() throws Exception {
		Record record = new Record(new JSONObject().put("title", "Scan"));
		// The file entry lives in the record's extra data under "files", the same place the saved
		// copy is read from after the rename.
		record.getExtra().put("files", new JSONArray().put(new JSONObject().put("id", "file1").put("title", "old.pdf").put("name", "old.pdf")
				.put("size", 3).put("type", "application/pdf").put("key", URLSafeBase64.encode(new byte[32]))));
		session.getRecordDAO().saveNewRecord(record);
		// Also put into the session's record map before the record is selected by its UID.
		session.getAllRecords().put(record.getRecordUID(), record);
		treePanel.selectedRecords(new SelectRecordEvent(session.getAccountId(), record.getRecordUID()));
		treePanel.editRecord(new EditEvent(session.getAccountId()));
		// Checked before any change, so the later save can only come from the renamed title.
		SwingUtilities.invokeAndWait(() -> assertFalse(treePanel.getRecordEditPanel().hasRecordChanged(), "nothing edited: Cancel asks nothing"));
		SwingUtilities.invokeAndWait(() -> {
			FilesPanel files = (FilesPanel) WindowJobs.get(treePanel.getRecordEditPanel(), RecordEditPanel.class, "filesPanel");
			((BaseUIField<?>) WindowJobs.get(files.getFields().get(0), FileField.class, "titleField")).setText("new.pdf");
		});
		SwingUtilities.invokeAndWait(() -> treePanel.doneEditing(new DoneEditingEvent(session.getAccountId(), DoneEditingEvent.TypeOfEdit.SAVE)));
		JSONArray saved = session.getRecordDAO().getRecord(record.getRecordUID()).getExtra().getJSONArray("files");
		// A length of 1 shows that renaming replaced the entry's title instead of adding a second
		// file.
		assertEquals("1 new.pdf", saved.length() + " " + saved.getJSONObject(0).getString("title"));
	}

	/** A record changed without a new title moves to its sorted place, and the list shows the changed copy. */
	@Test
	void listShowsAChangedRecordWhereItSorts() throws Exception {
		Record moving = new Record(new JSONObject().put("folder", "A").put("title", "Same"));
		Record staying = new Record(new JSONObject().put("folder", "B").put("title", "Other"));
		TabList list = new TabList();
		list.load(RecordUtil.SortOrder.ORDER_BY_FOLDER, Map.of(moving.getRecordUID(), moving, staying.getRecordUID(), staying));
		// Same UID and record key as "moving" but new data with folder C, so under ORDER_BY_FOLDER
		// it should sort after "staying" (B) instead of before it.
		Record moved = new Record(moving.getRecordUID(), moving.getRecordKey(), 0, Record.SERVER_DATA_VERSION, false, 0, moving.getExtra(),
				new JSONObject().put("folder", "C").put("title", "Same"));
		// The changed copy is placed in the filtered records before processModifiedRecord gets its
		// UID; assertSame then proves the list holds this object, not the original.
		session.getFilteredRecords().put(moved.getRecordUID(), moved);
		list.processModifiedRecord(moved.getRecordUID());
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(staying, list.getModel().getElementAt(0));
			assertSame(moved, list.getModel().getElementAt(1));
		});
	}

	/** The generator's slider and boxes put a password of that length and those kinds in the field. */
	@Test
	void generatorFillsThePasswordField() throws Exception {
		RecordEditPanel edit = treePanel.getRecordEditPanel();
		PasswordGeneratorPanel generator = (PasswordGeneratorPanel) WindowJobs.get(edit, RecordEditPanel.class, "passwordGeneratorPanel");
		SwingUtilities.invokeAndWait(() -> {
			((CustomCheckBox) WindowJobs.get(generator, PasswordGeneratorPanel.class, "customCheckboxSymbol")).setChecked(false);
			((JSlider) WindowJobs.get(generator, PasswordGeneratorPanel.class, "slider")).setValue(24);
		});
		// Read right after invokeAndWait returns, so the generator must already have written the
		// field while handling the two setter calls.
		String password = ((BaseUIField<?>) WindowJobs.get(edit, RecordEditPanel.class, "passwordField")).getText();
		// The lookaheads demand at least one digit, one capital and one small letter; the body
		// allows only letters and digits, exactly 24, so no symbol may appear.
		assertTrue(password.matches("(?=.*[0-9])(?=.*[A-Z])(?=.*[a-z])[A-Za-z0-9]{24}"), password);
	}

	/** Folders come first in name order, each holding its records by title; the rest follow. */
	@Test
	void treeGroupsRecordsByFolder() throws Exception {
		Map<RecordUID, Record> records = new HashMap<>();
		// Four records: two in Work, one in Home and one with an empty folder, which is expected
		// at the root after the folders.
		for (String[] r : new String[][] {{"Work", "wiki"}, {"", "Loose"}, {"Home", "Router"}, {"Work", "Intranet"}}) {
			Record record = new Record(new JSONObject().put("folder", r[0]).put("title", r[1]));
			records.put(record.getRecordUID(), record);
		}
		TabTree tree = new TabTree();
		TabTreeBuildTask.build(session, tree, records);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// Waits for the root's three children instead of reading them as soon as build returns.
		WindowJobs.waitFor(() -> root.getChildCount() == 3);
		assertEquals("Home Work Loose", label(root, 0) + " " + label(root, 1) + " " + label(root, 2));
		DefaultMutableTreeNode work = (DefaultMutableTreeNode) root.getChildAt(1);
		assertEquals("Intranet wiki", label(work, 0) + " " + label(work, 1));
	}

	/**
	 * Columns go where the boxes map them (here the fifth is ignored); a row without a title is
	 * skipped, and a row shorter than the others gets no custom field for the cells it lacks.
	 */
	@Test
	void csvImportFollowsTheColumnMapping(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("import.csv");
		// Row two has no title and must be skipped; row three has only three cells, so it should
		// get no custom field.
		Files.writeString(csv, "Work,Intranet,carol,pw1,https://intra.example,note,PIN,42\n,,nobody,pw9\nHome,Router,admin\n");
		AdvancedImportPanel[] panel = new AdvancedImportPanel[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new AdvancedImportPanel(csv.toString()));
		// The fifth box maps the URL column; selecting index 0 makes the import ignore it, which
		// is why the expected link below is empty.
		ComboBox link = ((List<ComboBox>) WindowJobs.get(panel[0], AdvancedImportPanel.class, "columnBoxes")).get(4);
		SwingUtilities.invokeAndWait(() -> {
			link.setSelectedIndex(0);
			WindowJobs.button(panel[0].getContentPane(), "FtpVC.ImportNow").doClick();
		});
		// Router is the last row, so waiting for it waits for the whole import.
		WindowJobs.waitFor(() -> titles().contains("Router"));
		Record intranet = byTitle("Intranet"), router = byTitle("Router");
		// The double space is the empty link; PIN=42 comes from the seventh and eighth cells of
		// the first row.
		assertEquals("Work carol pw1  PIN=42", intranet.getFolder() + " " + intranet.getLogin() + " " + intranet.getPassword() + " " + intranet.getLink()
				+ " " + intranet.getCustomFields().getJSONObject(0).getString("name") + "=" + intranet.getCustomFields().getJSONObject(0).getString("value"));
		assertEquals("Home admin 0", router.getFolder() + " " + router.getLogin() + " " + router.getCustomFields().length());
		assertFalse(titles().contains(""));
	}

	/**
	 * Folder nodes carry a TabTree.TreeFolder and record nodes a Record, so the label is the
	 * folder name or the record title.
	 */
	private static String label(DefaultMutableTreeNode parent, int i) {
		Object o = ((DefaultMutableTreeNode) parent.getChildAt(i)).getUserObject();
		return o instanceof Record ? ((Record) o).getTitle() : ((TabTree.TreeFolder) o).getName();
	}

	/**
	 * Reads the whole vault, records left by other tests included.
	 */
	private static List<String> titles() {
		return session.getRecordDAO().loadAllRecords().values().stream().map(Record::getTitle).collect(Collectors.toList());
	}

	/**
	 * get() throws NoSuchElementException when no record has the title.
	 */
	private static Record byTitle(String title) {
		return session.getRecordDAO().loadAllRecords().values().stream().filter(r -> r.getTitle().equals(title)).findFirst().get();
	}

	/**
	 * Looks up the edit card's field by name; callers wrap it in invokeAndWait.
	 */
	private static void set(String field, String text) {
		((BaseUIField<?>) WindowJobs.get(treePanel.getRecordEditPanel(), RecordEditPanel.class, field)).setText(text);
	}
}
