/*
 * Shows the records of a shared folder in a three-column table (title, can share, can edit) and
 * keeps a set of row objects and the model's sorted row list in step. loadSharedFolder fills both
 * from the folder's records that the session knows and sets the folder-level canManageRecords
 * flag. It also stores per row whether the session may grant share or edit. addRecord and
 * deleteSelection then change both collections, and cell edits and the two bulk toggles need the
 * folder flag plus, when granting, the row's flag.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanEdit;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanShare;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.gui.fields.CheckBox;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class SharedFolderRecordTable extends JTable {
	/**
	 * Equality is by record UID, so a record is held once; the elements are the same objects as
	 * the model's rows.
	 */
	private Set<RecordForTable> records = new HashSet<>();
	/**
	 * Their checked state gives the initial share and edit values of records added through
	 * addRecord.
	 */
	private final CheckBox newRecordCanShare;
	private final CheckBox newRecordCanEdit;
	/**
	 * Bulk toggle state for setCanShareSelection and setCanEditSelection, flipped on each call and
	 * reset to false by the selection listener.
	 */
	private boolean setToCanShare = false;
	private boolean setToCanEdit = false;



	public SharedFolderRecordTable(CheckBox newRecordCanShare, CheckBox newRecordCanEdit) {
		super(new SharedFolderRecordTableModel());
		setPreferredScrollableViewportSize(new Dimension(500, 70));
		setFillsViewportHeight(true);
	    setShowGrid(false);
	    setTableHeader(null);
		setRowSelectionAllowed(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.newRecordCanEdit = newRecordCanEdit;
		this.newRecordCanShare = newRecordCanShare;

		// Resetting on every selection change makes the first bulk action on a new selection grant
		// the permission rather than clear it.
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				setToCanShare = false;
				setToCanEdit = false;
			}
		});
	}

	public void loadSharedFolder(SharedFolder sharedFolder) {
		SharedFolderRecordTableModel model = (SharedFolderRecordTableModel) getModel();
		Map<RecordUID, Record> allRecords = LoginLogic.getSession().getAllRecords();
		PermissionDAO permissionDAO = LoginLogic.getSession().getPermissionDAO();

		records.clear();
		if (sharedFolder == null) {
			model.setCanManageRecords(new CanManageRecords(false));
		} else {
			// A revision above zero asks the session's PermissionDAO about the folder; zero or
			// below grants record management without a lookup.
			if (sharedFolder.getRevision() > 0) {
				model.setCanManageRecords(permissionDAO.canManageRecords(sharedFolder.getSharedFolderUID()));
			} else {
				model.setCanManageRecords(new CanManageRecords(true));
			}
			for (SharedFolderRecordDTO sharedFolderRecordDTO : sharedFolder.getRecords()) {
				RecordUID recordUID = sharedFolderRecordDTO.getRecordUID();
				// Folder records missing from the session's record map are skipped and get no row.
				Record record = allRecords.get(recordUID);
				if (record != null) {
					// The last two flags are what the session may grant on this record; they
					// decide whether its checkboxes are editable and whether bulk toggles may turn
					// them on.
					records.add(new RecordForTable(sharedFolderRecordDTO.getRecordUID(), sharedFolderRecordDTO.getCanShare(),
						sharedFolderRecordDTO.getCanEdit(),
						permissionDAO.canShare(recordUID),
						permissionDAO.canEdit(recordUID), record.getTitle()));
				}
			}
		}
		// The set has no order, so a sorted copy becomes the row list.
		List<RecordForTable> sortedRecords = new ArrayList<>(records);
		Collections.sort(sortedRecords);
		model.records = sortedRecords;
		model.fireTableDataChanged();
	}

	/**
	 * For adding record to this view
	 * and handles the permission changes
	 * @param record Record to be added
	 */
	public void addRecord(Record record) {
		PermissionDAO permissionDAO = LoginLogic.getSession().getPermissionDAO();

		// A record the session cannot share is ignored without notice.
		CanShare canShare = permissionDAO.canShare(record.getRecordUID());
		if (canShare.get()) {
			CanEdit canEdit = permissionDAO.canEdit(record.getRecordUID());
			SharedFolderRecordTableModel model = (SharedFolderRecordTableModel) getModel();
			// Each initial value needs both the checkbox and the right: with the can-edit box
			// checked but no edit right on the record, can edit starts false.
			RecordForTable recordForTable = new RecordForTable(record.getRecordUID(),
				new CanShare(newRecordCanShare.isChecked() && canShare.get()),
				new CanEdit(newRecordCanEdit.isChecked() && canEdit.get()),
				canShare, canEdit, record.getTitle());
			// A second add of the same UID returns false and keeps the existing row and its
			// settings; either way the row list is then rebuilt sorted from the set.
			if (records.add(recordForTable)) {
				model.records.add(recordForTable);
			}
			List<RecordForTable> sortedRecords = new ArrayList<>(records);
			Collections.sort(sortedRecords);
			model.records = sortedRecords;
			model.fireTableDataChanged();
		}
	}

	public void refresh() {
		// Checkbox columns are fixed to 35 pixels times scaling and rows to 28 pixels times
		// scaling, both truncated to int.
		int width = ((int) (35 * Global.getScaling()));
		getColumnModel().getColumn(1).setPreferredWidth(width);
		getColumnModel().getColumn(1).setMaxWidth(width);
		getColumnModel().getColumn(1).setMinWidth(width);

		getColumnModel().getColumn(2).setPreferredWidth(width);
		getColumnModel().getColumn(2).setMaxWidth(width);
		getColumnModel().getColumn(2).setMinWidth(width);

		setFont(Fonts.getFOLDER_VIEW());

		int height = ((int)(28 * Global.getScaling()));
		setRowHeight(height);
	}


	public static class SharedFolderRecordTableModel extends AbstractTableModel {
		private CanManageRecords canManageRecords;
		private List<RecordForTable> records = new ArrayList<>();

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public int getRowCount() {
			return records.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			switch (col) {
				case 0: return records.get(row).title;
				case 1: return records.get(row).canShare.get();
				case 2: return records.get(row).canEdit.get();
				default: return null;
			}
		}

		@Override
		public Class getColumnClass(int c) {
			if (c == 0) {
				return String.class;
			} else {
				return Boolean.class;
			}
		}

		/**
		 * A checkbox is editable only if the folder flag is true and the row's matching can-be-set
		 * flag is true; the title never is.
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			if (canManageRecords.get()) {
				switch (col) {
					case 1: return records.get(row).canShareCanBeSet.get();
					case 2: return records.get(row).canEditCanBeSet.get();
				}
			}
			return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			switch (col) {
				// Replaces the wrapper on the shared row object, so getRecords reflects it;
				// setValueAt does not consult isCellEditable, so the bulk toggles do their own
				// checks.
				case 1: this.records.get(row).canShare = new CanShare((Boolean) value); break;
				case 2: this.records.get(row).canEdit = new CanEdit((Boolean) value); break;
			}
			fireTableCellUpdated(row, col);
		}

		public void setCanManageRecords(CanManageRecords canManageRecords) {
			this.canManageRecords = canManageRecords;
		}
	}

	/**
	 * Equality and hash use the record UID only; order is by title ignoring case.
	 */
	static class RecordForTable implements Comparable<RecordForTable> {
		private final RecordUID recordUID;
		private CanShare canShare;
		private CanEdit canEdit;
		private CanShare canShareCanBeSet;
		private CanEdit canEditCanBeSet;
		private String title;

		public RecordForTable(RecordUID recordUID, CanShare canShare, CanEdit canEdit, CanShare canShareCanBeSet, CanEdit canEditCanBeSet, String title) {
			this.recordUID = recordUID;
			this.canShare = canShare;
			this.canEdit = canEdit;
			this.canShareCanBeSet = canShareCanBeSet;
			this.canEditCanBeSet = canEditCanBeSet;
			this.title = title;
		}

		public RecordUID getRecordUID() { return recordUID; }
		public CanShare getCanShare() { return canShare; }
		public void setCanShare(CanShare canShare) { this.canShare = canShare; }
		public CanEdit getCanEdit() { return canEdit; }
		public void setCanEdit(CanEdit canEdit) { this.canEdit = canEdit;}
		public CanShare getCanShareCanBeSet() { return canShareCanBeSet; }
		public void setCanShareCanBeSet(CanShare canShareCanBeSet) { this.canShareCanBeSet = canShareCanBeSet;}
		public CanEdit getCanEditCanBeSet() { return canEditCanBeSet; }
		public void setCanEditCanBeSet(CanEdit canEditCanBeSet) { this.canEditCanBeSet = canEditCanBeSet; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }

		@Override
		public int hashCode() {
			return recordUID.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj == null || !(obj instanceof RecordForTable) ? false : recordUID.equals(((RecordForTable) obj).recordUID);
		}

		@Override
		public int compareTo(RecordForTable recordForTable) {
			// A null title sorts before a non-null one: null against "a" gives 0 - 1 = -1, and two
			// nulls give 0.
			if (title == null || recordForTable.getTitle() == null) return (title == null ? 0 : 1) - (recordForTable.getTitle() == null ? 0 : 1);
			return title.toLowerCase().compareTo(recordForTable.getTitle().toLowerCase());
		}
	}

	/**
	 * Removes selected rows from the list and the set when the folder flag allows, without
	 * checking what remains.
	 */
	public void deleteSelection() {
		SharedFolderRecordTableModel model = (SharedFolderRecordTableModel) getModel();
		if (model.canManageRecords.get()) {
			int[] selectedRows = getSelectedRows();
			int offset = 0;
			// Ascending selected rows with an offset for rows already removed: selecting rows 0
			// and 2 removes index 0, then index 1.
			for (int row : selectedRows) {
				records.remove(model.records.get(row - offset));
				model.records.remove(row - offset);
				offset++;
			}
			model.fireTableDataChanged();
		}
	}

	/**
	 * Live set, not a copy; it carries the permission edits made in the table.
	 */
	public Set<RecordForTable> getRecords() {
		return records;
	}

	/**
	 * The first call after a selection change sets can share on each selected row whose
	 * canShareCanBeSet allows it; the next call clears it on every selected row, since clearing
	 * skips that check. Example with rows 0 and 2 selected and row 2 not shareable: call one ticks
	 * row 0 only, call two clears both.
	 */
	public void setCanShareSelection() {
		// The flip happens even when the folder flag blocks the change, so the next call goes the
		// other way.
		setToCanShare = !setToCanShare;

		SharedFolderRecordTableModel model = (SharedFolderRecordTableModel) getModel();
		if (model.canManageRecords.get()) {
			int[] selectedRows = getSelectedRows();
			for (int row : selectedRows) {
				if (!setToCanShare || (model.records.get(row)).getCanShareCanBeSet().get()) {
					model.setValueAt(setToCanShare, row, 1);
				}
			}
		}
	}

	/**
	 * Same toggle as setCanShareSelection for the can-edit column, using canEditCanBeSet and its
	 * own setToCanEdit state.
	 */
	public void setCanEditSelection() {
		setToCanEdit = !setToCanEdit;

		SharedFolderRecordTableModel model = (SharedFolderRecordTableModel) getModel();
		if (model.canManageRecords.get()) {
			int[] selectedRows = getSelectedRows();
			for (int row : selectedRows) {
				if (!setToCanEdit || (model.records.get(row)).getCanEditCanBeSet().get()) {
					model.setValueAt(setToCanEdit, row, 2);
				}
			}
		}
	}
}
