/*
 * Shows the users and teams of a shared folder in a three-column table (name, manage users, manage
 * records) and keeps two collections in step: the members map keyed by Id and the model's row
 * list, which hold the same row objects. loadSharedFolder rebuilds both and sets the model's
 * canManageUsers flag. addMember, deleteSelection and cell edits all check that flag, so
 * loadSharedFolder has to run first. Rows are ordered by sortMembers, and getMembers gives callers
 * the live map, permission edits included.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageRecords;
import com.peldenia.keeperdesktop.dto.typesafe.CanManageUsers;
import com.peldenia.keeperdesktop.dto.typesafe.Id;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class SharedFolderMemberTable extends JTable {
	/**
	 * Keyed by Id, so each user email or team UID has at most one row; the values are the same
	 * objects as the model's rows, so checkbox edits show up here too.
	 */
	private Map<Id, SharedFolderMembersForTable> members
		= new HashMap<>();

	public SharedFolderMemberTable () {
		super(new SharedFolderUserTableModel());
		setPreferredScrollableViewportSize(new Dimension(500, 70));
		setFillsViewportHeight(true);
		setShowGrid(false);
		setTableHeader(null);
		setRowSelectionAllowed(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	public void loadSharedFolder(SharedFolder sharedFolder) {
		SharedFolderUserTableModel model = (SharedFolderUserTableModel) getModel();
		PermissionDAO permissionDAO = LoginLogic.getSession().getPermissionDAO();
		// Cleared first so members of a previously loaded folder do not carry over, including when
		// sharedFolder is null and the table ends up empty.
		members.clear();
		if (sharedFolder == null) {
			model.setCanManageUsers(new CanManageUsers(false));
		} else {
			// With a revision above zero the session's PermissionDAO decides by folder UID; at
			// zero or below manage rights are granted without a lookup.
			if (sharedFolder.getRevision() > 0) {
				model.setCanManageUsers(permissionDAO.canManageUsers(sharedFolder.getSharedFolderUID()));
			} else {
				model.setCanManageUsers(new CanManageUsers(true));
			}
			for (SharedFolderUserDTO sharedFolderUserDTO : sharedFolder.getUsers()) {
				// Users are keyed by their email Id and displayed by its string, so a name
				// containing "@" lands in the user group of sortMembers.
				members.put(sharedFolderUserDTO.getEmail(), new SharedFolderMembersForTable(
					sharedFolderUserDTO.getEmail(), sharedFolderUserDTO.getEmail().get(),
					sharedFolderUserDTO.getManageUsers(), sharedFolderUserDTO.getManageRecords()));
			}

			for (SharedFolderTeamDTO sharedFolderTeamDTO : sharedFolder.getTeams()) {
				members.put(sharedFolderTeamDTO.getTeamUID(), new SharedFolderMembersForTable(
					sharedFolderTeamDTO.getTeamUID(), sharedFolderTeamDTO.getTeamName(),
					sharedFolderTeamDTO.getCanManageUsers(),sharedFolderTeamDTO.getCanManageRecords()));
			}
		}
		// The map values are copied into a new list, sorted, and replace the row list wholesale
		// before the redraw.
		model.users = sortMembers(new ArrayList<>(members.values()));
		model.fireTableDataChanged();
	}

	/**
	 * Adds a row with both permissions off, but only when the flag allows managing users and the
	 * id is new; putIfAbsent returns null only for a new id, so re-adding a member keeps its row
	 * and settings and fires nothing.
	 */
	public void addMember(Id id, String nameToDisplay) {
		SharedFolderUserTableModel model = (SharedFolderUserTableModel) getModel();
		if (model != null) {
			if (model.canManageUsers.get()) {
				SharedFolderMembersForTable sharedFolderMembersForTable = new SharedFolderMembersForTable(id, nameToDisplay, new CanManageUsers(false), new CanManageRecords(false));
				if (members.putIfAbsent(id, sharedFolderMembersForTable) == null) {
					model.users.add(sharedFolderMembersForTable);
					model.users = sortMembers(model.users);
					model.fireTableDataChanged();
				}
			}
		}
	}

	/**
	 * Puts entries whose display name has no "@" before those with one, each group in
	 * case-insensitive name order via compareTo, and returns a new list. Example: "bob@x", "Team
	 * B", "alice@x", "team a" becomes "team a", "Team B", "alice@x", "bob@x".
	 */
	private List<SharedFolderMembersForTable> sortMembers(List<SharedFolderMembersForTable> allUsers) {
		List<SharedFolderMembersForTable> teamList = new ArrayList<>();
		List<SharedFolderMembersForTable> userList = new ArrayList<>();
		for (SharedFolderMembersForTable sharedFolderMembersForTable : allUsers) {
			if (!sharedFolderMembersForTable.getNameToDisplay().contains("@")) {
				teamList.add(sharedFolderMembersForTable);
			} else {
				userList.add(sharedFolderMembersForTable);
			}
		}
		// Sort lists and appending teams , user items
		Collections.sort(teamList);
		Collections.sort(userList);
		allUsers = new ArrayList<>();
		for (SharedFolderMembersForTable sharedFolderMembersForTable :  teamList) {
			allUsers.add(sharedFolderMembersForTable);
		}
		for (SharedFolderMembersForTable sharedFolderMembersForTable :  userList) {
			allUsers.add(sharedFolderMembersForTable);
		}
		return allUsers;
	}

	public void refresh() {
		// Both checkbox columns are pinned to 35 pixels times the scaling factor, truncated; at
		// scaling 1.5 that is 52, and the row height below becomes 42.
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

	public static class SharedFolderUserTableModel extends AbstractTableModel {
		private CanManageUsers canManageUsers;
		private List<SharedFolderMembersForTable> users = new ArrayList<>();

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public int getRowCount() {
			return users.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			switch (col) {
				case 0: return users.get(row).nameToDisplay;
				case 1: return users.get(row).canManageUsers.get();
				case 2: return users.get(row).canManageRecords.get();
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
		 * The name column is never editable; the two permission columns are editable only while
		 * the folder-level canManageUsers flag is true.
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			if (canManageUsers.get()) {
				if (col > 0) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			switch (col) {
				// The wrapper is replaced on the shared row object, so the change is visible
				// through getMembers; other columns are ignored but still fire an update.
				case 1: this.users.get(row).canManageUsers = new CanManageUsers((Boolean) value); break;
				case 2: this.users.get(row).canManageRecords = new CanManageRecords((Boolean) value); break;
			}
			fireTableCellUpdated(row, col);
		}

		public void setCanManageUsers(CanManageUsers canManageUsers) {
			this.canManageUsers = canManageUsers;
		}
	}

	/**
	 * One table row; equality and hash use only the id, while ordering uses the display name
	 * ignoring case, so two different members with the same name compare as 0.
	 */
	static class SharedFolderMembersForTable implements Comparable<SharedFolderMembersForTable> {
		private final Id id;
		private final String nameToDisplay;
		private CanManageUsers canManageUsers;
		private CanManageRecords canManageRecords;

		public SharedFolderMembersForTable(Id id, String nameToDisplay, CanManageUsers canManageUsers, CanManageRecords canManageRecords) {
			this.id = id;
			this.nameToDisplay = nameToDisplay;
			this.canManageUsers = canManageUsers;
			this.canManageRecords = canManageRecords;
		}

		public CanManageUsers getCanManageUsers() { return canManageUsers; }
		public void setCanManageUsers(CanManageUsers canManageUsers) { this.canManageUsers = canManageUsers; }
		public CanManageRecords getCanManageRecords() { return canManageRecords; }
		public void setCanManageRecords(CanManageRecords canManageRecords) { this.canManageRecords = canManageRecords; }
		public Id getId() { return id; }
		public String getNameToDisplay() { return nameToDisplay; }

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj == null || !(obj instanceof SharedFolderMembersForTable) ? false : id.equals(((SharedFolderMembersForTable) obj).id);
		}

		@Override
		public String toString() {
			return id + ", " + nameToDisplay + ", " + canManageUsers + ", " + canManageRecords;
		}

		@Override
		public int compareTo(SharedFolderMembersForTable sharedFolderMembersForTable) {
			if (nameToDisplay == null && sharedFolderMembersForTable.getNameToDisplay() == null) return -1;
			return nameToDisplay.toLowerCase().compareTo(sharedFolderMembersForTable.getNameToDisplay().toLowerCase());
		}
	}

	/**
	 * Removes the selected rows from both the list and the map, unless isMemberAdmin reports that
	 * the selection holds every remaining row with both permissions; then an error dialog is shown
	 * and nothing is removed.
	 */
	public void deleteSelection() {
		SharedFolderUserTableModel model = (SharedFolderUserTableModel) getModel();
		if (model.canManageUsers.get()) {
			int[] selectedRows = getSelectedRows();
			int offset = 0;
			if(!isMemberAdmin(selectedRows, model)) {
			// Selected rows come in ascending order and each removal shifts later rows up by one,
			// hence the offset: selecting rows 1 and 3 removes index 1, then index 2, which was
			// row 3.
			for (int row : selectedRows) {
				members.remove(((SharedFolderMembersForTable) model.users.get(row - offset)).id);
				model.users.remove(row - offset);
				offset++;
				}
			} else {
				SimpleDialog.showErrorDialog("titleError", Translation.get("sf_no_admin"));
			}
			model.fireTableDataChanged();
		}
	}

	/**
	 * Counts the selected rows that have both permissions and blocks the deletion when removing
	 * them would leave no row in the whole table with both permissions.
	 */
	private boolean isMemberAdmin(int[] selectedRows, SharedFolderUserTableModel model) {
		//prevent user from deleting last admin
		int count = 0;
		int selectedAdmins = 0;
		for (int row: selectedRows) {
			SharedFolderMembersForTable member = model.users.get(row);
			if (member.canManageRecords.get() && member.canManageUsers.get()) {
				selectedAdmins++;
			}
		}

		for (int i = 0; i < getRowCount(); i++){
			SharedFolderMembersForTable member = model.users.get(i);
			if (member.canManageRecords.get() && member.canManageUsers.get()) {
				count++;
			}
		}
		// Example: three admins with two selected gives 3 - 2 = 1, allowed; two admins with both
		// selected gives 0, blocked. A selection without admins is never blocked.
		if(selectedAdmins > 0 && count - selectedAdmins < 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the live map rather than a copy, so callers see later loads and deletions and can
	 * change it directly.
	 */
	public Map<Id, SharedFolderMembersForTable> getMembers() {
		return members;
	}
}
