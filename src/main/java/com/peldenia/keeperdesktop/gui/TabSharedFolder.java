/*
 * Shows a session's shared folders as a single-selection list and posts which one is chosen. load
 * sorts the given folders, swaps in a new model and reselects the folder whose UID the selection
 * listener last posted; the listener, load and reset all share that UID. A non-left mouse press
 * selects the folder under the pointer and opens a menu whose edit and delete actions check
 * PermissionDAO first; a delete then runs as a DeleteSharedFolderTask.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.PermissionDAO;
import com.peldenia.keeperdesktop.db.SharedFolder;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.files.threads.DeleteSharedFolderTask;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.EditEvent;
import com.peldenia.keeperdesktop.gui.event.SelectSharedFolderEvent;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The shared folder list of the main screen (View > Shared folders): the account's shared
 * folders sorted by name. Choosing one posts SelectSharedFolderEvent; the right-click menu edits
 * or deletes it under the same permission checks as the detail panel's buttons.
 */
public class TabSharedFolder extends JList {
	/**
	 * Public and static, so every instance shares it; each non-left press replaces it with a new
	 * menu.
	 */
	public static JPopupMenu contextMenu;
	/**
	 * The UID for which SelectSharedFolderEvent was last posted. It survives reloads so that load
	 * can reselect that folder, and only reset clears it.
	 */
	private SharedFolderUID selectedSharedFolderUID;

	public TabSharedFolder() {
		super(new DefaultListModel());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setFont(Fonts.getLIST_VIEW());
		setBackground(Theme.getEditBackground());
		setBorder(BorderFactory.createEmptyBorder());
		setCellRenderer(new SharedFolderCellRenderer());

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// locationToIndex returns -1 only for an empty list. Below the last row it returns
				// the last index, so a right click there targets the last folder.
				int idx = locationToIndex(e.getPoint());
				// Left clicks keep the default selection handling; other buttons open the menu on
				// the folder under the mouse.
				if (e.getButton() == MouseEvent.BUTTON1 || idx < 0) {
					return;
				}
				// Selecting first makes the list's selection the clicked folder. This matters for
				// edit, because EditEvent carries no folder, only the account id.
				setSelectedIndex(idx);
				final SharedFolder sharedFolder = (SharedFolder) getModel().getElementAt(idx);

				contextMenu = new JPopupMenu();
				JMenuItem editMenu = new JMenuItem(Translation.get("sf_edit_shared_folder"));
				editMenu.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						editSharedFolder(sharedFolder);
					}
				});
				contextMenu.add(editMenu);

				JMenuItem deleteMenu = new JMenuItem(Translation.get("sf_delete_shared_folder"));
				deleteMenu.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						deleteSharedFolder(sharedFolder);
					}
				});
				contextMenu.add(deleteMenu);
				contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});

		addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Only the settled selection is handled, not the in-between events fired during a
				// drag.
				if (e.getValueIsAdjusting()) {
					return;
				}
				SharedFolder selected = (SharedFolder) getSelectedValue();
				// Reselecting the same folder after a reload sends no event.
				if (selected != null && !selected.getSharedFolderUID().equals(selectedSharedFolderUID)) {
					selectedSharedFolderUID = selected.getSharedFolderUID();
					GlobalEventBus.sendEventOnCurrentThread(new SelectSharedFolderEvent(LoginLogic.getSession().getAccountId(), selectedSharedFolderUID));
				}
			}
		});
	}

	/**
	 * Shows the given folders (the session's filtered or all shared folders), keeping the selected
	 * one selected when it is still among them (which posts no new event).
	 */
	public void load(Map<SharedFolderUID, SharedFolder> sharedFolders) {
		// Sorted with SharedFolder's own compareTo. The new model is filled here, and only
		// installing it runs in the Runnable.
		List<SharedFolder> sorted = new ArrayList<>(sharedFolders.values());
		Collections.sort(sorted);
		final DefaultListModel model = new DefaultListModel();
		for (SharedFolder sharedFolder : sorted) {
			model.addElement(sharedFolder);
		}
		ThreadUtilities.requiresSwingThread(true, new Runnable() {
			@Override
			public void run() {
				// setModel clears the selection, and the listener ignores the resulting null.
				// Reselecting the remembered UID posts nothing. If that folder is gone, nothing is
				// selected but the UID is kept, so the folder is reselected silently if it comes
				// back.
				setModel(model);
				for (int i = 0; i < model.getSize(); i++) {
					if (((SharedFolder) model.get(i)).getSharedFolderUID().equals(selectedSharedFolderUID)) {
						setSelectedIndex(i);
						ensureIndexIsVisible(i);
					}
				}
			}
		});
	}

	public void reset() {
		// Clearing the UID first means the next selection posts an event, even for the folder
		// chosen before; the empty map empties the list.
		selectedSharedFolderUID = null;
		load(new HashMap<SharedFolderUID, SharedFolder>());
	}

	private void editSharedFolder(SharedFolder sharedFolder) {
		PermissionDAO permissionDAO = LoginLogic.getSession().getPermissionDAO();
		SharedFolderUID uid = sharedFolder.getSharedFolderUID();
		// Any one of the three permissions allows editing, and the check stops at the first one
		// that holds.
		if (permissionDAO.canManageRecordsAndUsers(uid) || permissionDAO.canManageRecords(uid).get() || permissionDAO.canManageUsers(uid).get()) {
			GlobalEventBus.sendEvent(new EditEvent(LoginLogic.getSession().getAccountId()));
		} else {
			SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("access_denied"));
		}
	}

	private void deleteSharedFolder(SharedFolder sharedFolder) {
		// Permission is checked before asking, so a user without it is never prompted.
		if (!LoginLogic.getSession().getPermissionDAO().canDeleteSharedFolder(sharedFolder.getSharedFolderUID())) {
			SimpleDialog.showErrorDialog(Translation.get("titleError"), Translation.get("access_denied"));
			return;
		}
		// Any answer other than YES_OPTION cancels.
		if (SimpleDialog.showYesNoConfirmDialog(Translation.get("Confirm"), Translation.get("sf_remove")) != JOptionPane.YES_OPTION) {
			return;
		}
		Logger.log(TabSharedFolder.class, "Deleting shared folder ", sharedFolder);
		List<SharedFolder> sharedFoldersToDelete = new ArrayList<SharedFolder>();
		sharedFoldersToDelete.add(sharedFolder);
		// The folder goes to the task in a one-element list; the list model is not changed here.
		ThreadUtilities.execute(new DeleteSharedFolderTask(LoginLogic.getSession(), sharedFoldersToDelete));
	}

	private static class SharedFolderCellRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Passes the folder's name to the default renderer instead of the object, so the cell
			// text is the name.
			JLabel label = (JLabel) super.getListCellRendererComponent(list, ((SharedFolder) value).getName(), index, isSelected, cellHasFocus);
			label.setIcon(Icons.getSharedfoldericon());
			label.setBorder(UITools.createBorder(5, 10, 5, 10));
			// The selection text and background colours apply only while the cell has focus. A
			// selected cell without focus keeps the list's text colour on the lost-focus grey.
			label.setForeground(isSelected && cellHasFocus ? Theme.getSelectionTextColor() : list.getForeground());
			if (isSelected) {
				label.setBackground(cellHasFocus ? Theme.getSelectionColor() : Theme.getCellLostFocusColor());
			} else {
				label.setBackground(Theme.getEditBackground());
			}
			return label;
		}
	}
}
