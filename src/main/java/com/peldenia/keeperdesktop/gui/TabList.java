/*
 * Shows a set of records as a sorted, multi-selectable Swing list and keeps it in step with record
 * edits and deletions. load sorts a copy of the given records, and build swaps in a freshly filled
 * list model. The remembered selectedRecordUID is then reselected by looking it up in the
 * session's full record set. processModifiedRecord runs under the static buildLock and patches one
 * row in place, removing it and reinserting it at its sorted position instead of rebuilding.
 * Selection, the right-click menu and drag reach the rest of the program only through
 * GlobalEventBus events or RECORD_DRAG. The constructor registers the list on the bus, and dispose
 * unregisters it.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.TransferableRecord;
import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.Id;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.DeleteSelectedRecordsEvent;
import com.peldenia.keeperdesktop.gui.event.EditEvent;
import com.peldenia.keeperdesktop.gui.event.SelectRecordEvent;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.json.JSONArray;

public class TabList extends JList{
	/**
	 * Rebuilt on every non-left mouse press. It is static, so it holds the menu most recently
	 * opened by any TabList.
	 */
	public static JPopupMenu contextMenu ;
	/**
	 * Working sorted copy of the shown records that mirrors the model row for row.
	 * processModifiedRecord searches it and computes insert positions from it, so every model
	 * change must also be made here.
	 */
	private List<Record> recordsForList;
	private RecordUtil.SortOrder sortOrder;
	private ListSelectionListener listener;
	/**
	 * Selection remembered across rebuilds. The selection listener and setSelected update it, and
	 * load and build restore it.
	 */
	private RecordUID selectedRecordUID;
	/**
	 * Static, so one lock is shared by every TabList instance.
	 */
	private final static ReentrantLock buildLock = new ReentrantLock();

	/**
	 * Drags the records selected in the list or the folder tree as a JSON list of their UIDs, which
	 * the shared folder edit card takes; a selection without records starts no drag.
	 */
	static final TransferHandler RECORD_DRAG = new TransferHandler() {
		@Override
		public int getSourceActions(JComponent c) {
			return COPY;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			List<Object> selection = new ArrayList<Object>();
			if (c instanceof JList) {
				selection.addAll(((JList<?>) c).getSelectedValuesList());
			} else {
				// Any component that is not a JList is cast to JTree. Every selected node's user
				// object is gathered, and non-record objects are dropped by the instanceof check
				// below.
				for (TreePath path : ((JTree) c).getSelectionPaths()) {
					selection.add(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
				}
			}
			JSONArray recordUIDs = new JSONArray();
			for (Object selected : selection) {
				if (selected instanceof Record) {
					recordUIDs.put(((Record) selected).getRecordUID().get());
				}
			}
			return recordUIDs.length() > 0 ? new TransferableRecord(recordUIDs) : null;
		}
	};

	public TabList(){
		super(new DefaultListModel());
		setSelectedIndex(0);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);	
		setFont(Fonts.getLIST_VIEW());
		setBackground(Theme.getEditBackground());
		// Drag uses RECORD_DRAG, which exports only the UIDs of selected records.
		setDragEnabled(true);
		setTransferHandler(RECORD_DRAG);
		
		addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                Logger.log(null, "Mouse pressed: ", e.isPopupTrigger());
                // A left press returns before any menu is built, so only the other buttons open
                // the context menu.
                if(e.getButton() == MouseEvent.BUTTON1){
                	Logger.log(TabList.class, "Button 1, returning.");

                	return;
                }
                int idx = locationToIndex(e.getPoint());
                // Right-clicking a row outside the selection selects just that row. Right-clicking
                // inside a multi-selection keeps it, so Delete acts on every selected row.
                if (!isSelectedIndex(idx)){
                	setSelectedIndex(idx);
                }
                
                contextMenu = new JPopupMenu();
                
                
                JMenuItem editMenu = new JMenuItem(Translation.get("Edit_Record"));
                editMenu.addActionListener(new ActionListener(){
    				public void actionPerformed(ActionEvent e){
    					GlobalEventBus.sendEvent(new EditEvent(LoginLogic.getSession().getAccountId()));
    				}
    			});
                contextMenu.add(editMenu);
                
                
                JMenuItem deleteMenu = new JMenuItem(Translation.get("Delete_record"));
    			deleteMenu.addActionListener(new ActionListener(){
    				public void actionPerformed(ActionEvent e){
                                GlobalEventBus.sendEvent(new DeleteSelectedRecordsEvent(LoginLogic.getSession().getAccountId()));
    				}
    			});
    			contextMenu.add(deleteMenu);
    			
    			// Edit is disabled when more than one row is selected, while Delete stays enabled
    			// for the whole selection.
    			if(getSelectedIndices().length > 1)
    				editMenu.setEnabled(false);
    			contextMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
		listener = new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if(e.getValueIsAdjusting()){
					return;//Don't need to add extra selection calls, just when adjusting reselects have finished.
				}
				
				Logger.log(TabList.class, "Selection changed.");
				
				Object primarySelection = getSelectedValue();
				// An event is sent only when the primary selection's UID differs from the
				// remembered one. Reselecting the same record, as load and build do, therefore
				// sends no SelectRecordEvent.
				if(primarySelection != null && !((Record)primarySelection).getRecordUID().equals(selectedRecordUID)){
					selectedRecordUID = ((Record)primarySelection).getRecordUID();
					GlobalEventBus.sendEventOnCurrentThread(new SelectRecordEvent(LoginLogic.getSession().getAccountId(), selectedRecordUID));
				}
			}
		};
		addListSelectionListener(listener);
		setBorder(BorderFactory.createEmptyBorder());
		// No renderer is set here; refreshWindowColorsAndLanguage installs TabListCellRenderer
		// once the viewport has a width.
		setCellRenderer(null);
		
		GlobalEventBus.register(this);
	}
	
	public void dispose(){
		GlobalEventBus.unregister(this);
	}
	
    @Override
	protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);
		// When focus arrives with nothing selected and at least one row present, the first row is
		// selected.
		if(e.getID() == FocusEvent.FOCUS_GAINED && e.getComponent() != contextMenu){
			if(getSelectedIndex() < 0 && getModel() != null && getModel().getSize() > 0){
				setSelectedIndex(0);
			}
		}
	}

	/**
	 * Reuses one panel for every row, holding a record icon, a row number, the wrapping title and
	 * a shared-record icon.
	 */
	private class TabListCellRenderer extends DefaultListCellRenderer{
		private JLabel iconLabel = UITools.newJLabel();
		private boolean shared = false;
		private JTextArea text = new JTextArea();
		private JLabel lineNumberLabel = UITools.newJLabel();
		
        protected JPanel panel = UITools.getHorizontalPanel();
        private JLabel sharedIconLabel = new JLabel(Icons.getSharedrecordicon());
        private Icon attachmentIcon;
        private Icon recordIcon;
        /**
         * Computed once, when the renderer is built, from the scroll pane width minus a scaled 40.
         * It stays 0 if that lookup throws.
         */
        int baseWidth = 0;
        
		private TabListCellRenderer () {
			attachmentIcon = Icons.getAttachmentIcon();
			recordIcon = Icons.getPasswordRecordIcon();
			
			text.setWrapStyleWord(true);
			text.setAutoscrolls(false);
			text.setLineWrap(true);
			text.setEditable(false);
			text.setOpaque(false);
			text.setFont(Fonts.getFOLDER_VIEW());
			text.setBorder(UITools.createBorder(0, 5, 0, 5));
			
			try{
				// Substract vertical scroll bar width and panel border
				baseWidth = MainFrame.getInstance().getTreePanel().getScrollPane().getWidth() 
						- Global.scale(40);
			} catch (Exception e){}
			panel.setBorder(UITools.createBorder(5, 10, 5, 10));
			panel.add(iconLabel);
			panel.add(UITools.createHorizontalStrut(5));
			panel.add(lineNumberLabel);
			panel.add(text);
			panel.add(sharedIconLabel);
			panel.setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// Narrows the width by each piece beside the text. For example, baseWidth 300, minus a
			// 16-pixel icon, minus 20 for "12. ", minus a 15-pixel scroll bar gives the text 249.
			int width = baseWidth;
			
			if(value instanceof Record){
				Record record = (Record)value;
				if (record.hasAttachments()) {
					iconLabel.setIcon(attachmentIcon);
				}else {
					iconLabel.setIcon(recordIcon);
				}
				width -= iconLabel.getPreferredSize().width;
				
				shared = record.isShared();
				// Row numbers are one-based, from the cell index.
				lineNumberLabel.setText((index + 1) + ". ");
				
				// With Global.showUIDs on, the record UID follows the title.
				if(Global.showUIDs){
					text.setText(record.getTitle() + " " + record.getRecordUID().get());
				}else{
					text.setText(record.getTitle());
				}
				width -= lineNumberLabel.getPreferredSize().width;
			}
			
			else{
				lineNumberLabel.setText("");
				iconLabel.setIcon(null);
			}
			
			if(shared){
				sharedIconLabel.setVisible(true);
			}else{
				sharedIconLabel.setVisible(false);
			}
			
			if(isSelected){
				if(cellHasFocus){
					panel.setBackground( Theme.getSelectionColor() );
				}else{
					panel.setBackground(Theme.getCellLostFocusColor());
				}
			}
			else{
				panel.setBackground( Theme.getEditBackground() );
			}

			try{
				if(MainFrame.getInstance().getTreePanel().getScrollPane().getVerticalScrollBar().isVisible()){
					width -= MainFrame.getInstance().getTreePanel().getScrollPane().getVerticalScrollBar().getWidth();
				}
			}catch(Exception e){}
			
			try{ //Janky method for ensuring rendered content has the correct width to justify the text
				// Fixing the text area's width sets the width its words wrap to. The 1000 height
				// only caps the size.
				Dimension dim = new Dimension(width, 1000);
				text.setSize(dim);
				text.setMaximumSize(dim);
				panel.revalidate();
			}catch (NullPointerException e){}
			
			// The default renderer is called with an empty value but its result is not used; the
			// panel is what the list paints.
			super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
        
			return panel;
		}
		
	}
	
	/**
	 * Clears the remembered selection and loads an empty map, leaving the list with no rows.
	 */
	public void reset() {
		selectedRecordUID = null;
		load(RecordUtil.SortOrder.ORDER_BY_TITLE_ASC, new HashMap<RecordUID,Record>());
	}
	
	/**
	 * Stores the selection to restore on the next load or build. Any Id that is not a RecordUID
	 * clears it.
	 */
	public void setSelected(Id selectedObject) {
		if (selectedObject instanceof RecordUID) {
			selectedRecordUID = (RecordUID) selectedObject;
		}
		else {
			selectedRecordUID = null;
		}
	}
	
	public void load(RecordUtil.SortOrder sortIndex, Map<RecordUID, Record> filteredRecords) {
		
		this.sortOrder = sortIndex;
		// Copies the map's values, so sorting and later row edits never touch the caller's map.
		recordsForList = new ArrayList<>(filteredRecords.values());
		
		RecordUtil.sort(recordsForList, sortOrder);
		
		build();

		// The record is fetched from the session's full record set by UID. setSelectedValue
		// scrolls to it if it is in the list and otherwise leaves the selection as it is.
		if (selectedRecordUID != null) {
			Record selectedRecord = LoginLogic.getSession().getAllRecords().get(selectedRecordUID);
			if (selectedRecord != null) {
				setSelectedValue(selectedRecord, true);
			}
		}
	}
	
	public void refreshWindowColorsAndLanguage() {
		
		try{
			Logger.log(TabList.class, "viewport: ", MainFrame.getInstance().getTreePanel().getScrollPane().getViewport().getSize(), 
					" cell panel preferred size: ", getCellRenderer() == null ? "null" : ((TabListCellRenderer)getCellRenderer()).panel.getPreferredSize());
			
			// A new renderer, which recomputes baseWidth, is installed only when the viewport has
			// a positive width and either no renderer exists yet or the viewport width differs
			// from the panel's preferred width minus one. Any exception abandons the refresh
			// silently.
			if (MainFrame.getInstance().getTreePanel().getScrollPane().getViewport().getSize().width > 0 &&
					(getCellRenderer() == null || MainFrame.getInstance().getTreePanel().getScrollPane().getViewport().getSize().width != ((TabListCellRenderer)getCellRenderer()).panel.getPreferredSize().width - 1)) {
				setCellRenderer(new TabListCellRenderer());
				revalidate();
				ThreadUtilities.checkEdt(true);
				repaint();
				
				Logger.log(TabList.class, "set Cell renderer, new preferred size: ", ((TabListCellRenderer)getCellRenderer()).panel.getPreferredSize());
			}
		} catch (Exception e){}
		
	}
	
	public void processModifiedRecord(final RecordUID recordUID) {
			
		ThreadUtilities.lockAndRun(new LockMethod<Void>() {
			@Override
			public Void run() {
				int i;
				// Leaves i equal to the list size when the record is not shown.
				for (i = 0; i < recordsForList.size(); i++) {
					if (recordsForList.get(i).getRecordUID().equals(recordUID)) {
						break;
					}
				}
				
				final Record filteredRecord = LoginLogic.getSession().getFilteredRecords().get(recordUID);
				final int removeIndex;
				final int insertIndex;
				
				// Shown and no longer in the filtered set: remove it. Shown and still the same
				// object: do nothing. Shown with a new object: move it to its sorted place. Not
				// shown but now filtered in: insert it. Not shown and not filtered in: do nothing.
				if(i < recordsForList.size()){ //Changing the record's contents (but possibly not title)
					if (filteredRecord == null) {
						//the updated record does not match the search so remove
						removeIndex = i;
						recordsForList.remove(removeIndex);
						insertIndex = -1;
					} else {
						// The same record object means nothing shown or sorted on has changed, so
						// neither the list nor the model needs touching.
						if (recordsForList.get(i) == filteredRecord) {
							return null;
						}
						
						removeIndex = i;
						recordsForList.remove(removeIndex);
						insertIndex = getInsertIndex(filteredRecord);
						recordsForList.add(insertIndex, filteredRecord);
					}
				}
				else{ //Changing the record's title (possibly other contents checked the first time)
					removeIndex = -1;
					Record updatedRecord = filteredRecord == null ? null
							: LoginLogic.getSession().getFilteredRecords().get(filteredRecord.getRecordUID());
					if (updatedRecord != null) {
						//the updated record matches the search so add
						insertIndex = getInsertIndex(filteredRecord);
						recordsForList.add(insertIndex, filteredRecord);
					}
					else{
						insertIndex = -1;
					}
				}
				
				// Model edits happen on the Swing thread with the selection listener detached, so
				// moving a row sends no SelectRecordEvent.
				final DefaultListModel model = (DefaultListModel)getModel();
				if (removeIndex > -1 || insertIndex > -1) {
					ThreadUtilities.requiresSwingThread(true, new Runnable(){
						@Override
						public void run() {
							removeListSelectionListener(listener);
							
							// If the changed record is the remembered selection, the new record
							// object is used. Otherwise the current selection is read before the
							// model changes.
							final Record currentSelectedRecord;
							if (selectedRecordUID == null) {
								currentSelectedRecord = null;
							}
							else if (selectedRecordUID.equals(recordUID)) {
								currentSelectedRecord = filteredRecord;
							}
							else {
								currentSelectedRecord = (Record) getSelectedValue();
							}
							
							if (removeIndex > -1) {
								model.remove(removeIndex);
							}
							if (insertIndex > -1) {
								model.add(insertIndex, filteredRecord);
								// The moved record is reselected at its new index. Any other prior
								// selection is reselected by value, since the insert may shift its
								// index.
								if (currentSelectedRecord != null) {
									if (currentSelectedRecord.getRecordUID().equals(filteredRecord.getRecordUID())) {
										setSelectedIndex(insertIndex);
									}
									else {
										setSelectedValue(currentSelectedRecord, true);
									}
								}
							}
							
							addListSelectionListener(listener);
						}
					});
				}
				
				return null;
			}
			
			// Returns the index of the first record that isGreater than the new one under the
			// current sort order, or the list size if none is. For example, in a three-record list
			// where only index 2 is greater, it returns 2, and where none is, it returns 3 and the
			// record is appended.
			private int getInsertIndex(Record filteredRecord) {
				int i;
				for (i = 0; i < recordsForList.size(); i++) {
					if (recordsForList.get(i).isGreater(sortOrder, filteredRecord)) {
						return i;
					}
				}
				return i;
			}
		}, null, buildLock);
		
	}
	
	/**
	 * Removes the first model row whose record has this UID from both the working list and the
	 * model.
	 */
	public void processDeletedRecord(final RecordUID recordUID) {
		ThreadUtilities.requiresSwingThread(false, new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < getModel().getSize(); i++) {
					if (((Record) getModel().getElementAt(i)).getRecordUID().equals(recordUID)) {
						// The record is read from row i before that row is removed from the model,
						// and it is removed from recordsForList by object rather than by index.
						recordsForList.remove(((DefaultListModel) getModel()).get(i));
						((DefaultListModel) getModel()).remove(i);
						break;
					}
				}
			}
		});
	}
	
	private void build() {
		removeListSelectionListener(listener);
		// A new model is filled in full and then swapped in with one setModel call, rather than
		// editing the shown model row by row.
		final DefaultListModel model = new DefaultListModel();
		if (recordsForList != null) {
			
			// Sorts again by the current sortOrder before filling, so the model follows that order
			// even if recordsForList was changed since the last sort.
			RecordUtil.sort(recordsForList, sortOrder);
			for (Record record : recordsForList) {
				model.addElement(record);
			}
		}
		ThreadUtilities.requiresSwingThread(true,
			new Runnable(){
				@Override
				public void run() {
					try {
						setModel(model);
						// setModel clears the selection, so the remembered record is looked up by
						// UID and reselected.
						if (selectedRecordUID != null) {
							setSelectedValue(LoginLogic.getSession().getAllRecords().get(selectedRecordUID), true);
						}
					} catch (Exception e) {
						Logger.log(TabList.class, e);
					}
				}
			});
		addListSelectionListener(listener);
	}
	
}
